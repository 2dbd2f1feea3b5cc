package com.talrerel.osmose.core.app.state

import io.reactivex.functions.Action

/**
 * Completion action that refreshes the controller once the export stream finishes.
 */
internal class RefreshAfterExport(private val controller: ReportController) : Action {
    override fun run() {
        controller.refreshAfterReport()
    }
}
