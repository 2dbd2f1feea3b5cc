package com.talrerel.osmose.android.presentation.partchooser;

import com.talrerel.osmose.android.util.ViewUtils;

/**
 * Callers should check isVisible before calling onItemSelected.
 */
public interface SelectionListener<ITEM> {

	boolean isVisible();

	void onItemSelected( ITEM item, ViewUtils.Direction below );

	void onPreviousFragmentKept();
}
