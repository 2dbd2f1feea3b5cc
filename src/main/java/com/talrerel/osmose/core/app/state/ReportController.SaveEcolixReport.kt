package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType
import io.reactivex.functions.Consumer
import org.a.a.a.b_2
import java.io.File

internal class SaveEcolixReport(private val controller: ReportController) : Consumer<String> {
    override fun accept(report: String) {
        val file = File(Model.files()
            .externalFileFor(ExternalDirectoryType.DOWNLOADS, "ecolix_report.html"))
        // An existing report must be deleted first. If the delete fails, nothing is written and
        // b_2 is thrown.
        if (!file.exists() || file.delete()) {
            try {
                Model.files().writeStringToFile(file.absolutePath, report)
                ConfiguratorController.getOptions()
                    .showMessage("Rapport ecolix genere !", true)
            } catch (e: Exception) {
                controller.handleError(e)
            }
            controller.notifyFinished()
            // viewer() must be non-null here or the !! throws.
            controller.viewer()!!.state.dispatch(ViewerState.Status.PROCESSING)
            return
        }
        throw b_2("Could not delete old report !")
    }
}
