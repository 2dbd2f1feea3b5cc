/*
 * Serves capture lookups from exported JSON projects instead of a database, and wraps each answer
 * in a MapRowCursor whose single column 0 holds a Long. findById and findLinked both take a
 * project id and walk the project list from JsonProjectDataProvider in order. Each stops at the
 * first project whose id matches and descends through the ProjectNavigator helpers, from project
 * to environment to room. Each cursor reads its rows once, when it is constructed, so the projects
 * are scanned when the method is called and not later.
 */
package com.talrerel.osmose.core.json.storage

import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.capture.options.CaptureStore
import com.talrerel.osmose.core.dao.CaptureDao
import com.talrerel.osmose.core.io.json.storage.project.export.ExportProviderBase
import com.talrerel.osmose.core.io.json.storage.project.export.ProjectExportProvider
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture
import com.talrerel.osmose.core.util.Pair
import com.talrerel.osmose.core.exception2.CoreException
import com.talrerel.osmose.core.json.JsonNode

class JsonCaptureStorage(provider: ProjectExportProvider) : ExportProviderBase(provider), CaptureDao {
    override fun insertAllIn(type: BaseCapture.CaptureType, captures: Set<BaseCapture>, id: Long): List<Long> {
        throw CoreException("Not implemented in json provider !")
    }

    override fun insertWithOptions(capture: BaseCapture, vararg savingModes: CaptureStore.SavingMode) {
        throw CoreException("Not implemented in json provider !")
    }

    override fun findFirst(type: BaseCapture.CaptureType, id: Long): DataRow {
        throw CoreException("Not implemented in json provider !")
    }

    override fun unlink(type: BaseCapture.CaptureType, id: Long) {
        throw CoreException("Not implemented in json provider !")
    }

    override fun insertAll(type: BaseCapture.CaptureType, captures: Set<BaseCapture>): List<Long> {
        throw CoreException("Not implemented in json provider !")
    }

    override fun insert(capture: BaseCapture) {
        throw CoreException("Not implemented in json provider !")
    }

    override fun findByOwner(type: BaseCapture.CaptureType, id: Long): DataRow {
        throw CoreException("Not implemented in json provider !")
    }

    override fun delete(type: BaseCapture.CaptureType, id: Long) {
        throw CoreException("Not implemented in json provider !")
    }

    override fun insertPairs(serverCapturesByProject: List<Pair<Long, Long>>): List<Long> {
        throw CoreException("Not implemented in json provider !")
    }

    /**
     * The id is matched against each project's id, not a capture id; the returned row carries the
     * server_capture value of that project's environment.
     */
    override fun findById(id: Long): DataRow {
        return object : MapRowCursor() {
            override fun readRows(output: MutableList<MutableMap<Int, Any?>>) {
                // Locate capture through looking-up in all JSON projects
                var serverCapture: Long? = null
                // Only the first project with a matching id is used; the break means later
                // projects with the same id are never looked at.
                for (project in JsonProjectDataProvider.ProjectListReader.readProjects(provider)) {
                    if (project.getLong("id") == id) {
                        val environment: JsonNode = ProjectNavigator.environmentOf(project)
                        serverCapture = environment.getLong("server_capture")
                        break
                    }
                }
                // No matching project, or a match whose server_capture reads as null, leaves the
                // cursor with zero rows rather than a row holding null.
                if (serverCapture == null) {
                    return
                }
                val map: MutableMap<Int, Any?> = LinkedHashMap()
                map[0] = serverCapture
                output.add(map)
            }

            /**
             * MapRowCursor.unload calls this for the current row; setLong casts the stored value
             * to Long?, which holds because readRows stored what getLong returned.
             */
            override fun writeRow(output: MapRowCursor, input: Map<Int, Any?>) {
                output.setLong(0, input[0])
            }
        }
    }

    override fun updatePairs(roomsByProject: List<Pair<Long, Long>>) {
        throw CoreException("Not implemented in json provider !")
    }

    /**
     * As in findById, the id is a project id; the single row holds the id of the room node inside
     * that project's environment.
     */
    override fun findLinked(id: Long): DataRow {
        return object : MapRowCursor() {
            override fun readRows(output: MutableList<MutableMap<Int, Any?>>) {
                // Locate room through looking-up in all JSON projects
                var room: JsonNode? = null
                for (project in JsonProjectDataProvider.ProjectListReader.readProjects(provider)) {
                    if (project.getLong("id") == id) {
                        room = ProjectNavigator.roomOf(project)
                        break
                    }
                }
                // A project whose environment has no room child yields an empty cursor; a room
                // that is present but has no id makes the !! below throw a NullPointerException
                // instead.
                if (room == null) {
                    return
                }
                val map: MutableMap<Int, Any?> = LinkedHashMap()
                map[0] = room.getLong("id")!!
                output.add(map)
            }

            override fun writeRow(output: MapRowCursor, input: Map<Int, Any?>) {
                output.setLong(0, input[0])
            }
        }
    }

    override fun findByType(type: BaseCapture.CaptureType, id: Long): DataRow {
        throw CoreException("Not implemented in json provider !")
    }

    override fun findByTypeAndIds(type: BaseCapture.CaptureType, captureIds: List<Long>): DataRow {
        throw CoreException("Not implemented in json provider !")
    }

    /**
     * Named companion holding the path from a project node to its environment and room, shared by
     * both lookups above.
     */
    companion object ProjectNavigator {
        fun environmentOf(jsonProject: JsonNode): JsonNode {
            return jsonProject.getFirstChild("environment")
        }

        /**
         * Nullable because an environment may have no room child, which findLinked turns into an
         * empty cursor.
         */
        fun roomOf(jsonProject: JsonNode): JsonNode? {
            return environmentOf(jsonProject).getFirstChild("room")
        }
    }
}
