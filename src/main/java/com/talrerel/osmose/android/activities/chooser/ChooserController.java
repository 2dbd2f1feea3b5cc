/*
 * Drives one of three part choosers (shades, accessories or themes). The type is fixed once from
 * the controller type. It loads a chooser configuration and its search results through the chooser
 * service and hands them to the registered views. setPartFilter is the entry point: it resolves
 * configurations for the given part ids, resets filters when the loading info's hash changes, and
 * calls fetchSearchResults, which first loads the chooser configuration if it is absent and then
 * the results. Fetching runs only while the controller is active and not hidden, and otherwise
 * leaves a pending flag that showFragment replays. The shared state holds options, filters, view
 * flags and the navigation hierarchy, and its loading flag gates every fetch until
 * onCompleteAction clears it.
 */
package com.talrerel.osmose.android.activities.chooser;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.presentation.partchooser.ItemsView;
import com.talrerel.osmose.android.presentation.partchooser.PartChooserView;
import com.talrerel.osmose.android.controllers.chooser.PartChooserViewListener;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;
import com.talrerel.osmose.android.fragments.content.navigation.CategoriesFragmentFactory;
import com.talrerel.osmose.android.fragments.content.navigation.ContentKey;
import com.talrerel.osmose.android.fragments.content.navigation.ItemsWithSectionsFragmentFactory;
import com.talrerel.osmose.android.fragments.content.navigation.SimpleItemsFragmentFactory;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.analytics.AppContext;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.chooser.PartChooserService;
import com.talrerel.osmose.core.chooser.PartChooserService.ChooserConfiguration;
import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSection;
import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSectionInfo;
import com.talrerel.osmose.core.chooser.PartChooserService.PartChooserCategory;
import com.talrerel.osmose.core.chooser.PartChooserService.PartLoadingInfo;
import com.talrerel.osmose.core.chooser.PartChooserService.SearchResult;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Search;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Structure;
import com.talrerel.osmose.core.function.Action;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Controls the UI and logic of each part chooser.
 */
public final class ChooserController
    extends ChooserFragment<ContentKey, PartChooserView.Navigation, PartChooserView.ViewState>
    implements PartChooserView {

  /**
   * Stores and keeps track of listeners.
   */
  private static final class ListenerRegistry {

    /**
     * Receives flag, section, apply-text and view-update events. Concurrent sets let result
     * callbacks iterate while listeners are added or removed, without a
     * ConcurrentModificationException.
     */
    private final Set<PartChooserViewListener> viewListeners;
    /**
     * Receives loading, data, filter, reset and selection events.
     */
    private final Set<ItemsView>               chooserListeners;

    private ListenerRegistry () {
      viewListeners = Sets.newConcurrentHashSet();
      chooserListeners = Sets.newConcurrentHashSet();
    }

    /**
     * An object implementing both interfaces is registered in both sets, and one implementing
     * neither is ignored; registering the same object twice leaves each set unchanged.
     */
    private void listen (
        Object child
    ) {
      if (child instanceof PartChooserViewListener) {
        viewListeners.add((PartChooserViewListener) child);
      }
      if (child instanceof ItemsView) {
        chooserListeners.add((ItemsView) child);
      }
    }

    /**
     * Removes from both sets regardless of type; removing an object that was never registered
     * leaves a set unchanged.
     */
    private void unListen (
        Object child
    ) {
      viewListeners.remove(child);
      chooserListeners.remove(child);
    }

  }

  /**
   * Keys that keep the data load and the apply-button part count as separate subscriptions.
   */
  private enum FetchType {
    DATA,
    SEARCH_COUNT
  }

  /**
   * Fixed at construction from the controller type; every switch below throws for any value
   * outside the three tabs.
   */
  private final Tab chooserType;

  /**
   * Mirrors the children passed to addListener and removeListener, split by interface so each kind
   * gets only its own events.
   */
  private final ListenerRegistry listeners;

  /** Identifies what the user is customizing. */
  private Optional<PartChooserService.PartLoadingInfo> instanceConfiguration;
  /**
   * Cleared by setPartFilter in init mode; while false, a configuration without a header leaves
   * the title absent instead of using a default string.
   */
  private boolean showDefaultGuidance;

  /** The chooser configuration, once loaded. */
  private Optional<PartChooserService.ChooserConfiguration> chooserConfiguration;
  /** Hash of the last instance configuration, used to detect a change of instance configuration. */
  private int lastConfigurationHash;
  /** Set when a data fetch was requested while the chooser could not load it. */
  private boolean refreshPending;

  /** Read from R.bool.use_shade_chooser_as_default. */
  private boolean useShadeChooserAsDefault;
  /** Read from R.bool.open_shade_chooser_on_first_click. */
  private boolean openShadeChooserOnFirstClick;

  /**
   * Accepts only CHOOSER_SHADES, CHOOSER_ACCESSORIES and CHOOSER_THEMES and throws for any other
   * type. With no loading info and no configuration, fetches return early until setPartFilter
   * runs.
   */
  public ChooserController (
      ControllerType fragment
  ) {
    super(fragment);
    listeners = new ListenerRegistry();

    instanceConfiguration = Optional.absent();
    showDefaultGuidance = true;

    chooserConfiguration = Optional.absent();
    switch (fragment) {
      case CHOOSER_SHADES:
        chooserType = Tab.SHADES;
        break;
      case CHOOSER_ACCESSORIES:
        chooserType = Tab.ACCESSORIES;
        break;
      case CHOOSER_THEMES:
        chooserType = Tab.THEMES;
        break;
      default:
        throw new IllegalArgumentException("Unsupported instance key : " + fragment.name());
    }
  }

  @Override
  public void showFragment (
      int containerId,
      FragmentManager fragmentManager
  ) {
    // Rereads both shade-chooser resources each time the fragment is shown, then opens the
    // hierarchy's first fragment.
    ready = false;
    useShadeChooserAsDefault = getBooleanResource(R.bool.use_shade_chooser_as_default);
    openShadeChooserOnFirstClick = getBooleanResource(R.bool.open_shade_chooser_on_first_click);
    openFragment(0, containerId, BaseFragment.OpeningMode.NORMAL, fragmentManager);

    // Replays a fetch that was deferred while the chooser was inactive or hidden;
    // fetchSearchResults clears the flag when it can run now, or sets it again if not.
    if (refreshPending) {
      fetchSearchResults();
    }
  }

  @Override
  public void addListener (
      Object child
  ) {
    // The registry is updated before the parent, so this class tracks the child as well as the
    // base class.
    listeners.listen(child);
    super.addListener(child);
  }

  @Override
  public void removeListener (
      Object child
  ) {
    listeners.unListen(child);
    super.removeListener(child);
  }

  // Saving and restoring instances

  @Override
  public void onSaveInstanceState (
      Bundle outState
  ) {
    // Configurations and view flags are always written; price, search text and category only when
    // present, so a missing key restores as absent.
    outState.putSerializable(prefixKey("ChooserController_CONFIGURATION_KEY"), state.configurations);
    if (state.price.isPresent()) {
      outState.putSerializable(prefixKey("ChooserController_SURFACE_TO_FILL_KEY"), state.price.get());
    }
    if (state.searchText.isPresent()) {
      outState.putSerializable(prefixKey("ChooserController_GUIDANCE_KEY"), state.searchText.get());
    }
    if (state.category.isPresent()) {
      outState.putSerializable(prefixKey("ChooserController_GUIDANCE_SECTION_KEY"), state.category.get());
    }
    outState.putSerializable(prefixKey("ChooserController_VIEW_CONFIGURATION_KEY"), state.viewFlags);
  }

  @Override
  public void onRestoreInstanceState (
      Bundle savedInstanceState
  ) {
    // Reads the same prefixed keys that onSaveInstanceState writes; fromNullable turns each key
    // that was not saved into an absent Optional.
    state.configurations = ((ArrayList) savedInstanceState.getSerializable(prefixKey("ChooserController_CONFIGURATION_KEY")));
    state.price = Optional.fromNullable(((BigDecimal) savedInstanceState.getSerializable(prefixKey("ChooserController_SURFACE_TO_FILL_KEY"))));
    state.searchText = Optional.fromNullable((String) savedInstanceState.getSerializable(prefixKey("ChooserController_GUIDANCE_KEY")));
    state.category = Optional.fromNullable((String) savedInstanceState.getSerializable(prefixKey("ChooserController_GUIDANCE_SECTION_KEY")));
    // Flags are copied onto the existing ViewFlags object rather than replacing it. The saved
    // flags are written on every save, so this read expects a value.
    ViewFlags viewFlags = state.viewFlags;
    ViewFlags savedFlags = (ViewFlags) savedInstanceState.getSerializable(prefixKey("ChooserController_VIEW_CONFIGURATION_KEY"));
    viewFlags.accessoriesVisible = savedFlags.accessoriesVisible;
    viewFlags.shadesVisible = savedFlags.shadesVisible;
    viewFlags.themesVisible = savedFlags.themesVisible;
    viewFlags.searchVisible = savedFlags.searchVisible;
    viewFlags.sideFilterOn = savedFlags.sideFilterOn;
    viewFlags.topFilterOn = savedFlags.topFilterOn;
  }

  // Hierarchy

  @Override
  final void initFragmentHierarchy (
      Bundle savedInstanceState
  ) {
    // Accessories get sectioned items, shades get categories and themes get a flat item list; the
    // chosen factory is the hierarchy that the rest of the class peeks at.
    switch (chooserType) {
      case ACCESSORIES:
        state.hierarchy = new ItemsWithSectionsFragmentFactory(savedInstanceState, state.containerId, this, this, fragmentHost);
        break;
      case SHADES:
        state.hierarchy = new CategoriesFragmentFactory(savedInstanceState, state.containerId, this, this, fragmentHost);
        break;
      case THEMES:
        state.hierarchy = new SimpleItemsFragmentFactory(savedInstanceState, state.containerId, this, this, fragmentHost);
        break;
      default:
        throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
    }
  }

  // Data refresh

  @Override
  protected void onHierarchyChanged (
      ArrayList items
  ) {
    // Grouped search results belong to the previous content, so they are dropped before the parent
    // handles the new hierarchy. The shade search filter and the accessories flag are then
    // recomputed for the new top.
    state.optionsByGroup.clear();
    super.onHierarchyChanged(items);
    updateSectionAndCategory();
    refreshShadeState(false);
  }

  @Override
  public void refresh () {
    // Updating the section and category first can start a search fetch before the state is
    // refreshed and views are notified.
    updateSectionAndCategory();
    refreshState();
    notifyViewsUpdated();
  }

  // State

  @Override
  public boolean isSearching () {
    // Requires both an active filter and a screen that displays search results.
    return state.isFilterActive() && isShowingSearchResults();
  }

  /**
   * Returns true if we're showing search results rather than category items.
   */
  private boolean isShowingSearchResults () {
    // With shades visible, the themes flag alone decides. Otherwise the top content must also
    // display search results, and an empty hierarchy gives false.
    if (state.viewFlags.shadesVisible) {
      return state.viewFlags.themesVisible;
    }

    ContentKey currentContent = state.hierarchy.peek();
    return state.viewFlags.themesVisible && currentContent != null && currentContent.type.displaysSearchResults();
  }

  /**
   * Pushes the top content's section index and category into the shade search. Example: with
   * shades visible, a section with index 3 whose selected category has id 7 calls
   * setSectionAndCategory(3, 7); with shades hidden, the content key's own category is used. A
   * section without an index keeps the filter at 0, and content without a section sets nothing.
   */
  private void updateSectionAndCategory () {
    ContentKey contentKey = state.hierarchy.peek();
    if (contentKey != null) {
      Optional<PartChooserCategory> currentCategory;
      long categoryFilter = 0;

      if (contentKey.section.isPresent()) {
        ChooserSection currentSection = contentKey.section.get();
        if (currentSection.getSection().isPresent()) {
          categoryFilter = currentSection.getSection().get().getIndex();
        }
        if (state.viewFlags.shadesVisible) {
          currentCategory = currentSection.getSelectedCategory();
        } else {
          currentCategory = contentKey.category;
        }
      } else {
        currentCategory = Optional.absent();
      }

      if (currentCategory.isPresent() && state.shadeSearch.isPresent()) {
        state.shadeSearch.get().setSectionAndCategory(categoryFilter, currentCategory.get().getId());
      }
      // A search-result screen with an active filter marks the data stale, so the fetch really
      // loads instead of returning.
      if (contentKey.type.displaysSearchResults() && state.isFilterActive()) {
        state.loading = true;
        fetchSearchResults();
      }
    }
  }

  /** Updates the accessories visibility from the current content and notifies the view listeners on change. */
  private void refreshShadeState (
      boolean forceEvent
  ) {
    // Accessories are visible only when the top content has a section with a selected category.
    // Listeners hear onViewFlagsChanged only when that changes, unless forceEvent is set.
    if (! isActive()) { return; }
    ViewFlags viewFlags = state.viewFlags;
    ContentKey currentContent = state.hierarchy.peek();

    boolean oldAccessoriesVisible = viewFlags.accessoriesVisible;
    viewFlags.accessoriesVisible = currentContent != null && currentContent.section.isPresent()
        ? currentContent.section.get().getSelectedCategory().isPresent() : false;

    boolean changed = oldAccessoriesVisible != viewFlags.accessoriesVisible;
    if (changed || forceEvent) {
      for (PartChooserViewListener listener : listeners.viewListeners) {
        listener.onViewFlagsChanged();
      }
    }
  }

  @Override
  final ViewState createState () {
    return new ViewState();
  }

  /**
   * Throws if none of the part ids has a configuration in the current change. It then discards the
   * chooser configuration and grouped options, so the next fetch reloads both. Filters are reset
   * only when the loading info hash differs from the last one; an equal hash keeps the shade
   * search, options and filters.
   */
  @Override
  public void setPartFilter (
      PartLoadingInfo instanceConfiguration,
      boolean initMode
  ) {
    // Init mode turns off the default title used when the configuration has no header.
    showDefaultGuidance = ! initMode;
    final List<Long> instanceIds = instanceConfiguration.getPartIds();

    // Set-up configurations.
    state.configurations = Lists.newArrayListWithCapacity(instanceIds.size());
    // Ids without a configuration are skipped. For example, ids [4, 9] where only 9 is found yield
    // one configuration, and no match at all throws below.
    for (long id : instanceIds) {
      Optional configuration = ConfiguratorController.getPriceService().getSceneController().currentChange.findConfiguration(id);
      if (configuration.isPresent()) {
        ((ArrayList) state.configurations).add(configuration.get());
      }
    }
    if (state.configurations.isEmpty()) {
      throw new IllegalArgumentException("Cannot find configuration for instance ids : " + instanceIds);
    }
    this.instanceConfiguration = Optional.of(instanceConfiguration);
    // Marks the data stale so the fetch at the end of this method loads rather than returning.
    state.loading = true;
    state.optionsByGroup.clear();
    chooserConfiguration = Optional.absent();

    int configurationHash = instanceConfiguration.hashCode();
    boolean newMode = false;
    // Equal hashes count as the same target, so reopening the same instance keeps its filters and
    // cached options.
    if (lastConfigurationHash != configurationHash) {
      newMode = true;
      lastConfigurationHash = configurationHash;
    }

    if (newMode) {
      // Set-up the filters.
      state.shadeSearch = Optional.of(ConfiguratorController.getPriceService().getSceneController().shadeSearchFor(instanceConfiguration));
      state.options.clear();
      state.searchItems.clear();
      state.filterChanged = true;

      // Notify all listeners.
      for (ItemsView chooserListener : listeners.chooserListeners) {
        chooserListener.onFilterChanged();
      }

      // Accessory and structure sources are handled the same way. Shades take the source's surface
      // and turn on the top and side filters only for ACTIVABLE opacity and rotation styles.
      // Accessories take the surface with both filters off, and themes clear price and filters.
      // Any other origin leaves these values unchanged.
      switch (getLoadingInfo().getOrigin()) {
        case ACCESSORY: {
          // If we are opening from an accessory, we want to use the same properties for filtering.
          Accessory accessory = ((Accessory) getLoadingInfo().getSource());

          switch (chooserType) {
            case THEMES:
              state.price = Optional.absent();
              state.viewFlags.topFilterOn = false;
              state.viewFlags.sideFilterOn = false;
              break;
            case SHADES:
              state.price = accessory.surface();
              state.viewFlags.topFilterOn = accessory.shadeOpacityStyle().equals(ShadeOpacityStyle.ACTIVABLE);
              state.viewFlags.sideFilterOn = accessory.shadeRotationStyle().equals(ShadeRotationStyle.ACTIVABLE);
              break;
            case ACCESSORIES:
              state.price = accessory.surface();
              state.viewFlags.topFilterOn = false;
              state.viewFlags.sideFilterOn = false;
              break;
            default:
              throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
          }
          break;
        }
        case STRUCTURE: {
          // If we are opening from a structure, we want to use the same properties for filtering.
          Structure structure = ((Structure) getLoadingInfo().getSource());

          switch (chooserType) {
            case THEMES:
              state.price = Optional.absent();
              state.viewFlags.topFilterOn = false;
              state.viewFlags.sideFilterOn = false;
              break;
            case SHADES:
              state.price = structure.surface();
              state.viewFlags.topFilterOn = structure.shadeOpacityStyle().equals(ShadeOpacityStyle.ACTIVABLE);
              state.viewFlags.sideFilterOn = structure.shadeRotationStyle().equals(ShadeRotationStyle.ACTIVABLE);
              break;
            case ACCESSORIES:
              state.price = structure.surface();
              state.viewFlags.topFilterOn = false;
              state.viewFlags.sideFilterOn = false;
              break;
            default:
              throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
          }
          break;
        }
        default:
          break;
      }
    }

    // Runs on both the new and the unchanged path, and loads because state.loading was set above.
    fetchSearchResults();
  }

  @Override
  public void setSearchQuery (
      Optional<String> category
  ) {
    // Ignored while inactive; the value goes into state.category, which onSaveInstanceState
    // persists.
    if (! isActive()) {return;}
    state.category = category;
    notifyViewsUpdated();
  }

  @Override
  public PartLoadingInfo getLoadingInfo () {
    // Returns null until setPartFilter has run.
    return instanceConfiguration.orNull();
  }

  @Override
  public ViewState getState () {
    return state;
  }

  // Data loading

  /**
   * Returns the chooser configuration.
   */
  private ChooserConfiguration getChooserConfiguration () {
    // Throws unless the configuration has been loaded, so callers check chooserConfiguration first
    // or run after loading.
    if (! chooserConfiguration.isPresent()) {
      throw new IllegalStateException("No chooser configuration !");
    }
    return chooserConfiguration.get();
  }

  /**
   * Fetches the data for the chooser.
   * @return Emits the search result.
   */
  private Single<SearchResult> fetchSearchResults (
      boolean isSearching
  ) {
    // Only shades pass the surface price and the searching flag; themes depend on the chooser
    // configuration alone.
    switch (chooserType) {
      case ACCESSORIES:
        return ConfiguratorController.getPriceService().getChooserService().loadSearchResults(getChooserConfiguration(), state.getConfiguration());
      case SHADES:
        return ConfiguratorController.getPriceService().getChooserService().loadFilteredSearchResults(getChooserConfiguration(), state.getConfiguration(), state.price, isSearching);
      case THEMES:
        return ConfiguratorController.getPriceService().getChooserService().loadThemeSearchResults(getChooserConfiguration());
      default:
        throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
    }
  }

  /**
   * Returns the chooser items currently being displayed.
   */
  private List<PartChooserItem> getPartChooserItems () {
    // Themes resolve items from the loaded options alone; the other two also use the current
    // configuration.
    switch (chooserType) {
      case ACCESSORIES:
        return ConfiguratorController.getPriceService().getChooserService().loadItems(getChooserConfiguration(), state.getConfiguration(), state.options);
      case SHADES:
        return ConfiguratorController.getPriceService().getChooserService().loadItemsOf(getChooserConfiguration(), state.getConfiguration(), state.options);
      case THEMES:
        return ConfiguratorController.getPriceService().getChooserService().itemsOf(state.options);
      default:
        throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
    }
  }

  @Override
  public void onSearchChanged () {

    // With this feature enabled, the apply button shows the plain label and no count is requested.
    if (ConfiguratorController.getOptions().isFeatureEnabled(Scene3dView.FeatureFlag.HIDE_THEME_WITHOUT_PRICE)) {
      updateApplyButton(Optional.absent());
      return;
    }
    Single<Long> countObservable;
    switch (chooserType) {
      case ACCESSORIES:
        // Accessories have no count source, so their button always shows a count of 0.
        countObservable = Single.just((long) 0);
        break;
      case SHADES:
        countObservable = ConfiguratorController.getPriceService().getChooserService().countPartsIn(getChooserConfiguration(), state.getConfiguration());
        break;
      case THEMES:
        countObservable = ConfiguratorController.getPriceService().getChooserService().countParts(getChooserConfiguration());
        break;
      default:
        throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
    }
    // The count is observed on the main thread. A failure is reported silently with the current
    // change attached and leaves the button text unchanged.
    subscriptions.replaceSubscription(FetchType.SEARCH_COUNT, countObservable.observeOn(AndroidSchedulers.mainThread()).subscribe((Long partCount) -> {
      updateApplyButton(Optional.of(partCount));
    }, error -> {
      activity.onReport(ErrorReport.silent(error).addRecap(ConfiguratorController.getPriceService().getSceneController().currentChange).report);
    }));
  }

  /** Updates the apply button text of all view listeners with the given count. */
  private void updateApplyButton (
      Optional<Long> partCount
  ) {
    if (! isActive()) {return;}
    String value;
    // Example: a count of 12 formats as the apply string followed by " (12)"; an absent count
    // gives the apply string alone.
    if (partCount.isPresent()) {
      value = String.format(Locale.getDefault(), "%s (%d)", getStringResource(R.string.apply), partCount.get());
    } else {
      value = getStringResource(R.string.apply);
    }

    for (PartChooserViewListener listener : listeners.viewListeners) {
      listener.setApplyText(value);
    }
  }

  /**
   * Fetches the data for the chooser if it can be loaded now, otherwise marks a refresh as pending.
   */
  private void fetchSearchResults () {
    // Deferred while inactive or hidden, and replayed by showFragment through refreshPending.
    // Without loading info there is nothing to fetch.
    if (! isActive() || state.hidden) {
      refreshPending = true;
      return;
    }
    refreshPending = false;
    if (! instanceConfiguration.isPresent()) { return; }

    // Only stale data is fetched, so callers set state.loading before calling.
    if (state.loading) {

      // Clears the stale flag. It runs when an item view finishes with the data, directly below
      // when no item view is registered, or on error.
      Action onCompleteAction = () -> {
        state.loading = false;
      };

      // Captured once, so the result is filed the same way the request was made even if the filter
      // changes in the meantime.
      boolean isSearching = isSearching();

      for (ItemsView chooserListener : listeners.chooserListeners) {
        chooserListener.onLoadingStarted();
      }

      Single<SearchResult> observable;
      // With a configuration loaded, results are fetched directly; otherwise the configuration is
      // loaded first and chained into the same fetch.
      if (chooserConfiguration.isPresent()) {
        observable = fetchSearchResults(isSearching);
      } else {
        Maybe<ChooserConfiguration> rawObservable;
        switch (chooserType) {
          case ACCESSORIES:
            rawObservable = ConfiguratorController.getPriceService().getChooserService().loadConfigurationsFor(getLoadingInfo(), state.getConfiguration());
            break;
          case SHADES:
            rawObservable = ConfiguratorController.getPriceService().getChooserService().loadConfigurationsOf(getLoadingInfo(), state.getConfiguration());
            break;
          case THEMES:
            rawObservable = ConfiguratorController.getPriceService().getChooserService().loadConfigurations(getLoadingInfo());
            break;
          default:
            throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
        }

        // Stores the configuration before fetching, because fetchSearchResults(boolean) reads it
        // through getChooserConfiguration. themesVisible ends true if any section is collapsed and
        // false otherwise.
        Function<ChooserConfiguration, SingleSource<SearchResult>> mapper = (ChooserConfiguration chooserConfiguration) -> {
          state.viewFlags.themesVisible = false;
          this.chooserConfiguration = Optional.of(chooserConfiguration);
          for (ChooserSectionInfo section : chooserConfiguration.getSections()) {
            if (section.getCollapsed()) {
              state.viewFlags.themesVisible = true;

              break;
            }
          }
          return fetchSearchResults(isSearching);
        };
        // flatMapSingle signals NoSuchElementException when the configuration Maybe completes
        // empty, and that error reaches the error handler below.
        observable = rawObservable.flatMapSingle(mapper);
      }

      // The result is not moved to the main thread, so view work inside the callback is posted
      // with runOnUiThread.
      subscriptions.replaceSubscription(FetchType.DATA, observable.subscribe((SearchResult result) -> {
        if (! isActive()) {return;}

        Optional<String> title;
        if (chooserConfiguration.isPresent()) {
          title = chooserConfiguration.get().getHeader();
        } else {
          title = Optional.absent();
        }
        // Default titles apply only when guidance is enabled; themes reuse the shades string.
        if (! title.isPresent() && showDefaultGuidance) {
          switch (chooserType) {
            case ACCESSORIES:
              title = Optional.of(getStringResource(R.string.accessories));
              break;
            case SHADES:
              title = Optional.of(getStringResource(R.string.shades));
              break;
            case THEMES:
              title = Optional.of(getStringResource(R.string.shades));
              break;
            default:
              throw new IllegalArgumentException("Unsupported chooser type : " + chooserType);
          }
        }
        state.searchText = title;
        activity.runOnUiThread(this::notifyViewsUpdated);

        boolean allItemsCompleted = true;
        // Search results are stored per category filter, so results for several categories can sit
        // side by side; a result without a category filter is dropped. A normal load replaces the
        // options and search items and announces the new sections.
        if (isSearching) {
          if (result.getCategoryFilter().isPresent()) {
            state.optionsByGroup.put(result.getCategoryFilter().get(), result.getSections());
          }
        } else {
          state.options = result.getSections();
          // Get the list of items available.
          state.searchItems = result.getSearchItems();

          for (PartChooserViewListener listener : listeners.viewListeners) {
            listener.onSectionsLoaded();
          }

        }
        // Each item view is handed onCompleteAction; allItemsCompleted stays true only when no
        // item view is registered.
        for (ItemsView itemsView : listeners.chooserListeners) {
          itemsView.onDataLoaded(onCompleteAction);
          allItemsCompleted = false;
        }
        refreshShadeState(false);
        activity.runOnUiThread(this::refreshState);

        if (allItemsCompleted) {
          onCompleteAction.run();
        }
      }, (Throwable error) -> {
        // The error is shown to the user, collapsed-section mode is turned off and loading is
        // cleared so later fetches can run.
        activity.onReport(ErrorReport.displayed(error).addRecap(ConfiguratorController.getPriceService().getSceneController().currentChange).report);
        state.viewFlags.themesVisible = false;
        onCompleteAction.run();
      }));
    }
  }

  // Listening

  /**
   * Marks the data as stale and reloads it.
   */
  @Override
  public void goBack () {
    // Setting loading first makes fetchSearchResults reload instead of returning early.
    state.loading = true;
    fetchSearchResults();
  }

  @Override
  public void showLoading () {
    // Cached items go back to the data layer before item views are reset; an empty cache skips the
    // release.
    if (! state.cachedItems.isEmpty()) {
      DataLayer.currentOptions().release(state.cachedItems);
    }
    for (ItemsView chooserListener : listeners.chooserListeners) {
      chooserListener.onReset();
    }
  }

  @Override
  public List<? extends PartChooserItem> getItems () {
    // Returns an empty list before the configuration loads. Otherwise it pushes the loaded items
    // to each item view as its selection, so every call also updates the views.
    if (! chooserConfiguration.isPresent()) {
      return Collections.emptyList();
    }

    List<PartChooserItem> items = getPartChooserItems();
    for (ItemsView chooserListener : listeners.chooserListeners) {
      chooserListener.setSelectedItems(items);
    }
    return items;
  }

  @Override
  public void showEmpty () {
    if (! isActive()) {return;}
    // The sections' title is the header their configuration computed from its first section.
    setSearchQuery(state.options.isEmpty() ? Optional.absent() : state.options.get(0).getConfiguration().getHeader());
  }

  /**
   * Re-pushes the selection to item views and, for accessories, reapplies the first item with both
   * selected and secondAttempt false.
   */
  private void reapplyChooserItems () {
    List<? extends PartChooserItem> items = getItems();
    if (! items.isEmpty()) {
      applyAccessoryItem(items, false, false);
    }
  }

  /**
   * Sends an event to all views.
   */
  private void notifyViewsUpdated () {
    // Checked both before posting and again on the UI thread, because the controller can become
    // inactive in between.
    if (! isActive()) {return;}
    activity.runOnUiThread(() -> {
      if (! isActive()) {return;}
      for (PartChooserViewListener listener : listeners.viewListeners) {
        listener.onViewUpdated();
      }
    });
  }

  @Override
  public void notifyDataChanged () {
    if (! isActive()) {return;}
    // Refetches only when the data is already marked stale.
    if (state.loading) {
      fetchSearchResults();
    }
  }

  @Override
  public void hideContent () {
    reapplyChooserItems();
  }

  @Override
  public void onPartChooserItemSelected (
      PartChooserItem item
  ) {
    // All three types share one path. An item outside the current selection is attached to the
    // configuration's sections and the selection is reapplied. An item already in it is applied
    // with selected and secondAttempt both true.
    switch (chooserType) {
      case SHADES:
      case ACCESSORIES:
      case THEMES: {
        List<PartChooserItem> chosenItems = getPartChooserItems();

        boolean selected = chosenItems.contains(item);
        if (! selected) {
          Crouton.cancelAllCroutons();
          ConfiguratorController.getPriceService().getChooserService().attachSectionsTo(item, getChooserConfiguration().getSections(), state.configurations);
          reapplyChooserItems();
          return;
        }
        applyAccessoryItem(chosenItems, selected, true);
        break;
      }
      default:
        throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
    }
  }

  @Override
  public void onRequestActionTriggered (
      ChooserSection section
  ) {
    if (! isActive()) { return; }
    // Opens the section's own content as a new hierarchy level; onRequestSelected does the same
    // for a category under its parent section.
    state.hierarchy.push(new ContentKey(section, section.getContent()));
  }

  @Override
  public void onRequestSelected (
      PartChooserCategory category
  ) {
    if (! isActive()) { return; }
    state.hierarchy.push(new ContentKey(category.getParentSection(), category));
  }

  /**
   * For the accessories chooser, selects the first given item's accessory and decides whether the shade chooser opens.
   */
  private void applyAccessoryItem (
      List<? extends PartChooserItem> allChosenThemes,
      boolean selected,
      boolean secondAttempt
  ) {
    switch (chooserType) {
      case ACCESSORIES: {

        PartChooserItem chosenTheme = null;
        // Only the first item counts; a null or empty list selects nothing, and non-accessory
        // parts are skipped.
        if (allChosenThemes != null && ! allChosenThemes.isEmpty()) {
          chosenTheme = allChosenThemes.get(0);
        }

        if (chosenTheme != null && chosenTheme.part().partType().equals(ModelType.accessory)) {
          // The ternary binds after ||. On a second attempt the first-click resource decides the
          // last argument; otherwise it is true if the default resource is set or there is exactly
          // one option holding exactly one item. Example: one option with one item gives true even
          // when the default resource is false.
          ConfiguratorController.getPriceService().selectAccessory((Accessory) chosenTheme.part(), selected, secondAttempt ? openShadeChooserOnFirstClick : useShadeChooserAsDefault || (state.options.size() == 1 && state.options.get(0).getItems().size() == 1));
        }
        break;
      }
      case SHADES:
      case THEMES:
        break;
      default:
        throw new IllegalArgumentException("Unsupported chooser type : " + chooserType.name());
    }
  }

  @Override
  final void onNavigationChanged (
      FragmentHierarchy.HierarchyItem hierarchyItem
  ) {
    if (! isActive()) { return; }
    // Back visibility comes from a resource. The search button shows only on search-result screens
    // and is selected while a filter is active.
    state.buttonStates.setVisible(Navigation.BACK, getBooleanResource(R.bool.display_part_chooser_validate_button));
    state.buttonStates.setVisible(Navigation.SEARCH, isShowingSearchResults());
    state.buttonStates.setSelected(Navigation.SEARCH, state.isFilterActive());
  }
}
