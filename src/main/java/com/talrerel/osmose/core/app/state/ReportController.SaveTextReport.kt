package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType
import io.reactivex.functions.Consumer
import org.a.a.a.b_2
import java.io.File

internal class SaveTextReport(private val controller: ReportController) : Consumer<String> {
    override fun accept(report: String) {
        val file = File(Model.files()
            .externalFileFor(ExternalDirectoryType.DOWNLOADS, "report.txt"))
        // An existing report is deleted first. If it cannot be deleted, b_2 is thrown before
        // anything is written.
        if (file.exists() && !file.delete()) {
            throw b_2("Could not delete old report !")
        }
        try {
            Model.files().writeStringToFile(file.absolutePath, report)
            ConfiguratorController.getOptions().showMessage("Report generated !", true)
        } catch (e: Exception) {
            controller.handleError(e)
        }
        controller.notifyFinished()
        // viewer() must be non-null here or the !! throws.
        controller.viewer()!!.state.dispatch(ViewerState.Status.PROCESSING)
    }
}
