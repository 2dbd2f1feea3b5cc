package com.talrerel.osmose.android.presentation.partchooser;

import com.talrerel.osmose.android.util.ViewUtils;

/**
 * Callers should check isSelectionEnabled before calling onItemSelected.
 */
public interface SelectionListener<ITEM> {

	boolean isSelectionEnabled();

	void onItemSelected( ITEM item, ViewUtils.Direction below );

	void clearSelection();
}
