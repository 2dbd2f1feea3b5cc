/*
 * Shows the items of one part chooser page in a grid and marks the ones the configuration uses as
 * selected. withArguments stores the chooser type and content key, and onAttach looks up the
 * PartChooserView for that type. The adapter is built in onCreate against the chooser's
 * configuration, with the chooser listening to its changes. From onStart to onStop the fragment
 * listens to the chooser, which drives it through the ItemsView callbacks. Subclasses change only
 * the column count and how chooser items become rows.
 */
package com.talrerel.osmose.android.activities.fragments.furniture.chooser.base.parts.items;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.chooser.PartChooserAdapter;
import com.talrerel.osmose.android.fragments.content.navigation.ContentKey;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.ItemsView;
import com.talrerel.osmose.android.presentation.partchooser.PartChooserView;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.core.chooser.PartChooserService;
import com.talrerel.osmose.core.function.Action;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import java.util.ArrayList;
import java.util.List;

import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * One page of a part chooser: the items of its content key (shades here), in a grid, the ones the
 * configuration uses shown selected. It registers with the chooser controller of its type, which
 * hands it the items as they load; a click on an item goes back to that controller.
 */
public class ItemsFragment extends BaseFragment implements ItemsView {

  /**
   * Arguments key for the content key; BaseChooserFragment uses the same string.
   */
  private static final String NAVIGATION_ITEM_KEY = "CHOOSER_NAVIGATION_ITEM_KEY";

  protected ContentKey navigationItem;
  protected PartChooserView chooser;
  protected PartChooserAdapter adapter;
  private View root;
  private TextView emptyView;

  public static ItemsFragment newInstance(final ContentKey navigationItem) {
    // The base page serves the shades chooser.
    return withArguments(new ItemsFragment(), ActivityType.ControllerType.CHOOSER_SHADES, navigationItem);
  }

  /**
   * Generic so each subclass's newInstance gets its own type back with the same arguments layout.
   */
  static <F extends ItemsFragment> F withArguments(
      final F fragment, final ActivityType.ControllerType chooserType, final ContentKey navigationItem) {
    final Bundle arguments = new Bundle();
    putFragmentArguments(arguments, OpeningMode.NORMAL, chooserType);
    arguments.putSerializable(NAVIGATION_ITEM_KEY, navigationItem);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    chooser = (PartChooserView) controller.getController(targetedController);
    // A host with no chooser of this type fails here, with a message naming the activity and the
    // missing type, rather than failing later on a null chooser.
    if (chooser == null) {
      throw new ClassCastException(getActivity().getLocalClassName() + " hosts no " + targetedController);
    }
    navigationItem = (ContentKey) getArguments().getSerializable(NAVIGATION_ITEM_KEY);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Built in onCreate, which runs after onAttach has set chooser.
    adapter = new PartChooserAdapter(this, chooser.getState().getConfiguration(), false);
    // Changes made in the adapter are reported to the chooser.
    adapter.changeListeners.add(chooser);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    root = inflater.inflate(R.layout.fragment_recycler_list, container, false);
    emptyView = root.findViewById(android.R.id.empty);
    final RecyclerView recycler = root.findViewById(R.id.fragment_recycler_list_recycler);
    final RecyclerBuilder builder = RecyclerBuilder.create(recycler, adapter, OrientationHelper.VERTICAL)
        .setSpanCount(getColumnCount());
    builder.placeholderView = emptyView;
    registerRecyclerItem(builder);
    return root;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Chooser callbacks reach the page only between onStart and onStop, and the list is filled
    // right away rather than waiting for the next load.
    chooser.addListener(this);
    showItems();
  }

  /**
   * The items of the chooser's sections (each section's header first, where it has one), the ones
   * the configuration uses (the chooser's items) selected.
   */
  private void showItems() {
    final List<PartChooserItem> items = new ArrayList<>();
    for (final PartChooserService.ChooserSection section : chooser.getState().options) {
      // The header Optional yields zero or one element, so each header comes just before its
      // items. Example: section A with header h and items a1 and a2, then section B with no header
      // and item b1, gives [h, a1, a2, b1].
      items.addAll(section.getHeader().asSet());
      items.addAll(section.getItems());
    }
    setItems(items);
    // The selection is applied after setItems, because it walks the positions the adapter now
    // holds.
    setSelectedItems(new ArrayList<>(chooser.getItems()));
  }

  @Override
  public void onStop() {
    chooser.removeListener(this);
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    // Dropping the views lets showPanel, hidePanel and onLoadingStarted turn into no-ops until the
    // next onCreateView.
    root = null;
    emptyView = null;
    super.onDestroyView();
  }

  /** Columns of the grid; the springboard shows fewer, larger items. */
  protected int getColumnCount() {
    return getResources().getInteger(R.integer.part_chooser_shades_recyclers_columns);
  }

  /** The adapter's items for the chooser's items; the sections page adds their headers. */
  protected List<RecyclerItem<PartChooserItem, ? extends FlexibleViewHolder>> buildItems(
      final List<? extends PartChooserItem> items) {
    final List<RecyclerItem<PartChooserItem, ? extends FlexibleViewHolder>> adapterItems = new ArrayList<>();
    for (final PartChooserItem item : items) {
      // Only part and theme items become rows here, and none is placed under a header; headers and
      // other types are left out.
      if (item.type() == PartChooserItem.PartChooserItemType.PART_ITEM
          || item.type() == PartChooserItem.PartChooserItemType.THEME_ITEM) {
        adapterItems.add(adapter.createContentItem(item, Optional.absent()));
      }
    }
    return adapterItems;
  }

  @Override
  public void setItems(final List<? extends PartChooserItem> items) {
    if (adapter != null) {
      adapter.setItems(buildItems(items));
    }
  }

  @Override
  public void setSelectedItems(final List<PartChooserItem> items) {
    if (adapter == null) {
      return;
    }
    // Each row is matched by equals against the given list, so rows missing from it are
    // deselected, not left as they were.
    for (int position = 0; position < adapter.getItemCount(); position++) {
      // Raw cast: every adapter item is taken to be a RecyclerItem whose content is a chooser
      // item.
      final Object content = ((RecyclerItem) adapter.getItem(position)).content();
      if (items.contains(content)) {
        adapter.selectItem(position);
      } else {
        adapter.deselect(position);
      }
    }
  }

  @Override
  public void showPanel() {
    if (root != null) {
      root.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void hidePanel() {
    if (root != null) {
      root.setVisibility(View.GONE);
    }
  }

  @Override
  public void notifyItemsChanged() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void runAction(final Action action) {
    action.run();
  }

  @Override
  public void onFilterChanged() {
    // A filter change empties the list; the chooser refills it through onDataLoaded.
    onReset();
  }

  @Override
  public void onLoadingStarted() {
    if (emptyView != null) {
      emptyView.setText(R.string.loading_content);
    }
  }

  @Override
  public void onReset() {
    // setItems with an empty list leaves the adapter with no rows, so the placeholder shows.
    setItems(new ArrayList<PartChooserItem>());
  }

  @Override
  public void onDataLoaded(final Action onComplete) {
    // The data arrives on the loader's thread; the list takes it on the main one.
    handler.post(() -> {
      // onComplete runs only after the list has been rebuilt on the main thread.
      showItems();
      onComplete.run();
    });
  }
}
