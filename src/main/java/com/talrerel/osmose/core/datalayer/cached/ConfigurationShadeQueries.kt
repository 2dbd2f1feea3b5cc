/*
 * Searches shades against a configuration and one of its part instances, using an optional
 * category, an output spec, a mode and a sort order.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch

interface ConfigurationShadeQueries {
    fun search(
        categoryId: Optional<Long>,
        configuration: Configuration,
        partInstance: PartInstance,
        output: ShadeSearch.ShadeSearchOutput,
        mode: ShadeSearchMode,
        order: SortingOrder
    ): DataRow

    /**
     * Passed as the mode of search. It has the same three names as
     * ShadeSearchQueries.ShadeOutputMode, but it is a separate type, so the two cannot be swapped.
     */
    enum class ShadeSearchMode {
        CLASSIC,
        FOR_COUNT,
        IDS_ONLY
    }

    fun refresh()
}
