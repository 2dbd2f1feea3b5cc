package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.model.objects.runtime.Configuration
import io.reactivex.functions.Consumer

internal class ConfigurationCollector(private val controller: ReportController) :
    Consumer<Configuration> {
    override fun accept(configuration: Configuration) {
        // Appends every emitted configuration with no deduplication.
        controller.loadedConfigurations().add(configuration)
    }
}
