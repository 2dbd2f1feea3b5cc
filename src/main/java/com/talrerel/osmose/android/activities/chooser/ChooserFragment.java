/*
 * Keeps a screen-state object for a page-stack controller and binds it to a fragment manager and
 * container. The lifecycle runs attach, then initialize or openFragment (which builds the
 * hierarchy at most once per container), then page moves reported through onItemSelected, and
 * finally detach, which drops the manager and the subscriptions. The saved stack is written in
 * saveState, read back in restoreState and consumed by the next hierarchy build. Every registered
 * child gets each page move in whichever of the three roles it implements.
 */
package com.talrerel.osmose.android.activities.chooser;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.presentation.partchooser.ItemConsumer;
import com.talrerel.osmose.android.presentation.partchooser.SearchableView;
import com.talrerel.osmose.android.presentation.partchooser.SelectionListener;
import com.talrerel.osmose.android.presentation.partchooser.catalog.Loadable;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.core.support.KeyedSubscriptions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the controllers that show their content as a stack of pages (the catalogue and the part
 * choosers). It keeps the screen state made by {@link #createState()}, builds the page hierarchy
 * with {@link #initFragmentHierarchy(Bundle)} once a view gives it a container, and tells the
 * subclass of every move through {@link #onNavigationChanged} and {@link #onHierarchyChanged}.
 * The hierarchy is saved in the activity's state under this controller's own key.
 */
public abstract class ChooserFragment<
        K extends FragmentHierarchy.HierarchyItem,
        N extends Enum<N>,
        T extends SearchableView.SearchableState<K, N, ?>>
    extends BaseFragment
    implements SearchableView<K, N>,
        SelectionListener<K>,
        FragmentHierarchy.FragmentManagerProvider {

  /**
   * createState runs while this class's fields are set up, before the subclass's own field
   * initializers, so an override must not read subclass fields.
   */
  protected final T state = createState();
  protected final KeyedSubscriptions subscriptions = new KeyedSubscriptions();
  /** The views registered with this controller, in registration order. */
  protected final Set<Object> children = new LinkedHashSet<>();
  /**
   * Only the bottom side is ever set, from the padding passed to openFragment; the other sides
   * stay zero.
   */
  private final Rect insets = new Rect();
  private FragmentManager fragmentManager;
  /**
   * The saved stack from restoreState, waiting for the next hierarchy build; null once used or
   * when nothing was saved.
   */
  private Bundle hierarchyState;

  ChooserFragment(final ControllerType fragmentHost) {
    super(fragmentHost);
  }

  /** The screen state, made once with the controller. */
  abstract T createState();

  /** Builds {@code state.hierarchy} into {@code state.containerId}; the bundle holds a saved stack. */
  abstract void initFragmentHierarchy(Bundle savedInstanceState);

  /** The page shown changed: the subclass updates its buttons. */
  abstract void onNavigationChanged(FragmentHierarchy.HierarchyItem item);

  /** Called after each move with the whole stack, bottom first. */
  protected void onHierarchyChanged(final ArrayList hierarchy) {
  }

  protected void onAttach(final BaseActivity activity) {
  }

  /** The host view is gone; called before the controller is detached. */
  public void onDestroyView() {
  }

  public void onSaveInstanceState(final Bundle outState) {
  }

  public void onRestoreInstanceState(final Bundle savedInstanceState) {
  }

  @Override
  public void attach(final BaseActivity baseActivity) {
    super.attach(baseActivity);
    onAttach(baseActivity);
  }

  @Override
  public void detach() {
    // Subclass teardown runs first, while the fragment manager and subscriptions are still there;
    // afterwards isVisible returns false because the manager is null.
    onDestroyView();
    subscriptions.disposeAll();
    fragmentManager = null;
    super.detach();
  }

  @Override
  public void saveState(final Bundle outState) {
    super.saveState(outState);
    // With no hierarchy built yet nothing is written, so a later restore finds a null bundle.
    if (state.hierarchy != null) {
      final Bundle hierarchy = new Bundle();
      hierarchy.putSerializable("HIERARCHY_KEY", state.hierarchy.items);
      // The items are nested in their own bundle, stored under the prefixed key that restoreState
      // reads back.
      outState.putBundle(prefixKey("CHOOSER_HIERARCHY"), hierarchy);
    }
    // The subclass hook runs after the base entries, writing into the same bundle.
    onSaveInstanceState(outState);
  }

  @Override
  public void restoreState(final Bundle savedInstanceState) {
    super.restoreState(savedInstanceState);
    if (savedInstanceState != null) {
      // Kept for later rather than applied now, because building the hierarchy needs the container
      // and fragment manager that only openFragment provides.
      hierarchyState = savedInstanceState.getBundle(prefixKey("CHOOSER_HIERARCHY"));
      onRestoreInstanceState(savedInstanceState);
    }
  }

  @Override
  public void initialize(
      final boolean hidden,
      final int padding,
      final OpeningMode mode,
      final FragmentManager fragmentManager) {
    state.hidden = hidden;
    // hidden is stored before the pages open, so isVisible already reflects it.
    openFragment(padding, state.containerId, mode, fragmentManager);
  }

  /**
   * Shows the pages in the given container: the hierarchy is built the first time, and kept when
   * a new view of the same controller comes back.
   */
  protected final void openFragment(
      final int padding,
      final int containerId,
      final OpeningMode mode,
      final FragmentManager fragmentManager) {
    this.fragmentManager = fragmentManager;
    insets.bottom = padding;
    setOpeningMode(mode);
    // Rebuilds only when there is no stack or the pages move to another container. Example:
    // opening into container A builds the stack, a second opening into A keeps it, and an opening
    // into B rebuilds it into B.
    if (state.hierarchy == null || state.containerId != containerId) {
      state.containerId = containerId;
      initFragmentHierarchy(hierarchyState);
      // The saved stack serves one build only; a later rebuild into another container gets null
      // instead of replaying it.
      hierarchyState = null;
    }
    // markReady runs on every opening, whether the hierarchy was built or kept.
    markReady();
  }

  /** Space the host keeps free around the pages. */
  public final Rect getInsets() {
    return insets;
  }

  @Override
  public final FragmentManager getFragmentManager() {
    return fragmentManager;
  }

  @Override
  public final T getNavigation() {
    return state;
  }

  public final boolean isResumed() {
    // False whenever no activity is attached.
    return activity != null && activity.resumed;
  }

  @Override
  public void show(final N button) {
    state.buttonStates.setSelected(button, true);
  }

  @Override
  public void hide(final N button) {
    state.buttonStates.setSelected(button, false);
  }

  @Override
  public void addListener(final Object listener) {
    children.add(listener);
  }

  @Override
  public void removeListener(final Object listener) {
    children.remove(listener);
  }

  // ---- SelectionListener of the hierarchy ---------------------------------------------------

  @Override
  public boolean isVisible() {
    return fragmentManager != null && !state.hidden;
  }

  /**
   * After the state follows the new page, the registered views show it: their page
   * ({@link SelectionListener}), their buttons ({@link ItemConsumer}) and their title
   * ({@link Loadable}).
   */
  @Override
  @SuppressWarnings("unchecked")
  public void onItemSelected(final K item, final ViewUtils.Direction direction) {
    // The subclass updates the button states first, so the children read the new ones.
    onNavigationChanged(item);
    onHierarchyChanged(state.hierarchy.items);
    // Iterates over a copy so a child may register or unregister during its callback; a child
    // implementing several interfaces gets each call in the order below.
    for (final Object child : new ArrayList<>(children)) {
      // Page callbacks reach only visible children, while consume and load reach all of them.
      if (child instanceof SelectionListener && ((SelectionListener<K>) child).isVisible()) {
        ((SelectionListener<K>) child).onItemSelected(item, direction);
      }
      if (child instanceof ItemConsumer) {
        ((ItemConsumer<K>) child).consume(item);
      }
      if (child instanceof Loadable) {
        ((Loadable) child).load();
      }
    }
  }

  @Override
  public void onPreviousFragmentKept() {
  }

  /** Applies the current page's state again, e.g. after new data arrived. */
  protected final void refreshState() {
    // Does nothing when the controller is not active, no hierarchy exists yet or the stack is
    // empty.
    if (isActive() && state.hierarchy != null && state.hierarchy.peek() != null) {
      onNavigationChanged(state.hierarchy.peek());
    }
  }
}
