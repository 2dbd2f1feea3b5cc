/*
 * View contract that shows a count or hides it.
 */
package com.talrerel.osmose.android.presentation.partchooser.configuration;

public interface CounterView {

	void showCount( int count );

	void hideCount();
}
