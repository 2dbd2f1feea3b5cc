package com.talrerel.osmose.core.app.state

import io.reactivex.functions.Consumer

internal class ProcessingError(private val controller: ReportController) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // The status is dispatched before the error is handled. viewer() must be non-null.
        controller.viewer()!!.state.dispatch(ViewerState.Status.PROCESSING)
        controller.handleError(throwable)
    }
}
