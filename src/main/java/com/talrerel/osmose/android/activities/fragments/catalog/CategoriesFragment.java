/*
 * Lists the child categories of one place in a catalogue, sorted, in a grid. The navigation
 * request in the arguments gives the catalogue and, optionally, the category to list under.
 * Without that category the page lists under the catalogue's primary binding, and without a
 * binding it lists the catalogue's main categories. Loading happens on every start, off the main
 * thread. A tap sends the same request back to the catalogue controller with the chosen category.
 */
package com.talrerel.osmose.android.activities.fragments.catalog;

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
import com.talrerel.osmose.android.adapters.CategoryAdapter;
import com.talrerel.osmose.android.e.listeners.CategoryListener;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.catalog.CatalogView;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.objects.server.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.davidea.viewholders.FlexibleViewHolder;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The categories under a category of a catalogue (its main categories at the catalogue's root,
 * those under the catalogue's bound category); a tap on one opens it through the catalogue
 * controller.
 */
public final class CategoriesFragment extends BaseFragment implements CategoryListener {

  /**
   * Arguments key for the navigation request; onAttach reads it back.
   */
  private static final String CATALOG_ITEM_KEY = "CATALOG_ITEM_KEY";

  private NavigationRequest catalogItem;
  private CatalogView catalogController;
  private CategoryAdapter adapter;

  public static CategoriesFragment newInstance(
      final NavigationRequest item, final ActivityType.ControllerType host) {
    final CategoriesFragment fragment = new CategoriesFragment();
    final Bundle arguments = new Bundle();
    putFragmentArguments(arguments, host.isInDrawer() ? OpeningMode.DRAWER : OpeningMode.NORMAL, host);
    // The request travels as a Serializable, so it survives the fragment being recreated from its
    // arguments.
    arguments.putSerializable(CATALOG_ITEM_KEY, item);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    catalogController = (CatalogView) controller.getController(targetedController);
    // Read on attach, which Android runs before onCreate, so the adapter built there can use the
    // request's catalogue.
    catalogItem = (NavigationRequest) getArguments().getSerializable(CATALOG_ITEM_KEY);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The photo style comes from the request's catalogue, and the list of strings handed over is
    // empty.
    adapter = new CategoryAdapter(
        this,
        CategoryAdapter.CellStyle.BASIC,
        CategoryAdapter.HeaderStyle.SIMPLE,
        catalogItem.catalog.categoryPhotoStyle(),
        Collections.<String>emptyList());
    adapter.listeners.add(this);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_recycler_list, container, false);
    final TextView empty = view.findViewById(android.R.id.empty);
    empty.setText(R.string.catalog_empty);
    final RecyclerView recycler = view.findViewById(R.id.fragment_recycler_list_recycler);
    final RecyclerBuilder builder = RecyclerBuilder.create(recycler, adapter, OrientationHelper.VERTICAL)
        .setSpanCount(getResources().getInteger(R.integer.categorychild_recyclers_columns));
    builder.placeholderView = empty;
    registerRecyclerItem(builder);
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The parent to list under is the request's category when there is one. Otherwise it is the
    // category the catalogue is primarily bound to, which is absent when getCategory returns null.
    // With neither, it is absent. Example: a request with no category, for a catalogue bound to
    // category 7, lists the children of category 7.
    final Optional<Category> parent = catalogItem.category.isPresent()
        ? catalogItem.category
        : catalogItem.catalog.hasPrimaryBinding()
            ? Optional.fromNullable(DataLayer.categories().getCategory(catalogItem.catalog.primaryBinding()))
            : Optional.<Category>absent();
    session.replaceSubscription(
        "Categories",
        DataLayer.categories().allChildren(parent, catalogItem.catalog)
            .filter(category -> parent.isPresent()
                ? category.getParentId() == parent.get().id()
                : category.isMainCategory())
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                categories -> {
                  // Sorted by Category's natural order before the rows are built, so the grid
                  // follows that order and not the load order.
                  Collections.sort(categories);
                  final List<RecyclerItem<Category, ? extends FlexibleViewHolder>> items = new ArrayList<>();
                  for (final Category category : categories) {
                    // Rows are created with a null second argument.
                    items.add(adapter.createItem(category, null));
                  }
                  adapter.setItems(items);
                },
                error -> controller.onReport(ErrorReport.displayed(error).report)));
  }

  @Override
  public void onCategorySelected(final Category category) {
    // The original request goes back with the chosen category, so the controller keeps the same
    // catalogue.
    catalogController.showCategory(catalogItem, Optional.of(category));
  }
}
