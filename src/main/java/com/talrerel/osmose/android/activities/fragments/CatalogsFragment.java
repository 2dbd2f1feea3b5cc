/*
 * Lists the catalogues in a grid. The catalogue controller is looked up on attach, the adapter is
 * built in onCreate and wired to the recycler in onCreateView, and each onStart loads the
 * catalogues off the main thread. When the top navigation request asks for catalogues for a
 * search, only those are loaded. The fragment listens to its own adapter, so a tapped catalogue
 * goes to the controller through onCatalogSelected.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrerel.osmose.android.adapters.CatalogAdapter;
import com.talrerel.osmose.android.e.listeners.CatalogListener;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.catalog.CatalogView;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The catalogues, first page of the catalogue screens (only those with a search when the page
 * opens a search); a tap on one opens it through the catalogue controller.
 */
public final class CatalogsFragment extends BaseFragment implements CatalogListener {

  private CatalogView catalogController;
  private CatalogAdapter adapter;

  public static CatalogsFragment newInstance(final ActivityType.ControllerType host) {
    final CatalogsFragment fragment = new CatalogsFragment();
    final Bundle arguments = new Bundle();
    // Hosts inside the drawer open the page in DRAWER mode, all others in NORMAL mode.
    putFragmentArguments(arguments, host.isInDrawer() ? OpeningMode.DRAWER : OpeningMode.NORMAL, host);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    // controller and targetedController come from BaseFragment; the cast expects the controller
    // for this target to be a CatalogView.
    catalogController = (CatalogView) controller.getController(targetedController);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adapter = new CatalogAdapter(this);
    // The fragment is its own adapter listener, which is how taps reach onCatalogSelected.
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
    // The empty text stands in for the list whenever the adapter has no items.
    builder.placeholderView = empty;
    registerRecyclerItem(builder);
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // peek only reads the top request and leaves it on the hierarchy; a null request counts as not
    // for search.
    final NavigationRequest request = catalogController.getNavigation().hierarchy.peek();
    final boolean forSearch =
        request != null && request.displayMode == NavigationRequest.DisplayMode.CATALOGS_FOR_SEARCH;
    // The query runs on the io scheduler and the list is built on the main thread; a failure goes
    // to the host as a displayed report instead of filling the list.
    session.replaceSubscription(
        "Catalogs",
        Single.fromCallable(() -> DataLayer.catalogs().getCatalogs(forSearch))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                catalogs -> {
                  final List<CatalogAdapter.CatalogItem> items = new ArrayList<>();
                  for (final Catalog catalog : catalogs) {
                    items.add(adapter.createItem(catalog));
                  }
                  // One item per catalogue, in the order getCatalogs returned them, replacing
                  // whatever the adapter held before.
                  adapter.setItems(items);
                },
                error -> controller.onReport(ErrorReport.displayed(error).report)));
  }

  @Override
  public void onCatalogSelected(final Catalog catalog) {
    catalogController.showCatalog(catalog);
  }
}
