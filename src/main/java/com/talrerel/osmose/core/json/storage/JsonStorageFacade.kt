/*
 * Exposes the JSON export as a QueryRoot and hands out DAOs that all read from the same
 * ProjectExportProvider. The configuration, search and filter DAOs are built on first access and
 * then reused for the facade's lifetime. shadeLookup is instead fetched on each access from the
 * storage held by DataProviderHolder, not from JSON.
 */
package com.talrerel.osmose.core.json.storage

import com.talrerel.osmose.core.database2.DataProviderHolder
import com.talrerel.osmose.core.datalayer.QueryRoot
import com.talrerel.osmose.core.dao.CaptureDao
import com.talrerel.osmose.core.dao.ConfigurationDao
import com.talrerel.osmose.core.dao.ProjectDao
import com.talrerel.osmose.core.dao.TagDao
import com.talrerel.osmose.core.io.json.storage.project.export.ExportProviderBase
import com.talrerel.osmose.core.io.json.storage.project.export.ProjectExportProvider

class JsonStorageFacade(provider: ProjectExportProvider) : ExportProviderBase(provider), QueryRoot {
    private var configurationStorage: ConfigurationDao? = null
    private var captureStorage: CaptureDao? = null
    private var projectStorage: ProjectDao? = null
    /**
     * The action runs at once on the calling thread, and nothing is kept for a later notification.
     */
    override fun subscribe(action: () -> Unit) {
        action()
    }

    override val configuration: ConfigurationDao get() {
        if (configurationStorage == null) {
            configurationStorage = JsonConfigurationStorage(provider)
        }
        return configurationStorage!!
    }

    override val search: CaptureDao get() {
        if (captureStorage == null) {
            captureStorage = JsonCaptureStorage(provider)
        }
        return captureStorage!!
    }

    override val shadeLookup: TagDao get() {
        return DataProviderHolder.ProviderAccess.storage.shadeLookup
    }

    override val filter: ProjectDao get() {
        if (projectStorage == null) {
            projectStorage = JsonProjectDataProvider(provider)
        }
        return projectStorage!!
    }
}
