/*
 * Gives catalog rows by id, or by a search whose filters may each be absent, and reports
 * emptiness.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.objects.server.Catalog

interface CatalogQueries {
    fun fetchById(id: Long): DataRow

    /**
     * visibleOnly is the only filter here that is always required.
     */
    fun search(id: Optional<Long>, name: Optional<String>, inside: Optional<Catalog>, brand: Optional<Long>, tag: Optional<Long>, visibleOnly: Boolean): DataRow

    fun isEmpty(): Boolean
}
