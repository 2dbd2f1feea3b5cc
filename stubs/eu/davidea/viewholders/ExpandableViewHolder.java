// Stand-in for FlexibleAdapter 5.0's ExpandableViewHolder (eu.davidea:flexible-adapter).
package eu.davidea.viewholders;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Clicks never expand or collapse the item here, whereas the library's holder toggles expansion on
 * click by default.
 */
public abstract class ExpandableViewHolder extends FlexibleViewHolder {
    public ExpandableViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
    }

    public ExpandableViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
    }

    /** Whether a click on this holder also notifies its parent header item (false by default). */
    protected boolean shouldNotifyParentOnClick() {
        return false;
    }
}
