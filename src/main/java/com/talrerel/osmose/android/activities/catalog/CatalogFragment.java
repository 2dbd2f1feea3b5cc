/*
 * Shows a catalog browsing screen: a stack of NavigationRequest levels held by a CatalogView
 * controller, a search-hints panel, bottom back/search/see-all buttons and an optional background
 * picture. The factory methods pack the items and flags into the fragment arguments, onAttach
 * reads them back, registers this fragment as a listener and initializes the controller, and
 * onCreateView attaches the views and, once laid out, rebuilds or extends the hierarchy from those
 * items. The interface callbacks (onItemSelected, consume, load, reset) then refresh the
 * background, search visibility, navigation icon, button states and toolbar title from the
 * hierarchy's top item. Views exist only between onCreateView and onDestroyView, so most view work
 * is guarded by views.attached.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.HierarchyItemClickListener;
import com.talrerel.osmose.android.presentation.partchooser.ItemConsumer;
import com.talrerel.osmose.android.presentation.partchooser.SelectionListener;
import com.talrerel.osmose.android.presentation.partchooser.catalog.CatalogView;
import com.talrerel.osmose.android.presentation.partchooser.catalog.Loadable;
import com.talrerel.osmose.android.presentation.partchooser.catalog.Resettable;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.DisplayTexts;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.FaqShowcase;
import com.talrerel.osmose.android.util.views.Tintable;
import com.talrerel.osmose.android.util.views.ViewComponent;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.cache2.CacheFiles;
import com.talrerel.osmose.core.function.Function;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Field;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureFields;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.Photo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CatalogFragment extends BaseFragment
    implements Resettable, Loadable, ItemConsumer, SelectionListener {
  /**
   * Holds the search panel and the bottom button group; its attached flag is the guard used before
   * any view access, because these references are only set between attach and detach.
   */
  private final CatalogViews views = new CatalogViews(new SearchHints());
  /**
   * Looked up in onAttach and set to null in onDetach; SearchHints checks it for null before
   * reading the hierarchy.
   */
  private CatalogView catalogController;
  /**
   * True only when built through the two-argument factory; read back from the arguments in
   * onAttach and reported by shouldReload.
   */
  private boolean reloadState;
  /**
   * Cache path of the selected category's photo, or null; kept across recreation through
   * onSaveInstanceState and onCreate.
   */
  private String catalogBackgroundUrl;
  /**
   * Levels passed at creation, in push order; never empty because the private factory rejects an
   * empty list.
   */
  private List<NavigationRequest> catalogItems;
  /**
   * First level passed at creation; SearchHints falls back to it when the hierarchy has no top
   * item yet.
   */
  private NavigationRequest currentItem;
  /**
   * Single-catalog screen: one item, the given padding, multi-catalog off and reloadState false.
   */
  public static CatalogFragment newInstance(
      int homeScreenCatalogPadding,
      ActivityType.ControllerType controllerType,
      NavigationRequest catalogItem) {
    return newInstance(
        false, homeScreenCatalogPadding, controllerType, false, Lists.newArrayList(catalogItem));
  }

  /**
   * Multi-catalog start screen: padding 0, with reloadState true so shouldReload reports true.
   */
  public static CatalogFragment newInstance(
      ActivityType.ControllerType controllerType, NavigationRequest startItem) {
    return newInstance(true, 0, controllerType, true, Lists.newArrayList(startItem));
  }

  /**
   * Shared builder; catalogItems is an ArrayList because Bundle.putSerializable needs a
   * Serializable value.
   */
  private static CatalogFragment newInstance(
      boolean multiCatalog,
      int homeScreenCatalogPadding,
      ActivityType.ControllerType controllerType,
      boolean reloadState,
      ArrayList<NavigationRequest> catalogItems) {
    // Both public factories pass a one-element list, but the check keeps later code free to call
    // catalogItems.get(0).
    if (catalogItems.isEmpty()) {
      throw new IllegalArgumentException(
          "Cannot create a catalog fragment without items to display !");
    }

    final CatalogFragment fragment = new CatalogFragment();
    final Bundle args = new Bundle();

    // Drawer-hosted controller types open in DRAWER mode; the mode and type are stored by the
    // inherited putFragmentArguments and read back as openingMode and targetedController.
    final OpeningMode mode =
        (controllerType.isInDrawer() ? OpeningMode.DRAWER : OpeningMode.NORMAL);
    putFragmentArguments(args, mode, controllerType);
    args.putBoolean("MULTI_CATALOG_KEY", multiCatalog);
    args.putBoolean("RELOAD_STATE_KEY", reloadState);
    args.putInt("HOME_CATALOG_PADDING_KEY", homeScreenCatalogPadding);
    args.putSerializable("CATALOG_ITEM_KEY", catalogItems);

    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The inherited controller lookup returns null when the activity does not provide this
    // controller type, which is reported as a ClassCastException.
    catalogController = (CatalogView) controller.getController(targetedController);

    if (catalogController == null) {
      throw new ClassCastException(
          getActivity().getLocalClassName() + " must implement CatalogController");
    }

    // Registered here and removed in onDetach, so callbacks only arrive while the fragment is
    // attached.
    catalogController.addListener(this);

    // With no arguments the controller is not initialized and reloadState stays false.
    if (getArguments() != null) {
      reloadState = getArguments().getBoolean("RELOAD_STATE_KEY", false);
      // Passes the multi-catalog flag, the home padding, the opening mode and this fragment's
      // child fragment manager to the controller.
      catalogController.initialize(
          getArguments().getBoolean("MULTI_CATALOG_KEY", false),
          getArguments().getInt("HOME_CATALOG_PADDING_KEY", 0),
          openingMode,
          getChildFragmentManager());
    } else {
      reloadState = false;
    }
    // Restores the item list stored by the factory; the first entry becomes currentItem.
    catalogItems = (ArrayList<NavigationRequest>) getArguments().getSerializable("CATALOG_ITEM_KEY");
    currentItem = catalogItems.get(0);
  }

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);

    // Only the background path comes from saved state; everything else is read from the arguments.
    if (savedState != null) {
      catalogBackgroundUrl = savedState.getString("CATALOG_BACKGROUND_KEY");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    // Main view
    final View view = inflater.inflate(R.layout.fragment_catalog, container, false);

    // The compact header is used in visualization mode, inside a drawer, or on a non-tablet; for
    // example a tablet in FULLSCREEN mode outside a drawer gets the tablet header.
    final CatalogView.DisplayMode displayMode = catalogController.getDisplayMode();
    final boolean isInDrawer = openingMode.equals(OpeningMode.DRAWER);
    final boolean nonTabletHeader =
        displayMode == CatalogView.DisplayMode.VISUALIZATION || isInDrawer || !getTablet();

    // Wires the panel to the controller's search; the fourth argument is true when the first item
    // is a search result. The first callback, when the panel is expanded, opens the
    // category-children destination if search is open, tracks the current search and collapses the
    // panel; the second resets the search and refreshes hints; the third only collapses the panel.
    views.searchHints.setup(
        catalogController.getNavigation().search,
        catalogController,
        nonTabletHeader,
        currentItem.displayMode.equals(NavigationRequest.DisplayMode.SEARCH_RESULTS),
        () -> {
          // The callback can fire after onDestroyView, so it does nothing once the views are
          // detached.
          if (views.attached) {
            if (views.searchHints.expanded) {
              if (views.searchHints.isSearchOpen()) {
                controller.openDestinations(
                    new Scene3dView.Destination[] {Scene3dView.Destination.CATEGORY_CHILDREN});
              }
              ConfiguratorController.getProjectService()
                  .trackSearch(catalogController.getFurnitureState().search);
              setSearchVisible(false, ViewUtils.AnimationMode.ANIMATE);
            }
          }
        },
        () -> {
          catalogController.getNavigation().search.reset();
          views.searchHints.refreshHints();
        },
        () -> {
          setSearchVisible(false, ViewUtils.AnimationMode.ANIMATE);
        });

    // Attaching builds the button group, so the button lookups below must come after this call.
    views.attach(view, savedState);

    // In visualization mode the catalog either fills its parent or uses the fixed visualization
    // catalog width.
    if (displayMode == CatalogView.DisplayMode.VISUALIZATION) {
      view.getLayoutParams().width =
          catalogController.getNavigation().fillWidth
              ? ViewGroup.LayoutParams.MATCH_PARENT
              : getResources().getDimensionPixelOffset(R.dimen.visualization_catalog_width);
    }

    // Delegates to the activity, which can route back into onBackPressed here.
    views.findButton(ButtonId.BACK).setOnClickListener(click -> getActivity().onBackPressed());

    // Setup back to toolbox button
    final View toolboxBackButton =
        VisualizationActivity.configureBackToToolbox(
            view, views.buttons.container, catalogController.shouldShowFullscreenCatalog());

    // Heights are read below, and they are only meaningful after layout; the attached check covers
    // the view being destroyed before the callback runs.
    ViewUtils.runWhenLaidOut(
        view,
        () -> {
          if (views.attached) {
            // When a back-to-toolbox button exists, the search content gets a bottom margin equal
            // to its height so the button does not cover it.
            if (toolboxBackButton != null) {
              final SearchHints searchHints = views.searchHints;
              final int height = toolboxBackButton.getHeight();
              if (searchHints.attached) {
                ((ViewGroup.MarginLayoutParams) searchHints.contentView.getLayoutParams())
                        .bottomMargin = height;
                searchHints.contentView.requestLayout();
              }
            }
            // The minimum height never shrinks: with a current minimum of 300 px, buttons 120 px
            // and toolbox button 80 px, the sum 200 loses to 300 and the minimum stays 300.
            catalogController
                .getNavigation()
                .setMinHeight(
                    Math.max(
                        catalogController.getNavigation().minHeight,
                        views.buttons.container.getHeight() + views.toolboxBackButton.getHeight()));

            // resetIfEmpty is told whether this is a recreation; a true result means the hierarchy
            // must be rebuilt from catalogItems.
            boolean state;
            if (catalogController
                .getNavigation()
                .hierarchy
                .resetIfEmpty(savedState != null)) {
              state = true;
            } else {
              state = false;
            }
            if (state) {
              // Rebuild the hierarchy from the given items
              final FragmentHierarchy<NavigationRequest> hierarchy = catalogController.getNavigation().hierarchy;
              // Pushes every level instantly; the third argument is true for all but the last, so
              // with three items indexes 0 and 1 get true and index 2 gets false.
              for (int index = 0; index < catalogItems.size(); index++) {
                hierarchy.pushItem(
                    catalogItems.get(index),
                    false,
                    index < catalogItems.size() - 1,
                    ViewUtils.AnimationMode.INSTANT);
              }
            } else if (catalogItems.size() > 1) {
              ( catalogController.getNavigation().hierarchy)
                  .push(catalogItems.get(catalogItems.size() - 1), ViewUtils.AnimationMode.INSTANT);
            } else {
              // A single item on an existing hierarchy opens the springboard instead of pushing it
              // again.
              catalogController.openSpringboard();
            }
            // Run after the hierarchy is settled, since hints are built from the top item's
            // catalog.
            views.searchHints.refreshHints();
          }
        });

    return view;
  }

  @Override
  public void onDestroyView() {
    // Detach before the base class so view references and the attached flag are cleared first.
    views.detach();
    super.onDestroyView();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Restored in onCreate when the fragment is recreated.
    outState.putString("CATALOG_BACKGROUND_KEY", catalogBackgroundUrl);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDetach() {
    // Unregister before clearing the reference so no callback reaches a null controller.
    catalogController.removeListener(this);
    catalogController = null;
    super.onDetach();
  }

  @Override
  public boolean onBackPressed() {
    return dismissSearchOrBack();
  }

  public boolean onBackButton() {
    return dismissSearchOrBack();
  }

  /**
   * Returns true when the back action was consumed: an expanded, activated search is collapsed
   * first; otherwise the result of popping one hierarchy level is returned; with no views it
   * returns false.
   */
  private boolean dismissSearchOrBack() {
    if (views.attached) {
      if (views.searchHints.expanded && catalogController.getNavigation().search.isActivated()) {
        setSearchVisible(false, ViewUtils.AnimationMode.ANIMATE);
      } else {
        return catalogController.getNavigation().hierarchy.pop();
      }
      return true;
    } else {
      return false;
    }
  }

  public boolean shouldReload() {
    return reloadState;
  }

  /**
   * Collapses the panel without touching the controller's SEARCH navigation, unlike
   * setSearchVisible.
   */
  public void collapseSearch() {
    if (views.attached) {
      views.searchHints.setExpanded(false);
    }
  }

  /**
   * Sets the toolbar title from the hierarchy's top item; when the hierarchy is empty the title
   * stays empty.
   */
  @Override
  public void load() {
    final NavigationRequest newItem =
        catalogController.getNavigation().hierarchy.peek();
    // Compute title
    final SpannableStringBuilder title = new SpannableStringBuilder();

    // Maps a level to its title text by display mode.
    final Function<NavigationRequest, String> navigationRequestName =
        item -> {
          final String itemName;
          final Optional<Category> category = item.category;

          switch (item.displayMode) {
            case PARAMETRIC_ITEM_COUNT:
            case PARAMETRIC_ITEM_COUNT_OPTISSIME:
              itemName = getString(R.string.door_count);
              break;
            case PARAMETRIC_DIMENSIONS:
            case PARAMETRIC_DIMENSIONS_OPTISSIME:
              itemName = getString(R.string.dimensions);
              break;
            case SEARCH_RESULTS:
              itemName = getString(R.string.search);
              break;
            case DIRECT_CHILDREN:
              // Main categories read as the catalogs label; otherwise the category name when one
              // is present, else the catalog name.
              itemName =
                  item.contentType == NavigationRequest.ContentType.MAIN_CATEGORIES
                      ? getString(R.string.catalogs)
                      : category.isPresent()
                          ? DisplayTexts.getDisplayName(getContext(), category.get())
                          : DisplayTexts.getDisplayName(getContext(), item.catalog);
              break;
            case CATALOGS_FOR_SEARCH:
            case CATALOGS:
            case SPRINGBOARD:
              itemName = getString(R.string.catalogs);
              break;
            case ALL_CHILDREN:
              itemName = getString(R.string.all);
              break;
            case COLLECTION_FOR_REPLACEMENT:
            case COLLECTION:
              // A collection is named only if present with a non-empty name; otherwise the catalog
              // name is used.
              itemName =
                  item.collection.isPresent() && !item.collection.get().name().isEmpty()
                      ? DisplayTexts.getDisplayName(getContext(), item.collection.get())
                      : DisplayTexts.getDisplayName(getContext(), item.catalog);
              break;
            case DATASHEET:
              // A datasheet opened from a query shows the query text; otherwise the configured
              // furniture's name, or "..." when there is no configuration.
              if (item.query.isPresent()) {
                itemName = item.query.get();
                break;
              }
              Optional<Configuration> configuration = item.getConfiguration();
              itemName = configuration.isPresent()
                  ? DisplayTexts.pickDisplayName(
                  getContext(), configuration.get().furniture().name(), null)
                  : "...";
              break;
            case BOOKMARKS:
              itemName = getString(R.string.bookmarks);
              break;
            default:
              // Unlisted modes still get the catalog name as title, and the case is reported
              // silently with the category attached.
              itemName = DisplayTexts.getDisplayName(getContext(), item.catalog);
                  controller.onReport(
                          ErrorReport.silent(
                                  new IllegalArgumentException(
                                          "Display mode not supported by clickable title"))
                                  .addCategory(category)
                                  .report);
              break;
          }
          return itemName;
        };
      if (newItem != null) {
        title.append(navigationRequestName.apply(newItem));
      }
    setToolbarTitle(title);
  }

  @Override
  public void reset() {
    // Reopens the search panel when the views exist.
    if (views.attached) {
      setSearchVisible(true, ViewUtils.AnimationMode.ANIMATE);
    }
  }

  /**
   * Expands or collapses the panel and shows or hides the controller's SEARCH navigation together;
   * the keyboard is hidden even when the views are detached.
   */
  private void setSearchVisible(boolean searchVisible, ViewUtils.AnimationMode animationMode) {
    if (views.attached) {
      views.searchHints.setExpanded(searchVisible, animationMode);

      if (searchVisible) {
        catalogController.show(CatalogView.Navigation.SEARCH);
      } else {
        catalogController.hide(CatalogView.Navigation.SEARCH);
      }
    }

    ViewUtils.hideKeyboard(getActivity().getCurrentFocus());
  }

  /**
   * Supplies the search panel with fields, labels and hints taken from the furniture search fields
   * of the current catalog; every Field received is cast to FurnitureField.
   */
  private final class SearchHints extends HierarchyItemClickListener.SearchHintsBase {
    @Override
    protected int inputCount(Field field, boolean advanced) {
      final FurnitureField furnitureField = (FurnitureField) field;
      if (!advanced && !furnitureField.searchType.equals(FieldSearchType.MINMAX)) {
        return 1;
      }
      return 2;
    }

    @Override
    protected String getTitle(final Context context, Field field) {
      return hintFor(context, (FurnitureField) field);
    }

    @Override
    protected String getHint(Context context, final Field field) {
      return hintFor(context, (FurnitureField) field);
    }

    /**
     * The primary and secondary labels differ only by the flag passed to searchName: true for
     * primary, false for secondary.
     */
    @Override
    protected String getPrimaryLabel(Context context, final Field field) {
      return ((FurnitureField) field).productSheetField.searchName(true);
    }

    @Override
    protected String getSecondaryLabel(Context context, final Field field) {
      return ((FurnitureField) field).productSheetField.searchName(false);
    }

      @Override
      protected boolean isSimpleSearchEnabled() {
          return true;
      }

    @Override
    protected int spanCount(Field field, boolean canExpand) {
      return canExpand ? 2 : 1;
    }

    /**
     * Resolves the catalog from the hierarchy top, falling back to currentItem, and throws when
     * neither gives one. A field with no predefined type gets an empty hint; dimension fields use
     * the catalog's own axis names; any other predefined type not listed throws.
     */
    private String hintFor(final Context context, FurnitureField field) {
      final NavigationRequest cameFrom =
          catalogController == null
              ? null
              : catalogController.getNavigation().hierarchy.peek();
      final NavigationRequest item =
          cameFrom == null
              ? currentItem
              : cameFrom;
      final Catalog catalog = item == null ? null : item.catalog;
      if (catalog == null)
        throw new IllegalArgumentException("Could not generate hints : no catalog found");

      final String hint;
        if (!field.predefined.isPresent()) {
            hint = "";
        } else
        switch (field.predefined.get()) {
          case REFERENCE:
            hint = context.getString(R.string.reference);
            break;
          case NAME:
            hint = context.getString(R.string.item_name);
            break;
          case SIMPLE_SEARCH:
            hint = context.getString(R.string.search_points);
            break;
          case COLLECTION:
            hint = context.getString(R.string.collection);
            break;
          case DIMENSION_X:
            hint = catalog.xDimensionName();
            break;
          case DIMENSION_Y:
            hint = catalog.yDimensionName();
            break;
          case DIMENSION_Z:
            hint = catalog.zDimensionName();
            break;
          case PROVIDER:
            hint = context.getString(R.string.provider);
            break;
          default:
            throw new IllegalArgumentException("Unknown search field : " + field.predefined.get());
        }

      return hint;
    }

    /**
     * Uses the same top-item-then-currentItem resolution as hintFor and queries the data layer on
     * each call, so the three overrides below each run a fresh lookup.
     */
    private FurnitureFields furnitureFields() {
      final NavigationRequest cameFrom =
          catalogController == null
              ? null
              : catalogController.getNavigation().hierarchy.peek();
      final NavigationRequest gotFrom =
          cameFrom == null ? currentItem
              : cameFrom;
      return DataLayer.furnitures().getSearchFields((gotFrom.catalog));
    }

    @Override
    protected boolean hasAdvancedSearch() {
      return furnitureFields().hasAdvancedSearch();
    }

    @Override
    protected List<FurnitureField> advancedFields() {
      return furnitureFields().advancedFields();
    }

    @Override
    protected List<FurnitureField> simpleFields() {
      return furnitureFields().simpleFields();
    }
  }

  /**
   * Owns the fragment's view references; they are set in onAttach and cleared in onDetach.
   */
  private static final class CatalogViews extends ViewComponent {
    private final SearchHints searchHints;
    private HierarchyItemClickListener.ButtonGroup buttons;
    private View toolboxBackButton;

    private CatalogViews(SearchHints searchHints) {
      this.searchHints = searchHints;
    }

    /**
     * Attaches the search panel, finds the toolbox button, and maps the three bottom buttons by id
     * into a group with its show and hide animations. The back button starts without text, see-all
     * gets its label, and the search button shows text only in landscape.
     */
    @Override
    public void onAttach(View view, Bundle savedState) {
      searchHints.attach(view, savedState);

      // Tool-box
      this.toolboxBackButton = view.findViewById(R.id.fragment_visualization_toolbox_back_to_3d);

      // Bottom buttons
      final Map<ButtonId, View> buttonViews = Maps.newHashMap();
      buttonViews.put(ButtonId.BACK, view.findViewById(R.id.fragment_catalog_back_button));
      buttonViews.put(ButtonId.SEARCH, view.findViewById(R.id.fragment_catalog_search_button));
      buttonViews.put(ButtonId.SEE_ALL, view.findViewById(R.id.fragment_catalog_all_button));
      this.buttons =
          new HierarchyItemClickListener.ButtonGroup(
              view.findViewById(R.id.fragment_catalog_bottom_buttons),
              ViewUtils.AnimationType.FROM_SIDE_VERTICAL,
              ViewUtils.AnimationType.TO_THE_BOTTOM,
              buttonViews);

      ((Button) findButton(ButtonId.BACK)).setText(null);
      ((Button) findButton(ButtonId.SEE_ALL)).setText(context.getString(R.string.all_products));
      if (isLandscape()) {
        ((Button) findButton(ButtonId.SEARCH)).setText(context.getString(R.string.search));
      } else {
        ((Button) findButton(ButtonId.SEARCH)).setText(null);
      }
    }

    /**
     * Dropping the references lets the destroyed view hierarchy be released; findButton cannot be
     * used after this.
     */
    @Override
    public void onDetach() {
      buttons = null;
      toolboxBackButton = null;
      searchHints.detach();
    }

    /**
     * Valid only while attached, since buttons is null outside that window.
     */
    private View findButton(ButtonId id) {
      return buttons.getButton(id);
    }

  }
  /**
   * Two known targets get a catalog showcase, categories or furniture, with the target string
   * reused as the showcase id; anything else goes to the base class.
   */
  @Override
  public boolean showShowcase(Object target) {
    String id =
        "CATALOG_SCREEN_CATEGORY_ID".equals(target)
            ? "CATALOG_SCREEN_CATEGORY_ID"
            : "CATALOG_SCREEN_FURNITURES_ID".equals(target)
            ? "CATALOG_SCREEN_FURNITURES_ID"
            : null;
    if (id != null) {
      int titleResId =
          "CATALOG_SCREEN_CATEGORY_ID".equals(id)
              ? R.string.showcase_catalog_categories
              : R.string.showcase_catalog_furnituress;
      FaqShowcase.show(
          getActivity(),
          Optional.absent(),
          R.layout.showcase_catalog_common,
          titleResId,
          id);
      return true;
    }
    return super.showShowcase(target);
  }

  @Override
  public void onPreviousFragmentKept() {
  }

  /**
   * Refreshes the background, search visibility and navigation icon for the newly selected level.
   */
  @Override
  public void onItemSelected(Object itemObject, ViewUtils.Direction animation) {
    NavigationRequest item = (NavigationRequest) itemObject;

    // Initialize and load catalog background if needed
    final Company company = item.company;
    // A category photo is used only for real categories that have one, since id -1 is skipped.
    // Otherwise the company's background is used, or the current background
    // is updated.
    if (company != null && company.isDisplayCatalogBackground()) {
      if (item.category.isPresent()
          && item.category.get().id() != -1
          && item.category.get().photo().isPresent()) {
        catalogBackgroundUrl =
            CacheFiles.cachePathForUrl(
                item.category.get().photo().get().url());
      } else {
        catalogBackgroundUrl = null;
      }
      // Without a category photo the company's background photo is shown if it has a URL;
      // otherwise the current background is only updated with the animation.
      if (catalogBackgroundUrl != null) {
        CatalogBackgroundFragment.showBackground(
            getChildFragmentManager(), catalogBackgroundUrl, animation);
      } else {
        Optional<Photo> catalogBackgroundPhoto = company.getCatalogBackground();
        if (catalogBackgroundPhoto.isPresent() && (catalogBackgroundPhoto.get().url() != null)) {
          CatalogBackgroundFragment.showBackground(
              getChildFragmentManager(),
              CacheFiles.cachePathForUrl(catalogBackgroundPhoto.get().url()),
              animation);
        } else {
          CatalogBackgroundFragment.updateBackground(getChildFragmentManager(), animation);
        }
      }
    }

    // Show the search when the displayed item is a search result
    setSearchVisible(
        catalogController.getNavigation().hierarchy.peek().displayMode
            == NavigationRequest.DisplayMode.SEARCH_RESULTS,
        ViewUtils.AnimationMode.ANIMATE);

    // The navigation item is only changed while the controller is active. A drawer icon appears at
    // a fullscreen or home root that is not a datasheet (the home's catalogues open every pick in
    // a new screen, so they stay at their root); everything else gets a back arrow.
    if (catalogController.isActive()) {
      // Define navigation target if needed
      BaseActivity.NavigationMode target = null;
      // For example, FULLSCREEN at the root showing a springboard gets DRAWER, while the same root
      // showing a datasheet gets BACK.
      if ((catalogController.getDisplayMode().equals(CatalogView.DisplayMode.FULLSCREEN)
              || catalogController.getDisplayMode().equals(CatalogView.DisplayMode.HOME))
          && catalogController.getNavigation().hierarchy.isAtRoot()
          && !catalogController
          .getNavigation()
          .hierarchy
          .peek()
          .displayMode
          .equals(NavigationRequest.DisplayMode.DATASHEET)) {
        target = BaseActivity.NavigationMode.DRAWER;
      }

      applyNavigationMode(target == null ? BaseActivity.NavigationMode.BACK : target);
    }
  }

  /**
   * Refreshes the three bottom buttons from the controller's button states; the local currentItem
   * shadows the field, so the click handlers act on the consumed item.
   */
  @Override
  public void consume(Object currentItemObject) {
    NavigationRequest currentItem = (NavigationRequest) currentItemObject;

    if (views.attached) {
      // -- Back button
      final boolean backButtonVisible =
          catalogController.getNavigation().buttonStates.isVisible(
              CatalogView.Navigation.BACK);
      views.buttons.setButtonVisible(ButtonId.BACK, backButtonVisible);
      if (backButtonVisible) {
        final NavigationRequest previous =
            catalogController.getNavigation().hierarchy.peekPrevious();
        // No previous level means this is the first screen, so the button closes instead of going
        // back.
        final boolean isHome = previous == null;

        final Button backButton = (Button) views.findButton(ButtonId.BACK);
        final boolean isLandscape = getLandscape();
        if (isHome) {
          backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_close, 0, 0, 0);

          if (isLandscape) {
            backButton.setText(getString(R.string.close));
          }
        } else {
          backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_previous, 0, 0, 0);

          if (isLandscape) {
            // A parent holding catalogs or main categories is labelled with the catalogs text;
            // otherwise the parent's category name, or its catalog name when it has no category.
            if (previous.contentType == NavigationRequest.ContentType.MAIN_CATEGORIES
                || (previous.contentType == NavigationRequest.ContentType.CATALOGS)) {
              backButton.setText(getString(R.string.catalogs));
            } else {
              // Set the back button's title to the parent level's name
              if (previous.category.isPresent()) {
                backButton.setText(DisplayTexts.getDisplayName(getContext(), previous.category.get()));
              } else {
                backButton.setText(DisplayTexts.getDisplayName(getContext(), previous.catalog));
              }
            }
          }
        }

        // Portrait shows only the icon, so any label set above is cleared.
        if (!isLandscape) {
          backButton.setText(null);
        }
      }
      // -- Search button
      final boolean searchButtonVisible =
          catalogController.getNavigation().buttonStates.isVisible(
              CatalogView.Navigation.SEARCH);
      views.buttons.setButtonVisible(ButtonId.SEARCH, searchButtonVisible);
      if (searchButtonVisible) {
        // The listener is replaced on each consume so it targets the latest item.
        views
            .findButton(ButtonId.SEARCH)
            .setOnClickListener(
                (btn) -> {
                  catalogController.showContent(currentItem);
                });

        final Tintable searchButton = (Tintable) views.buttons.getButton(ButtonId.SEARCH);
        // Neutral state uses the themable neutral colors; otherwise the opaque button colors are
        // used for background, top color and icon.
        if (catalogController.getNavigation().buttonStates.isNeutral(
            CatalogView.Navigation.SEARCH)) {
          searchButton.setBackgroundTint(
              ResourceUtils.getColorStateListCompat(getContext(),
                  R.color.buttons_themable_neutral_background));
          searchButton.setTopColor(
              ResourceUtils.getColorStateListCompat(getContext(),
                  R.color.button_themable_neutral_top_color));
          searchButton.setDrawableTint(
              ResourceUtils.getColorStateListCompat(getContext(),
                  R.color.button_themable_neutral_top_color));
        } else {
          searchButton.setBackgroundTint(
              ResourceUtils.getColorStateListCompat(getContext(),
                  R.color.buttons_background_opaque));
          searchButton.setTopColor(
              ResourceUtils.getColorStateListCompat(getContext(),
                  R.color.buttons_background_opaque_top_color));
          searchButton.setDrawableTint(
              ResourceUtils.getColorStateListCompat(getContext(),
                  R.color.buttons_background_opaque_top_color));
        }
      }
      // -- See all button
      final boolean seeAllButtonVisible =
          catalogController.getNavigation().buttonStates.isVisible(
              CatalogView.Navigation.SEE_ALL);
      views.buttons.setButtonVisible(ButtonId.SEE_ALL, seeAllButtonVisible);
      if (seeAllButtonVisible) {
        // Like search, rebound on each consume to open see-all for the consumed item.
        views
            .findButton(ButtonId.SEE_ALL)
            .setOnClickListener(
                (btn) -> {
                  catalogController.showSeeAll(currentItem);
                });
      }
    }
  }

  /**
   * Keys for the bottom buttons in the button group map.
   */
  private enum ButtonId {
    BACK,
    SEARCH,
    SEE_ALL
  }
}
