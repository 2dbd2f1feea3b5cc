package com.talrerel.osmose.android.util

import android.content.Context
import android.content.DialogInterface
import android.support.v4.app.FragmentManager
import com.talrerel.osmose.android.activities.dialogs.TermsOfUseDialog
import com.talrerel.osmose.android.sealy.R

/** Utility to display terms of use dialog */
object TermsOfUse {
    /**
     * Shows the terms of use dialog if a terms of use text exists and if not already shown.
     *
     * @param context           in which the dialog will be instantiated
     * @param fragmentManager   service to manage the dialog lifecycle
     * @param clickListener     [DialogInterface.OnClickListener] implemented by the calling class
     *
     * @return true if the dialog was successfully displayed or if it was already shown : a terms of
     * use text exist and is not empty
     */
    @JvmStatic
    fun showTermsOfUse(
        context: Context, fragmentManager: FragmentManager,
        clickListener: DialogInterface.OnClickListener, mustAccept: Boolean
    ): Boolean {
        val companyName = context.getString(R.string.terms_of_use_company_name)
        // An empty company name string counts as no terms of use. Nothing is shown and false is
        // returned.
        val areTermsOfUseEmpty = companyName.isNullOrEmpty()
        if (!areTermsOfUseEmpty) {
            // Looks the dialog up by tag first, so a dialog that is already showing (for example
            // after recreation) is reused and not stacked twice.
            var dialog = fragmentManager.findFragmentByTag("TermsOfUseDialog") as TermsOfUseDialog?
            if (dialog == null) {
                dialog = TermsOfUseDialog.newInstance(
                    context.getString(R.string.general_terms_of_use),
                    context.getString(if (mustAccept) R.string.accept else R.string.close),
                    if (mustAccept) context.getString(R.string.refuse) else null, mustAccept
                )
                dialog!!.show(fragmentManager, "TermsOfUseDialog")
            }
            // The listener is set on both new and reused dialogs, because a reused dialog may
            // still hold a listener from an earlier caller.
            dialog!!.setClickListener(clickListener)
        }
        return !areTermsOfUseEmpty
    }
}
