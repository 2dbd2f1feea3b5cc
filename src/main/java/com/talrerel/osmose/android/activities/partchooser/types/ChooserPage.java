/*
 * Base for one tab of the part chooser. Subclasses supply the tab's settings through four abstract
 * methods. onAttach fetches the chooser controller of the type given to the constructor, and
 * onCreateView returns a bare FrameLayout carrying the subclass's container id. onViewCreated asks
 * that controller to show its fragment in the container and then rebuilds the controller's page
 * hierarchy. onTabReselected works on that same hierarchy.
 */
package com.talrerel.osmose.android.activities.partchooser.types;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.fragments.content.navigation.ContentKey;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.PartChooserView;
import com.talrerel.osmose.android.ui.navigation.FragmentHierarchy;
import com.talrerel.osmose.android.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the part chooser: a container in which the chooser controller of its type shows its
 * pages, starting from the springboard when the page enables it, else from all the items. A page
 * that is not persistent starts again from that first page each time its view is made.
 */
public abstract class ChooserPage extends BaseFragment {

  private final ActivityType.ControllerType chooserType;
  /**
   * Set in onAttach. onViewCreated and onTabReselected both dereference it, so they need the
   * fragment attached.
   */
  protected PartChooserView chooser;

  protected ChooserPage(final ActivityType.ControllerType chooserType) {
    this.chooserType = chooserType;
  }

  protected abstract boolean isSpringboardEnabled();

  /** The fragment showing the items of the given key in this tab. */
  protected abstract Fragment createFragment(ContentKey key);

  protected abstract boolean isPersistent();

  protected abstract int getContainerId();

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    chooser = (PartChooserView) controller.getController(chooserType);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final FrameLayout frame = new FrameLayout(inflater.getContext());
    // The id has to be on the frame before onViewCreated, where the controller is told to show its
    // fragment in the container with this id.
    frame.setId(getContainerId());
    return frame;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    chooser.showFragment(getContainerId(), getChildFragmentManager());
    final FragmentHierarchy<ContentKey> hierarchy = chooser.getState().hierarchy;
    // The controller keeps its pages from an earlier view, whose container is gone: they are shown
    // again in this one (a persistent page's), or the first page is (another's).
    final List<ContentKey> pages = isPersistent() ? new ArrayList<>(hierarchy.items) : new ArrayList<>();
    // The pages are copied before clearing, so clearing the hierarchy does not empty the list that
    // is being replayed.
    hierarchy.clear();
    if (pages.isEmpty()) {
      pages.add(rootKey());
    }
    for (int index = 0; index < pages.size(); index++) {
      // Every page but the last is pushed with the third argument true. Three saved pages give
      // true, true, false, and all of them go in without animation.
      hierarchy.pushItem(pages.get(index), false, index < pages.size() - 1, ViewUtils.AnimationMode.INSTANT);
    }
  }

  private ContentKey rootKey() {
    return new ContentKey(isSpringboardEnabled()
        ? ContentKey.ContentType.SPRINGBOARD_ITEMS
        : ContentKey.ContentType.ALL_ITEMS_WITH_SECTIONS);
  }

  /** The tab was tapped while shown: back to its first page. */
  public void onTabReselected() {
    final FragmentHierarchy<ContentKey> hierarchy = chooser.getState().hierarchy;
    if (!hierarchy.items.isEmpty()) {
      // Pushing the first item again brings the tab back to it. An empty hierarchy is left
      // unchanged.
      hierarchy.push(hierarchy.items.get(0));
    }
  }
}
