package com.talrerel.osmose.android.presentation.partchooser;

import com.talrerel.osmose.core.function.Action;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import java.util.List;

/**
 * A panel that lists part chooser items and can be shown, hidden or told to redraw.
 */
public interface ItemsView {

	void showPanel();

	void hidePanel();

	void notifyItemsChanged();

	void runAction( Action action );

	void setItems( List<? extends PartChooserItem> items );

	/** The chooser's filter changed: the items shown are no longer those of the filter. */
	void onFilterChanged();

	void onLoadingStarted();

	/** The items are thrown away; the panel shows none until the next load. */
	void onReset();

	/** The items the configuration uses, to be shown selected. */
	void setSelectedItems( List<PartChooserItem> items );

	/** The chooser's data arrived: the panel takes the items, then runs the action. */
	void onDataLoaded( Action onComplete );
}
