/*
 * One-method callback that takes a presenter object and a sender form result to submit.
 */
package com.talrerel.osmose.android.presentation.form;

import com.talrerel.osmose.core.model.objects.runtime.SenderFormResult;

public interface FormSubmitter {

	void submitForm( Object presenter, SenderFormResult formResult );
}
