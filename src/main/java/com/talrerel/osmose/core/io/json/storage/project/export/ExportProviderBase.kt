/*
 * Base class that gives subclasses the ProjectExportProvider they read from.
 */
package com.talrerel.osmose.core.io.json.storage.project.export

open class ExportProviderBase(protected val provider: ProjectExportProvider)
