package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.app.state.ReportController.ReportScope
import com.talrerel.osmose.core.model.objects.runtime.ConfigurationReport
import io.reactivex.functions.Function

/**
 * Turns the list of reports into one CSV string, passing the scope's detail flag.
 */
internal class ReportCsvMapper(private val scope: ReportScope) : Function<List<ConfigurationReport>, String> {
    override fun apply(reports: List<ConfigurationReport>): String =
        ConfigurationReport.toCSV(reports, scope.isDetailed)
}
