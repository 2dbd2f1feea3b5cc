package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.analytics.ConfiguratorController
import io.reactivex.functions.Action

internal class ExportDoneHandler(private val controller: ReportController) : Action {
    override fun run() {
        // The status is dispatched before the message and notifyFinished. viewer() must be
        // non-null.
        controller.viewer()!!.state.dispatch(ViewerState.Status.PROCESSING)
        ConfiguratorController.getOptions().showMessage("Configuration exported !", true)
        controller.notifyFinished()
    }
}
