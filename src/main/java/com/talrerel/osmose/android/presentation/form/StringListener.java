/*
 * One-method callback that receives a single piece of text.
 */
package com.talrerel.osmose.android.presentation.form;

public interface StringListener {

	void onText( String text );
}
