/*
 * Serves project reads from a project export JSON as a ProjectDao. Each query returns a
 * MapRowCursor: readRows walks the export's project children and builds rows keyed by column
 * index, and writeRow copies each row into typed cursor columns. readRows calls ProjectListReader
 * again every time it runs. Every write operation throws CoreException.
 */
package com.talrerel.osmose.core.json.storage

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.dao.ProjectDao
import com.talrerel.osmose.core.io.json.storage.project.export.ExportProviderBase
import com.talrerel.osmose.core.io.json.storage.project.export.ProjectExportProvider
import com.talrerel.osmose.core.model.objects.runtime.Project
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch
import com.talrerel.osmose.core.exception2.CoreException
import com.talrerel.osmose.core.json.JsonNode

class JsonProjectDataProvider(provider: ProjectExportProvider) : ExportProviderBase(provider), ProjectDao {
    /**
     * Emits one row per configuration of each requested project, with the configuration id in
     * column 0 and the project id in column 1. For example, project 7 with configurations 10 and
     * 11 gives rows (10, 7) and (11, 7). Projects whose ids are not in projectIds add nothing, and
     * neither does a requested project with no configurations.
     */
    override fun findByIds(projectIds: Set<Long>): DataRow {
        return object : MapRowCursor() {
            override fun readRows(output: MutableList<MutableMap<Int, Any?>>) {
                val json = ProjectListReader.readProjects(provider)
                for (project in json) {
                    val projectId = project.getLong("id")
                    if (!projectIds.contains(projectId)) {
                        continue
                    }
                    val configurations = project.getFirstChild("configurations").asArray()
                    for (configuration in configurations) {
                        val row: MutableMap<Int, Any?> = LinkedHashMap()
                        row[0] = configuration.getLong("id")
                        row[1] = projectId
                        output.add(row)
                    }
                }
            }

            /**
             * Indexes must match those readRows filled; both columns are written as longs.
             */
            override fun writeRow(output: MapRowCursor, input: Map<Int, Any?>) {
                output.setLong(0, input[0])
                output.setLong(1, input[1])
            }
        }
    }

    /**
     * Gives one row per project holding only its id, in the order the export lists them.
     */
    override fun findAll(all: Boolean): DataRow {
        return object : MapRowCursor() {
            override fun readRows(output: MutableList<MutableMap<Int, Any?>>) {
                val json = ProjectListReader.readProjects(provider)
                for (project in json) {
                    val row: MutableMap<Int, Any?> = LinkedHashMap()
                    row[0] = project.getLong("id")
                    output.add(row)
                }
            }

            override fun writeRow(output: MapRowCursor, input: Map<Int, Any?>) {
                output.setLong(0, input[0])
            }
        }
    }

    /**
     * This and the following mutating operations throw, so this provider only answers reads.
     */
    override fun delete(projectId: Long): Long {
        throw CoreException("Not implemented in json provider !")
    }

    override fun save(project: Project, create: Boolean): Long {
        throw CoreException("Not implemented in json provider !")
    }

    override fun update(project: Project) {
        throw CoreException("Not implemented in json provider !")
    }

    override fun addMembers(projectId: Long, configurationIds: List<Long>) {
        throw CoreException("Not implemented in json provider !")
    }

    override fun removeMembers(projectId: Long, configurationIds: List<Long>) {
        throw CoreException("Not implemented in json provider !")
    }

    /**
     * Rows hold the id, name, date, environment type and column 4. When projectId is present, only
     * the matching project is kept; for example, projectId 5 keeps just the project whose id is 5.
     */
    override fun search(all: Boolean, projectId: Optional<Long>, searchValues: Optional<ProjectSearch>): DataRow {
        return object : MapRowCursor() {
            override fun readRows(output: MutableList<MutableMap<Int, Any?>>) {
                val json = ProjectListReader.readProjects(provider)
                for (project in json) {
                    val row: MutableMap<Int, Any?> = LinkedHashMap()
                    val id = project.getLong("id")
                    if (projectId.isPresent && projectId.get() != id) {
                        continue
                    }
                    row[0] = id
                    row[1] = project.getString("name")
                    row[2] = project.getString("date")
                    // The environment type is read from the node that
                    // JsonCaptureStorage.ProjectNavigator.environmentOf returns for this project.
                    row[3] = JsonCaptureStorage.ProjectNavigator.environmentOf(project).getString("environment_type")

                    // Column 4 is always null here, yet writeRow still passes it to setString.
                    row[4] = null

                    output.add(row)
                }
            }

            override fun writeRow(output: MapRowCursor, input: Map<Int, Any?>) {
                output.setLong(0, input[0])
                output.setString(1, input[1])
                output.setString(2, input[2])
                output.setString(3, input[3])
                output.setString(4, input[4])
            }
        }
    }

    /**
     * A named companion, so the query bodies can call ProjectListReader.readProjects; it returns
     * the export's project children.
     */
    companion object ProjectListReader {
        fun readProjects(provider: ProjectExportProvider): MutableList<JsonNode> {
            return provider.json.getChildren("project")
        }
    }
}
