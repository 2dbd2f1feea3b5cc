/*
 * One-method contract for objects that can be reset.
 */
package com.talrerel.osmose.android.presentation.partchooser.catalog;

public interface Resettable {

	void reset();
}
