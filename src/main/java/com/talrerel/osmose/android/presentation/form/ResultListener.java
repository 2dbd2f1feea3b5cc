/*
 * One-method callback that receives a ProjectSnapshot as a result.
 */
package com.talrerel.osmose.android.presentation.form;

import com.talrerel.osmose.core.mapping.ProjectSnapshot;

public interface ResultListener {

	void onResult( ProjectSnapshot senderResult );
}
