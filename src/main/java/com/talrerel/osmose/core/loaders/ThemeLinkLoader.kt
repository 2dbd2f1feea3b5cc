/*
 * Loads theme links through the data layer's theme-link query. storeLinks indexes the given themes
 * by id, fetches all their links in one query and adds each row, built as a ThemeLink, to its
 * owning theme. associatedShadeIds runs the same fetch in ids-only mode and collects the first
 * column. Each cursor is closed in a finally block, so it is released even when reading throws.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.collect.Maps
import com.google.common.collect.Sets
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.datalayer.cached.ShadeQueries.ShadeIdMode
import com.talrerel.osmose.core.model.objects.server.BasePart
import com.talrerel.osmose.core.model.objects.server.Theme
import com.talrerel.osmose.core.model.objects.server.ThemeLink

/** Handles ThemeLink object lifecycle. */
class ThemeLinkLoader(instance: DataLayer) : CacheComponent(instance) {

    /**
     * Loads the links of the given themes and adds them to their theme.
     *
     * @param themes the themes whose links are loaded
     */
    fun storeLinks(themes: Collection<Theme>) {
        // Indexing by id lets each link row find its theme directly; if two themes share an id,
        // the later one wins.
        val themeIndexedMap = Maps.newHashMapWithExpectedSize<Long, Theme>(themes.size)
        for (theme in themes) {
            themeIndexedMap[theme.id()] = theme
        }
        val result = dataLayer.queries.themeLinks().fetchShades(
                themeIndexedMap.keys,
                ShadeIdMode.CLASSIC
        )
        try {
            while (result.moveToNext()) {
                val link = ThemeLink(
                        result.getLong(0), result.getLong(1), result.getLong(2),
                        result.getLong(3), result.getString(4),
                        BasePart.categoriesAsList(result.getString(5)),
                        result.getOptionalString(6)
                )
                // The !! throws if a row's theme id is not among the requested themes.
                themeIndexedMap[link.themeId()]!!.addLink(link)
            }
        } finally {
            result.close()
        }
    }

    fun associatedShadeIds(themeIds: Set<Long>): Set<Long> {
        val ids = Sets.newHashSet<Long>()

        val result = dataLayer.queries.themeLinks().fetchShades(
                themeIds,
                ShadeIdMode.SHADE_IDS_ONLY
        )
        try {
            while (result.moveToNext()) {
                // The set keeps ids that repeat across rows only once.
                ids.add(result.getLong(0))
            }
        } finally {
            result.close()
        }

        return ids
    }

    fun refresh() {
        dataLayer.queries.themeLinks().refresh()
    }
}
