package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem
import com.talrerel.osmose.core.model.objects.server.Theme
import io.reactivex.functions.Consumer

internal class ChosenThemeCollector(
    private val controller: ReportController, private val ids: Set<Long>
) : Consumer<Theme> {
    override fun accept(theme: Theme) {
        // Themes whose id is in ids are skipped. All other themes are appended to partItems with 0
        // as the first argument.
        if (!ids.contains(theme.id()))
            controller.partItems().add(PartChooserItem(0, theme))
    }
}
