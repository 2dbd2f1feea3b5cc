/*
 * Turns NavigationItem entries into navigation-drawer rows for a flexible recycler list. Rows are
 * made only through ofItem and ofSpacer, because the DrawerItem constructors are private. Each
 * DrawerItem inflates one layout and hands out a holder that looks up the title view unless it is
 * a divider, then binds the item's icon, title and text size. Selection checks also push the
 * touched item to every registered listener.
 */
package com.talrerel.osmose.android.navigation.adapter;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.e.listeners.ViewItemListener;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;
import com.talrerel.osmose.android.view.NavigationItem;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DrawerAdapter extends SelectableAdapter {
  /**
   * This set is public, so a listener added twice is notified only once. Notification order
   * follows HashSet iteration.
   */
  public final Set<ViewItemListener> listeners = new HashSet<>();

  public DrawerAdapter(Activity activity) {
    super(activity);
  }

  public final static DrawerItem ofItem(NavigationItem item) {
    return new DrawerItem(item);
  }

  public final static DrawerItem ofSpacer(int titleRes) {
    // Passes dividerOnly as false, with a title resource in place of a NavigationItem.
    return new DrawerItem(false, titleRes);
  }

  public final static class DrawerViewHolder extends ItemViewHolder {
    private TextView titleView;

    public DrawerViewHolder(
        View view, FlexibleAdapter adapter, boolean dividerOnly) {
      super(view, adapter);
      // Divider rows have no title view to bind
      if (dividerOnly) return;
      titleView = view.findViewById(R.id.item_drawer_title);
    }
  }

  public final static class DrawerItem extends SpecialItem {

    @Override
    public final int getLayoutResInternal() {
      return R.layout.item_drawer_list;
    }

    @Override
    public final FlexibleViewHolder createViewHolderInternal(
        FlexibleAdapter adapter, View view) {
      // Full rows get a holder whose titleView is resolved. createEmptyViewHolderInternal passes
      // true, so that lookup is skipped.
      return new DrawerViewHolder(view, adapter, false);
    }

    @Override
    public final FlexibleViewHolder createEmptyViewHolderInternal(
        FlexibleAdapter adapter, View view) {
      return new DrawerViewHolder(view, adapter, true);
    }

    @Override
    public final void bindViewHolderInternal(
        FlexibleAdapter adapter, FlexibleViewHolder _holder, int position, List payloads) {
      // Expects a holder from createViewHolderInternal and content that is a NavigationItem, since
      // a divider holder leaves titleView unset.
      DrawerViewHolder holder = (DrawerViewHolder) _holder;
      // The icon goes on the left of the text, and the zeros leave the top, right and bottom
      // empty.
      holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
          ((NavigationItem) this.content()).iconRes, 0, 0, 0);
      holder.titleView.setText(((NavigationItem) this.content()).titleRes);
      // getDimension returns pixels, so the unit must be PX. The default sp unit would scale the
      // value a second time.
      holder.titleView.setTextSize(
          TypedValue.COMPLEX_UNIT_PX,
          holder.titleView.getResources().getDimension(R.dimen.text_medium));
    }

    private DrawerItem(boolean dividerOnly, int titleRes) {
      super(dividerOnly, titleRes);
    }

    private DrawerItem(NavigationItem item) {
      super(item);
    }
  }

  @Override
  public final boolean isSelectable(RecyclerItem rItem, int position) {
    DrawerItem item = (DrawerItem) rItem;
    // Every selectability check, not only a click, notifies each listener before the base class
    // decides. rItem must be a DrawerItem or the cast throws.
    for (ViewItemListener listener : listeners) {
      listener.onViewItemClicked((NavigationItem) item.content());
    }
    return super.isSelectable(item, position);
  }
}
