/*
 * Shows the cart as a recycler list with a send button and price totals, and forwards every
 * quantity change, removal, move and checkout to a CartController obtained through the host
 * controller. onAttach gets and opens that cart controller and a RecapSender, then registers the
 * fragment as a child; onDetach unregisters it and drops both references. onLoaded rebuilds the
 * adapter rows from the controller's items and then refreshes the totals. Every callback that
 * touches views first checks the attached flag of the CartViews holder, because callbacks can
 * arrive while no view exists.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.adapters.CartAdapter;
import com.talrerel.osmose.android.cart.process.item.ConfigItem;
import com.talrerel.osmose.android.cart.process.item.Item;
import com.talrerel.osmose.android.cart.process.item.ProjectItem;
import com.talrerel.osmose.android.e.listeners.CartItemListener;
import com.talrerel.osmose.android.presentation.partchooser.CartController;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import com.talrerel.osmose.android.presentation.partchooser.RecapSender;
import com.talrerel.osmose.android.presentation.views.cart.CartListener;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.SendLabels;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter.ExpandListener;
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder;
import com.talrerel.osmose.android.util.views.LoadingOverlay;
import com.talrerel.osmose.android.util.views.ViewComponent;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;

/**
 * Responsible for displaying {@link Item cart items} to the user.
 * <p>
 * Allows to change the quantity of each {@link Item},
 * as well as to send them.
 */

public final class CartFragment extends BaseFragment implements CartListener, CartItemListener, ExpandListener {

    /**
     * Holds the view references from onCreateView until onDestroyView. Its attached flag is what
     * the callbacks check before touching any view.
     */
    private final CartViews views = new CartViews();
    private CartAdapter adapter;
    private CartController cartController;
    private RecapSender recapSender;

    public static CartFragment newInstance() {
        return new CartFragment();
    }
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        /* Find the {@link CartController} of the activity, and initialize it if needed. */
        cartController = ((CartController) controller.getController(ControllerType.CART_IN_ACTIVITY));
        // The cart controller is opened only when it is not ready, so a fragment attached again to
        // the same activity reuses the loaded cart.
        if (!cartController.isReady()) {
            cartController.open(openingMode);
        }
        cartController.addChild(this);
        recapSender = ((RecapSender) controller.getController(ControllerType.SENDER_IN_ACTIVITY));
        // Unlike the cart controller, the sender is opened on every attach.
        recapSender.open(openingMode);
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created in onCreate, so it outlives each view, and CartViews is rebuilt
        // around it.
        adapter = new CartAdapter(this);
        adapter.addExpandListener(this);
        adapter.listeners.add(this);
    }
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host's empty state follows whether the adapter is expanded; onExpandChanged updates
        // it again later.
        controller.setEmptyState(adapter.isExpanded());
    }
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        final View view = inflater.inflate(R.layout.fragment_cart, container, false);

        views.attach(view, savedInstanceState);
        // The send button only asks the cart controller to check out.
        views.sendButton.setOnClickListener(v -> cartController.checkout());

        final RecyclerView cartRecycler = view.findViewById(R.id.fragment_cart_recycler);
        cartRecycler.setHasFixedSize(true);
        final View emptyView = view.findViewById(android.R.id.empty);
        ((TextView) emptyView).setText(R.string.cart_is_empty);

        final RecyclerBuilder cartRecyclerBuilder = RecyclerBuilder.createLinear(cartRecycler, adapter, LinearLayoutManager.VERTICAL);
        // The empty view, with its text set to cart_is_empty, is handed to the recycler builder as
        // the placeholder.
        cartRecyclerBuilder.placeholderView = emptyView;
        registerRecyclerItem(cartRecyclerBuilder);

        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        // The cart is read when the screen shows.
        onDataChanged();
    }
    @Override
    public void onDestroyView() {
        // The view references are released before super, so no callback reaches them while the
        // hierarchy is torn down.
        views.detach();
        super.onDestroyView();
    }
    @Override
    public void onDetach() {
        // Unregisters from the controller, then clears both references; onAttach sets them again.
        cartController.removeChild(this);
        cartController = null;
        recapSender = null;
        super.onDetach();
    }
    @Override
    public void onExpandChanged(final boolean isSending) {
        if (views.attached) {
            // The send button stays disabled while a send is in progress.
            views.sendButton.setEnabled(!isSending);
        }
        controller.setEmptyState(adapter.isExpanded());
    }
    @Override
    public void onLoading() {
        if (views.attached) {
            // The loading overlay covers the items only when views are attached.
            views.loader.showForItems(adapter);
        }
    }
    @Override
    public void onLoaded() {
        /* Rebuild the list from the cart's items. */
        final boolean hadSomeItems = adapter.getItemCount() > 0;

        // The row list is rebuilt from scratch on every load.
        final List<CartAdapter.CartItem> processedItems = Lists.newArrayList();

        // A non-empty cart gets a leading spacer row sized to the header height, followed by one
        // row per item, so 3 cart items give 4 rows. An empty cart gives an empty list.
        if (!cartController.getItems().isEmpty()) {
            processedItems.add(adapter.new CartItem(
                    false,
                    controller.getHeaderHeight()));
            /* Then one entry per cart item. */
            for (final Item item : cartController.getItems()) {
                processedItems.add(adapter.new CartItem(item));
            }
        }
        adapter.setItems(processedItems);
        // A range-change notice is sent only if the list had rows before this load, and it covers
        // positions 0 up to the new count.
        if (hadSomeItems) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
        if (views.attached) {
            views.loader.hide();
        }
        // The totals are refreshed after every rebuild of the list.
        updateSummary();
    }
    @Override
    public RecapSender getRecapSender() {
        return recapSender;
    }
    @Override
    public void onCartItemIncremented(final ConfigItem configItem, final int delta) {
        // Quantity changes are passed straight to the cart controller.
        cartController.onCartItemIncremented(configItem, delta);
    }
    @Override
    public void onCartButtonIncremented(final ProjectItem labelCommandeZipItem,
                                        final int delta
    ) {
        cartController.onCartButtonIncremented(labelCommandeZipItem, delta);
    }
    @Override
    public void onCartItemDecremented(final ConfigItem configItem, final int delta) {
        cartController.onCartItemDecremented(configItem, delta);
    }
    @Override
    public void onCartButtonDecremented(final ProjectItem labelCommandeZipItem,
                                        final int delta
    ) {
        cartController.onCartButtonDecremented(labelCommandeZipItem, delta);
    }
    @Override
    public void onCartItemRemoved(final ConfigItem configItem, final int delta) {
        updateSummary();
        // The summary is refreshed before the removal is forwarded to the controller.
        cartController.onCartItemRemoved(configItem, delta);
    }
    @Override
    public void onCartItemMoved(final ConfigItem configItem, final int delta) {
        // Moves are ignored while no view is attached. Otherwise the controller applies the move,
        // and then the whole list and the totals are redrawn.
        if (!views.attached) {
            return;
        }
        cartController.onCartItemMoved(configItem, delta);
        adapter.notifyDataSetChanged();
        updateSummary();
    }
    @Override
    public void onDataChanged(final Scene3dView.Destination... destinationsToOpen) {
        // The cart is refreshed only when BaseActivity.containsDestination finds CART among the
        // destinations. onStart calls this method with no destinations.
        if (BaseActivity.containsDestination(Scene3dView.Destination.CART, destinationsToOpen)) {
            cartController.refresh();
        }
    }
    private void updateSummary() {
        if (!views.attached) {
            return;
        }
        // first holds the total and second holds the ecotax, and either one may be absent.
        final Pair<Optional<String>, Optional<String>> strings =
                cartController.getTotals();

        final Optional<String> totalString = strings.first;
        final Optional<String> ecotaxString = strings.second;
        if (totalString.isPresent()) {
            // The total and the indicative-price label are shown or hidden together. INVISIBLE
            // keeps their space in the layout, so it does not shift.
            views.total.setVisibility(View.VISIBLE);
            views.indicativePrice.setVisibility(View.VISIBLE);
            views.total.setText(totalString.get());
        } else {
            views.total.setVisibility(View.INVISIBLE);
            views.indicativePrice.setVisibility(View.INVISIBLE);
        }

        if (ecotaxString.isPresent()) {
            views.totalEcotax.setVisibility(View.VISIBLE);
            views.totalEcotax.setText(ecotaxString.get());
        } else {
            views.totalEcotax.setVisibility(View.INVISIBLE);
            // The ecotax text is also cleared, so no stale value remains behind the hidden view.
            views.totalEcotax.setText(null);
        }
    }

    /**
     * View holder for the cart screen. onAttach looks up the views and hides the three price views
     * until updateSummary decides what to show, and onDetach drops every reference.
     */
    private static final class CartViews extends ViewComponent {
        private Button sendButton;
        private View indicativePrice;
        private LoadingOverlay.LoadingController loader;
        private TextView total;
        private TextView totalEcotax;
        @Override
        public void onAttach(final View view, final Bundle savedInstanceState) {
            // The loading overlay is created over the whole fragment view, with the cart_loading
            // message.
            loader = LoadingOverlay.create(view, view.getResources().getString(R.string.cart_loading));

            total = view.findViewById(R.id.fragment_cart_total);
            total.setVisibility(View.INVISIBLE);
            totalEcotax = view.findViewById(R.id.fragment_cart_total_ecotax);
            totalEcotax.setVisibility(View.INVISIBLE);
            indicativePrice = view.findViewById(R.id.fragment_cart_indicative_price);
            indicativePrice.setVisibility(View.INVISIBLE);

            sendButton = view.findViewById(R.id.fragment_cart_button_send);
            // The send button label comes from SendLabels, based on the send type of the view's
            // context.
            sendButton.setText(SendLabels.getLabel(view.getContext(), SendLabels.getSendType(view.getContext()), SendLabels.LabelType.SEND));
        }
        @Override
        public void onDetach() {
            loader = null;
            total = null;
            totalEcotax = null;
            indicativePrice = null;
            sendButton = null;
        }
    }
}
