/*
 * Reads one assembly theme for a configuration's furniture, either its default or a theme by id,
 * links it to the configuration and attaches its documents and links. It also classifies an
 * assembly by its theme count and price sum and caches that result per assembly. Both theme
 * lookups share findTheme, which returns absent when the furniture has no assembly or no row
 * matches.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.google.common.cache.CacheBuilder
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.server.AssemblyTheme
import java.util.concurrent.ExecutionException

/** Loads the assembly themes of a furniture's assembly. */
class AssemblyThemeData(instance: DataLayer) : CacheComponent(instance) {

    /** One accessory config per assembly id, bounded to 50 entries. */
    private val accessoryConfigs = CacheBuilder.newBuilder().maximumSize(50).build<Long, AccessoryConfig>()

    override fun reset() {
        super.reset()
        // Clearing on reset forces the next accessoryConfig call to query again.
        accessoryConfigs.invalidateAll()
    }

    /** The default theme of the furniture's assembly, absent without an assembly or a default. */
    fun defaultTheme(target: Configuration): Optional<AssemblyTheme> =
        findTheme(Optional.absent(), target, true)

    fun themeById(themeId: Long, target: Configuration): Optional<AssemblyTheme> =
        findTheme(Optional.of(themeId), target, false)

    private fun findTheme(themeId: Optional<Long>, target: Configuration, isDefault: Boolean): Optional<AssemblyTheme> {
        // Without an assembly id there is nothing to filter on, so no query runs.
        val assemblyId = target.furniture().assemblyId()
        if (!assemblyId.isPresent) {
            return Optional.absent()
        }
        val row = dataLayer.queries.assemblyThemes()
            .fetchFiltered(themeId, assemblyId.get(), isDefault, target.furniture().catalog().sorting().assemblyThemes)
        try {
            // Only the first row is used, even if the filter matches several.
            if (!row.moveToNext()) {
                return Optional.absent()
            }
            // Columns: id, name, price, default flag, assembly id, position.
            val data = AssemblyTheme.AssemblyThemeTempData()
            data.id = row.getLong(0)
            data.name = row.getString(1)
            data.reference = ""
            data.price = row.getOptionalNonZeroDecimal(2)
            data.isDefault = row.getBoolean(3)
            data.containerId = row.getLong(4)
            data.position = row.getLong(5)
            val theme = AssemblyTheme(data)
            // Documents and links are attached through sibling components of the same DataLayer,
            // after the theme has been linked to the target.
            theme.linkTo(target)
            instance.documents.attachDocument(theme)
            instance.assemblyThemeLinks.storeLinks(listOf(theme))
            return Optional.of(theme)
        } finally {
            row.close()
        }
    }

    /** Whether the assembly has several themes, or a single one with a price. */
    fun accessoryConfig(assemblyId: Long): AccessoryConfig {
        try {
            // Guava runs the loader only for a missing key and caches its result; a checked
            // exception from the loader arrives as ExecutionException.
            return accessoryConfigs.get(assemblyId) {
                // Columns: theme count, then the sum of their prices (null when none has a price).
                val row = dataLayer.queries.assemblyThemes().fetchById(assemblyId)
                try {
                    // Example: a count of 3 gives MULTIPLE_THEME, a count of 1 with price sum 10.0
                    // gives ONE_THEME_WITH_PRICE, and a count of 1 with a null sum gives
                    // ZERO_OR_ONE_THEME.
                    when {
                        !row.moveToNext() -> AccessoryConfig.ZERO_OR_ONE_THEME
                        row.getLong(0) > 1 -> AccessoryConfig.MULTIPLE_THEME
                        row.getDouble(1) != null -> AccessoryConfig.ONE_THEME_WITH_PRICE
                        else -> AccessoryConfig.ZERO_OR_ONE_THEME
                    }
                } finally {
                    row.close()
                }
            }
        } catch (e: ExecutionException) {
            // Unchecked exceptions from the loader arrive wrapped in Guava's
            // UncheckedExecutionException and are not caught here.
            throw IllegalArgumentException("Cannot retrieve accessory config for assembly $assemblyId", e)
        }
    }

    fun refresh() {
        // Releases only the query; accessoryConfigs keeps its entries until reset.
        dataLayer.queries.assemblyThemes().release()
    }
}
