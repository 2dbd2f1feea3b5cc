/*
 * Validator contract: setValue supplies a value, and isValid judges a candidate character
 * sequence.
 */
package com.talrerel.osmose.android.presentation.form;

public interface InputValidator {

	void setValue( Object value );

	boolean isValid( CharSequence value );
}
