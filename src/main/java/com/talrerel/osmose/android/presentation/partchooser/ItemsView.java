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
}
