/*
 * One-method contract for objects that can be told to load.
 */
package com.talrerel.osmose.android.presentation.partchooser.catalog;

public interface Loadable {

	void load();
}
