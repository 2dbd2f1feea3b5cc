/*
 * Searches parts for a configuration, with optional category, location, compatibility and catalog,
 * two flags and a sort order, and finds parts by id or within an instance.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.objects.runtime.Configuration

interface PartQueries {
    fun search(
        category: Optional<Long>,
        configuration: Configuration,
        location: Optional<PartInstance.PartLocation>,
        compatibility: Optional<PartInstance.PartCompatibility>,
        catalogId: Optional<Long>,
        visibleOnly: Boolean,
        enabledOnly: Boolean,
        ordering: SortingOrder
    ): DataRow

    fun findById(id: Long): DataRow

    /**
     * The parameter name in is backquoted because in is a Kotlin keyword.
     */
    fun findInstance(partId: Long, `in`: PartInstance): DataRow

    fun release()
}
