/*
 * Queries the links of each given theme by that theme's id and adds one AssemblyThemeLink per
 * returned row to the theme. refresh releases the assembly theme link query.
 */
package com.talrerel.osmose.core.loaders

import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.objects.server.AssemblyTheme
import com.talrerel.osmose.core.model.objects.server.AssemblyThemeLink

/** Loads the links of assembly themes: the accessory each theme puts on a location. */
class AssemblyThemeLinkData(instance: DataLayer) : CacheComponent(instance) {

    fun storeLinks(themes: Collection<AssemblyTheme>) {
        for (theme in themes) {
            // Runs one query per theme, so n themes mean n queries, and an empty collection runs
            // none.
            val row = dataLayer.queries.assemblyThemeLinks().fetchById(theme.id())
            try {
                // Columns: link id, theme id, location id, accessory id, then the accessory's
                // incremental anchor flag, reference and family.
                while (row.moveToNext()) {
                    theme.addLink(
                        AssemblyThemeLink(
                            row.getLong(0), row.getLong(1), row.getLong(2), row.getLong(3),
                            row.getBoolean(4), row.getString(5), row.getOptionalString(6)
                        )
                    )
                }
            } finally {
                // Closed on every path, so a failing read still closes this theme's rows before
                // the exception leaves the loop.
                row.close()
            }
        }
    }

    fun refresh() {
        dataLayer.queries.assemblyThemeLinks().release()
    }
}
