/*
 * Generic one-method callback that accepts a single item of type ITEM.
 */
package com.talrerel.osmose.android.presentation.partchooser;

public interface ItemConsumer<ITEM> {

	void consume( ITEM item );
}
