/*
 * One-method callback that submits text for a given field object.
 */
package com.talrerel.osmose.android.presentation.form;

public interface TextSubmitter {

	void submitText( Object field, String text );

}
