package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.app.state.ReportController.ReportScope
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.function.BiFunction
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.ConfigurationReport
import com.talrerel.osmose.core.model.objects.server.Furniture
import io.reactivex.functions.Function

/**
 * Generate a report about furnitures.
 */
internal class ReportGenerator(private val scope: ReportScope) : Function<Furniture, Any> {
    /**
     * Loads possibilities with the flag false, builds one report per configuration, and reduces
     * them into a single report.
     */
    override fun apply(furniture: Furniture): Any = DataLayer.configurations()
        .loadPossibilities(furniture.id(), false)
        .c(
            Function<Configuration, ConfigurationReport> {
                val report = ConfigurationReport(it)
                // Detailed scopes also collect accessories and shades for each part. Otherwise
                // both callbacks are null.
                if (scope.isDetailed) {
                    report.generateData(
                        BiFunction { c: Configuration, part: PartInstance -> ReportController.writer.accessories(c, part) },
                        BiFunction { c: Configuration, part: PartInstance -> ReportController.writer.shades(c, part) }
                    )
                } else {
                    report.generateData(null, null)
                }
                report
            }
        ).reduce { configurationReport, configurationReport2 ->
            configurationReport.merge(configurationReport2)
            // merge mutates the first report, and that report is returned as the accumulator, so
            // every report is merged into the first one.
            configurationReport
        }
}
