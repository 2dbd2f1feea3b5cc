/*
 * Contract for the cart controller: it opens in a given mode, holds the items and their totals,
 * and receives cart item events through CartItemListener.
 */
package com.talrerel.osmose.android.presentation.partchooser;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.cart.process.item.Item;
import com.talrerel.osmose.android.e.listeners.CartItemListener;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;

public interface CartController extends ActivityType, CartItemListener {

    void open(final BaseFragment.OpeningMode comeAsA);

    void showEmptyCartDialog();

    void addChild(final Object object);

    void removeChild(final Object object);

    void checkout();

    List<Item> getItems();

    /**
     * Two optional strings, and either may be absent.
     */
    Pair<Optional<String>, Optional<String>> getTotals();

    void refresh();

    void onDestroy();

}
