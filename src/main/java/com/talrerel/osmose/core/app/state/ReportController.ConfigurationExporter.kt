package com.talrerel.osmose.core.app.state

import com.google.common.base.Optional
import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.cache2.CacheFiles
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.ConfigurationExport
import io.reactivex.functions.Function
import org.a.a.a.c_2
import org.a.a.a.d_2
import java.io.File

/**
 * Writes every export file of each configuration into its folder and copies the referenced files
 * and photos. The input list is returned unchanged.
 */
internal class ConfigurationExporter(private val controller: ReportController) :
    Function<List<Configuration>, List<Configuration>> {
    override fun apply(configurations: List<Configuration>): List<Configuration> {
        var count = 0
        for (configuration in configurations) {
            // The current configuration is set before logging, so currentFurnitureId reports the
            // furniture being exported.
            controller.setCurrentConfiguration(Optional.of<Configuration>(configuration))
            // count is incremented before it is shown, so 3 configurations show 1 / 3, 2 / 3, then
            // 3 / 3.
            ConfiguratorController.getOptions().showMessage(
                "Exporting " + ++count + " / " + configurations.size, true
            )
            println("TalrerelScripts : Exporting furniture " + controller.currentFurnitureId())

            for (export in ConfigurationExport.exportDataFor(configuration)) {
                val folderPath = export.folder
                val folder = CacheFiles.createFolder(folderPath)
                val configurationFile = File(folder, export.fileName)
                try {
                    Model.files().writeStringToFile(
                        configurationFile.absolutePath, export.fileContent()
                    )
                } catch (e: Exception) {
                    controller.handleError(e)
                }
                for (source in export.files) {
                    val file = File(source)
                    // Each source is copied into the same folder under the name d_2.a gives for
                    // its path.
                    c_2.a(file, File(folder, d_2.a(source)))
                }
                // Photos go to a separate folder, which is created only when hasPhotos is true.
                if (export.hasPhotos()) {
                    val photoFolderPath = export.photosFolder
                    val photoFolder = CacheFiles.createFolder(photoFolderPath)
                    for (source in export.photos) {
                        val file = File(source)
                        c_2.a(file, File(photoFolder, d_2.a(source)))
                    }
                }
            }
        }
        return configurations
    }
}
