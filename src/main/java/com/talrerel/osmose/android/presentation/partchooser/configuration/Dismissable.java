/*
 * One-method contract for something that can be dismissed.
 */
package com.talrerel.osmose.android.presentation.partchooser.configuration;

public interface Dismissable {

	void dismiss();
}
