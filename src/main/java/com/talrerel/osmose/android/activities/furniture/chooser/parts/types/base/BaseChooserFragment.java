/*
 * Base for chooser pages that list sections or categories. onAttach takes the configurator, the
 * chooser of the subclass's type and the content key from the arguments. onCreateView creates the
 * views, marks them ready and lets the subclass set up its recycler. From onStart to onStop the
 * page listens to the chooser, and every start or load reloads the chosen items, rebuilds the rows
 * from the chooser's sections with the key's category selected, and calls onDataRefreshed. Reset
 * and filter changes clear the page through onDataCleared.
 */
package com.talrerel.osmose.android.activities.furniture.chooser.parts.types.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.fragments.content.navigation.ContentKey;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.ItemsView;
import com.talrerel.osmose.android.presentation.partchooser.PartChooserView;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.chooser.ViewerController;
import com.talrerel.osmose.core.function.Action;
import com.talrerel.osmose.core.function.Consumer;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the part chooser pages that list the sections or categories of a chooser: a recycler
 * the subclass sets up, filled again each time the chooser of its type loads its data, with the
 * entry of its content key shown selected. Android recreates these pages through their no-argument
 * constructor; the content key travels in the arguments.
 */
public abstract class BaseChooserFragment extends BaseFragment
    implements ItemsView, SelectableAdapter.CollapseListener {

  /**
   * Arguments key for the content key read in onAttach.
   */
  private static final String NAVIGATION_ITEM_KEY = "CHOOSER_NAVIGATION_ITEM_KEY";

  /**
   * Fixed by the subclass constructor; it picks which chooser onAttach looks up.
   */
  private final ActivityType.ControllerType chooserType;
  protected final ChooserViews views = new ChooserViews();
  protected ViewerController configurator;
  protected PartChooserView chooser;
  protected ContentKey navigationItem;

  protected BaseChooserFragment(final ActivityType.ControllerType chooserType) {
    this.chooserType = chooserType;
  }

  protected abstract SelectableAdapter getRecyclerAdapter();

  protected abstract void setupRecycler();

  /** Builds the rows for the given sections or categories; the result selects a row, if any. */
  protected abstract Consumer<Optional<Integer>> buildSelectionUpdater(List items, Optional selected);

  /** Fills the given sections or categories from the chooser's data, in place. */
  public abstract void reloadItems(List items);

  public abstract void onDataRefreshed();

  public abstract void onDataCleared();

  protected abstract String getEmptyMessage();

  protected abstract String getLoadingMessage();

  /** The views of one view cycle; {@code ready} while they exist. */
  protected static final class ChooserViews {
    public RecyclerView recyclerView;
    public TextView emptyView;
    public boolean ready;
  }

  /** What the page lists from: the configuration being chosen for and the chooser it serves. */
  protected final class ChooserContext {
    /**
     * An inner class: currentConfiguration reads the chooser's state on every call, so it follows
     * configuration changes.
     */
    public final ActivityType.ControllerType chooserKey = chooserType;

    public Configuration currentConfiguration() {
      return chooser.getState().getConfiguration();
    }
  }

  protected final ChooserContext getChooserContext() {
    return new ChooserContext();
  }

  /** Lists run across in a horizontal strip only in the configurator's bottom bar. */
  protected final boolean isHorizontal() {
    // True only when the configurator's bottom UI is on.
    return getEnableConfiguratorBottomUi();
  }

  protected final void buildRecycler(final RecyclerBuilder builder) {
    registerRecyclerItem(builder);
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    configurator = ConfiguratorController.getPriceService();
    // Looked up by the type the subclass passed in, not by targetedController.
    chooser = (PartChooserView) controller.getController(chooserType);
    navigationItem = (ContentKey) getArguments().getSerializable(NAVIGATION_ITEM_KEY);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_recycler_list, container, false);
    views.recyclerView = view.findViewById(R.id.fragment_recycler_list_recycler);
    views.emptyView = view.findViewById(android.R.id.empty);
    views.emptyView.setText(getEmptyMessage());
    // ready is set before setupRecycler, so the subclass can use the views while setting up.
    views.ready = true;
    setupRecycler();
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    chooser.addListener(this);
    // Refreshed on every start, so a page coming back shows the chooser's current state.
    refreshItems();
  }

  @Override
  public void onStop() {
    chooser.removeListener(this);
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    // ready goes false first, so the guards treat the views as gone before the references are
    // cleared.
    views.ready = false;
    views.recyclerView = null;
    views.emptyView = null;
    super.onDestroyView();
  }

  /** Reloads from the chooser's chosen items, then lists its sections again, the one of this page's key selected. */
  private void refreshItems() {
    // The sections are copied before reloadItems runs, so the rows come from the options as they
    // were at the start of the refresh.
    final List sections = new ArrayList(chooser.getState().options);
    reloadItems(new ArrayList(chooser.getItems()));
    // The content key's category picks the row to select, and the returned updater is run at once
    // with an absent position.
    buildSelectionUpdater(sections, navigationItem.category).accept(Optional.<Integer>absent());
    onDataRefreshed();
  }

  @Override
  public void onDataLoaded(final Action onComplete) {
    refreshItems();
    // Here onComplete runs right away on the calling thread, after the refresh.
    onComplete.run();
  }

  @Override
  public void setItems(final List<? extends PartChooserItem> items) {
    // The list passed in is not used; the page always rebuilds from the chooser's own state.
    refreshItems();
  }

  @Override
  public void setSelectedItems(final List<PartChooserItem> items) {
    // Selection is redrawn through onDataRefreshed instead of from the given items.
    onDataRefreshed();
  }

  @Override
  public void onReset() {
    // Reset and filter changes both clear the page.
    onDataCleared();
  }

  @Override
  public void onFilterChanged() {
    onDataCleared();
  }

  @Override
  public void onLoadingStarted() {
    // Without views, the loading message is not shown.
    if (views.ready) {
      views.emptyView.setText(getLoadingMessage());
    }
  }

  @Override
  public void showPanel() {
    if (views.ready) {
      views.recyclerView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void hidePanel() {
    if (views.ready) {
      views.recyclerView.setVisibility(View.GONE);
    }
  }

  @Override
  public void notifyItemsChanged() {
    // A subclass may have no adapter yet, so nothing is notified then.
    if (getRecyclerAdapter() != null) {
      getRecyclerAdapter().notifyDataSetChanged();
    }
  }

  @Override
  public void runAction(final Action action) {
    action.run();
  }

  /** A collapsed list shows its empty message again. */
  @Override
  public void onCollapsed() {
    // Only while the views exist.
    if (views.ready) {
      views.emptyView.setText(getEmptyMessage());
    }
  }
}
