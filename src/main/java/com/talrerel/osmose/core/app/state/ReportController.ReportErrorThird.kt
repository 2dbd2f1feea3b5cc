package com.talrerel.osmose.core.app.state

import io.reactivex.functions.Consumer

/**
 * Error callback that passes any stream failure to the controller's handleError.
 */
internal class ReportErrorThird(private val controller: ReportController) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        controller.handleError(throwable)
    }
}
