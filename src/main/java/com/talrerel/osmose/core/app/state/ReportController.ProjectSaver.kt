package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.export.project.ProjectExporter
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType
import com.talrerel.osmose.core.model.objects.runtime.Project
import io.reactivex.functions.Consumer

/**
 * <p>
 * Writes the exported [Project] to the downloads folder and displays a confirmation message. </p>
 */
internal class ProjectSaver(private val controller: ReportController) : Consumer<Project> {
    override fun accept(project: Project) {
        val json = ProjectExporter.export(project)
        // The name comes from ProjectExporter.fileName. Unlike the report savers, an existing file
        // is not deleted first.
        val file = Model.files()
            .externalFileFor(ExternalDirectoryType.DOWNLOADS, ProjectExporter.fileName(project))
        // No try surrounds the write, so a failure propagates out of accept and notifyFinished is
        // not reached.
        Model.files().writeStringToFile(file, json)
        ConfiguratorController.getOptions().showMessage("Project saved !", true)
        controller.notifyFinished()
    }
}
