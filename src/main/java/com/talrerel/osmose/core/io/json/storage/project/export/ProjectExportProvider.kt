/*
 * Wraps a parsed project export as a QueryContainer. root builds a new JsonStorageFacade over this
 * export on every read, while queries reuse the shared caches from DataProviderHolder, which must
 * already be initialized.
 */
package com.talrerel.osmose.core.io.json.storage.project.export

import com.talrerel.osmose.core.database2.DataProviderHolder
import com.talrerel.osmose.core.datalayer.QueryContainer
import com.talrerel.osmose.core.datalayer.QueryProvider
import com.talrerel.osmose.core.datalayer.QueryRoot
import com.talrerel.osmose.core.exception.InvalidStateException
import com.talrerel.osmose.core.exception.NotFoundException
import com.talrerel.osmose.core.json.storage.JsonStorageFacade
import com.talrerel.osmose.core.json.JsonNode

class ProjectExportProvider(val json: JsonNode) : QueryContainer {
    override val root: QueryRoot
        get() = JsonStorageFacade(this)

    /**
     * A missing project_export_version fails here with !!, before the range checks in init run.
     */
    private val version: Int = json.getInteger("project_export_version")!!

    override val queries: QueryProvider
        get() = DataProviderHolder.ProviderAccess.caches

    init {
        // Only version 1 passes: 2 throws NotFoundException and 0 throws InvalidStateException.
        if (version > 1) {
            throw NotFoundException("Trying to read a project with version $version, highest supported version is 1")
        }

        if (version <= 0) {
            throw InvalidStateException("Trying to read a project with version $version, lowest supported version is 1")
        }
    }
}
