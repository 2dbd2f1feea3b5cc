package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.base.ErrorReport
import io.reactivex.functions.Consumer

/**
 * Shows the displayed form of the error to the user. Nothing reaches the controller, so no status
 * change or finish follows.
 */
internal object ShowErrorToast : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        ConfiguratorController.getOptions().showMessage(
            ErrorReport.displayed(t).report
        )
    }
}
