/*
 * Persists captures, their masks, lines and room configuration through a CaptureDao, and rebuilds
 * a project's captures from dao cursors read by fixed column index. On the saving side, new rows
 * are inserted and the returned ids are written back onto the capture objects before a second
 * insert. Several writes run inside dataLayer.root.subscribe blocks. On the loading side,
 * findUnloadableProjects runs four loaders per project, and each loader returns true for
 * environment types it does not handle. listCaptures unlinks rows that have no original photo and
 * removes their mask files and rows. SaveCaptureAction wraps saveWithModes as an Rx Action so the
 * save can be run later.
 */
package com.talrerel.osmose.core.capture.options

import com.google.common.base.Optional
import com.google.common.collect.Sets
import com.talrerel.osmose.core.cache2.CacheFiles
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.dao.CaptureDao
import com.talrerel.osmose.core.exceptions.MessageException
import com.talrerel.osmose.core.configuration.DateFormats
import com.talrerel.osmose.core.model.enums.project.EnvironmentType
import com.talrerel.osmose.core.model.objects.runtime.Project
import com.talrerel.osmose.core.model.objects.runtime.environments.Room
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture
import com.talrerel.osmose.core.util.Pair
import com.talrerel.osmose.core.model.data.FloatPoint
import com.talrerel.osmose.core.model.data.IntPoint
import com.talrerel.osmose.core.model.data.NamedString
import com.talrerel.osmose.core.model.data.StringPair
import com.talrerel.osmose.core.model.data.Vector32
import com.talrerel.osmose.core.function.BiFunction
import io.reactivex.functions.Action
import java.io.File
import java.sql.SQLDataException
import java.text.ParseException
import java.util.Date

class CaptureStore(instance: DataLayer) : CacheComponent(instance) {

    /**
     * Read again from dataLayer.root.search on every access rather than stored in a field.
     */
    val dao: CaptureDao get() = dataLayer.root.search

    /**
     * Ids from insertAllIn are matched to captures by position in the set's iteration order, so
     * with ids [10, 11] the first capture iterated gets 10. The second insert runs only after
     * every capture carries its id.
     */
    fun saveCapture(type: BaseCapture.CaptureType, captures: Set<BaseCapture>, id: Long) {
        val capturesId = dao.insertAllIn(type, captures, id)
        // The size check keeps capturesId[i] in bounds and stops any id from being assigned when
        // the counts differ.
        if (capturesId.size != captures.size)
            throw MessageException("Error during capture saving !")
        var i = 0
        for (capture in captures) {
            capture.setId(capturesId[i])
            i++
        }
        dao.insertAll(type, captures)
    }

    /**
     * The one-element set means insertAllIn must return exactly one id, or saveCapture throws.
     */
    fun saveWhitePageCapture(roomCapture: WhitePageCapture, id: Long) {
        saveCapture(BaseCapture.CaptureType.WHITEPAGE, Sets.newHashSet(roomCapture), id)
    }

    /**
     * Saves the room's configuration first, then links the returned configuration id to the given
     * id through a single pair passed to updatePairs.
     */
    fun saveRoomConfiguration(room: Room, id: Long) {
        val idsToSave: MutableList<Pair<Long, Long>> = ArrayList()
        idsToSave.add(
            Pair(
                id,
                instance.configurations.saveConfiguration(room.configuration())
            )
        )
        dao.updatePairs(idsToSave)
    }

    /**
     * Replaces the capture's mask inside a subscribe block. Any exception that escapes the
     * subscribe call deletes the capture's row by type and id, then is rethrown.
     */
    fun saveMask(img: BaseCapture, mask: StringPair) {
        val maskHolder = img.mask()
        try {
            dataLayer.root.subscribe {
                maskHolder.cleanMask()
                // A null or empty second value leaves the string mask absent.
                maskHolder.maskAsString =
                    if (!mask.second.isNullOrEmpty()) Optional.of(mask.second) else Optional.absent()
                // maskAsString was just assigned a non-null Optional, so the image part is present
                // exactly when mask.first is non-null.
                maskHolder.maskAsImage =
                    if (maskHolder.maskAsString != null && mask.first != null)
                        Optional.of(mask.first) else Optional.absent()
                // An invalid mask deletes the capture's row instead of storing anything.
                if (!maskHolder.isValid)
                    dao.delete(img.type(), img.id())
                else {
                    // An id of zero or less marks a mask not stored yet; it gets the first id
                    // returned by insertAll, and an existing mask is rewritten with insert.
                    if (maskHolder.id() <= 0L) {
                        val inId = dao.insertAll(
                            img.type(),
                            Sets.newHashSet(img)
                        )[0]
                        maskHolder.setId(inId)
                    } else
                        dao.insert(img)
                }
            }
        } catch (e: Exception) {
            dao.delete(img.type(), img.id())
            throw e
        }
    }

    fun saveLines(image: BaseCapture, lines: NamedString) {
        dataLayer.root.subscribe {
            // Null or empty lines become absent, and only the LINES mode is passed on.
            image.setLines(if (!lines.value.isNullOrEmpty()) Optional.of(lines.value) else Optional.absent())
            dao.insertWithOptions(image, SavingMode.LINES)
        }
    }

    fun saveWithModes(capture: BaseCapture, vararg modes: SavingMode) {
        dataLayer.root.subscribe {
            // Captures with id -1 or lower are skipped without error, while id 0 is still written.
            if (capture.id() > -1)
                dao.insertWithOptions(capture, *modes)
        }
    }

    /**
     * The non-short-circuit `and` runs all four loaders even after one fails. Because each loader
     * passes project types it does not handle, only the loader matching the environment type
     * decides. Failed ids come back in input order.
     */
    fun findUnloadableProjects(projects: List<Project>): List<Long> {
        val failures = ArrayList<Long>()
        for (project in projects)
            if (!(loadRoomConfiguration(project)
                and loadServerCapture(project)
                and loadUserCaptures(project)
                and loadWhitePageCaptures(project))
            )
                failures.add(project.id())
        return failures
    }

    private fun loadRoomConfiguration(project: Project): Boolean {
        if (project.environment().type() != EnvironmentType.ROOM_3D)
            return true
        var result = false
        // Only the first linked row is read; column 0 holds the configuration id.
        val cursor = dao.findLinked(project.id())
        try {
            if (cursor.moveToNext()) {
                try {
                    val partial = instance.configurations
                        .retrieveConfiguration(cursor.getLong(0))
                    if (partial.isPresent) {
                        project.addConfiguration(partial.get())
                        result = true
                    }
                } catch (e: SQLDataException) {
                    // an unreadable configuration leaves the project unloaded
                }
            }
        } finally {
            cursor.close()
        }
        return result
    }

    private fun loadServerCapture(project: Project): Boolean {
        if (project.environment().type() != EnvironmentType.SERVER_CAPTURE)
            return true
        var serverCaptureId = Optional.absent<Long>()
        val cursor = dao.findById(project.id())
        try {
            // Column 0 may be null, which leaves serverCaptureId absent and makes the load fail.
            if (cursor.moveToNext())
                serverCaptureId = cursor.getOptionalLong(0)
        } finally {
            cursor.close()
        }
        val serverCapture =
            if (serverCaptureId.isPresent)
                // fromNullable turns a null lookup result into a failed load instead of a crash.
                Optional.fromNullable(instance.serverCaptures.findCapture(serverCaptureId.get()))
            else Optional.absent()
        return if (serverCapture.isPresent) {
            project.environment().serverCaptures().set(serverCapture)
            true
        } else false
    }

    private fun loadUserCaptures(project: Project) =
        if (project.environment().type() != EnvironmentType.USER_CAPTURE)
            true
        else try {
            // All captures from listCaptures are added at once. A MessageException (no loadable
            // rows or an unparsable date) gives false, and other exceptions propagate.
            project.environment().userCaptures().add(
                listCaptures(
                    project,
                    BaseCapture.CaptureType.USER,
                    BiFunction<Long, Optional<Date>, UserCapture> { id, dateTime -> UserCapture(id, dateTime) })
            )
            true
        } catch (e: MessageException) {
            false
        }

    private fun loadWhitePageCaptures(project: Project): Boolean {
        if (project.environment().type() != EnvironmentType.WHITEPAGE_CAPTURE)
            return true
        return try {
            val whitepages =
                listCaptures(
                    project,
                    BaseCapture.CaptureType.WHITEPAGE,
                    BiFunction<Long, Optional<Date>, WhitePageCapture> { id, dateTime -> WhitePageCapture(id, dateTime) })
            // Exactly one loaded white page is required, so two rows both with an original photo
            // give false. This path does not clear whitePageCaptures.
            if (whitepages.size != 1)
                false
            else {
                project.environment().whitePageCaptures().set(whitepages[0])
                true
            }
        } catch (e: Exception) {
            // The catch clears whitePageCaptures, then returns false only for MessageException and
            // rethrows anything else.
            project.environment().whitePageCaptures().clear()
            if (e is MessageException) false else throw e
        }
    }

    /**
     * Expected column layout is 0 id, 1 date text, 3 original photo, 4 photo, 5 fov, 6–23 six
     * camera vectors (current, then original), 24 lines, and 25–37 white-page-only data. Column 2
     * is not read.
     */
    private fun <T : BaseCapture> listCaptures(
        project: Project,
        type: BaseCapture.CaptureType,
        captureCreator: BiFunction<Long, Optional<Date>, T>
    ): List<T> {
        val result = ArrayList<T>()

        val cursor = dao.findByType(type, project.id())
        try {
            while (cursor.moveToNext()) {
                var loaded: Boolean
                val capture: BaseCapture
                try {
                    // A date that fails to parse aborts the whole listing with a MessageException,
                    // not just that row.
                    capture = captureCreator.apply(
                        cursor.getLong(0),
                        Optional.of(DateFormats.parseDbDate(cursor.getString(1)))
                    )
                    loaded = true
                } catch (e: ParseException) {
                    throw MessageException("Cannot retrieve the update date for project " + project.id())
                }

                val original = cursor.getOptionalFile(3)

                // An original photo is what makes a row loadable; without one, none of the
                // remaining columns are read.
                if (original.isPresent) {
                    capture.setOriginalPhoto(Optional.of(original.get().absolutePath))
                    val photo = cursor.getOptionalFile(4)
                    capture.setPhoto(
                        if (photo.isPresent)
                            Optional.of(photo.get().absolutePath)
                        else Optional.absent()
                    )
                    capture.setFov(cursor.getFloat(5))
                    capture.setCameraPosition(
                        Vector32(
                            cursor.getFloat(6),
                            cursor.getFloat(7),
                            cursor.getFloat(8)
                        )
                    )
                    capture.setCameraDirection(
                        Vector32(
                            cursor.getFloat(9),
                            cursor.getFloat(10),
                            cursor.getFloat(11)
                        )
                    )
                    capture.setCameraUp(
                        Vector32(
                            cursor.getFloat(12),
                            cursor.getFloat(13),
                            cursor.getFloat(14)
                        )
                    )
                    capture.setOriginalCameraPosition(
                        Vector32(
                            cursor.getFloat(15),
                            cursor.getFloat(16),
                            cursor.getFloat(17)
                        )
                    )
                    capture.setOriginalCameraDirection(
                        Vector32(
                            cursor.getFloat(18),
                            cursor.getFloat(19),
                            cursor.getFloat(20)
                        )
                    )
                    capture.setOriginalCameraUp(
                        Vector32(
                            cursor.getFloat(21),
                            cursor.getFloat(22),
                            cursor.getFloat(23)
                        )
                    )
                    capture.setLines(cursor.getOptionalString(24))

                    if (type == BaseCapture.CaptureType.WHITEPAGE) {
                        // The cast depends on the caller passing a creator that builds
                        // WhitePageCapture for the WHITEPAGE type, as loadWhitePageCaptures does.
                        val whitePage = capture as WhitePageCapture
                        whitePage.setDetectedPage(cursor.getString(25))
                        whitePage.setCameraInfo(
                            IntPoint(cursor.getInt(26), cursor.getInt(27)),
                            FloatPoint(cursor.getFloat(28), cursor.getFloat(29)),
                            FloatPoint(cursor.getFloat(30), cursor.getFloat(31))
                        )
                        val gravityX = cursor.getFloatOrNull(32)
                        val gravityY = cursor.getFloatOrNull(33)
                        val gravityZ = cursor.getFloatOrNull(34)
                        // Gravity is all-or-nothing: x=0.1, y=null, z=9.8 yields absent rather
                        // than a partial vector.
                        whitePage.setGravity(
                            if (gravityX != null && gravityY != null && gravityZ != null)
                                Optional.of(Vector32(gravityX, gravityY, gravityZ))
                            else Optional.absent()
                        )
                        val gyroX = cursor.getFloatOrNull(35)
                        val gyroY = cursor.getFloatOrNull(36)
                        val gyroZ = cursor.getFloatOrNull(37)
                        // Gyroscope values follow the same rule: one null among the three columns
                        // makes the value absent.
                        whitePage.setGyroscope(
                            if (gyroX != null && gyroY != null && gyroZ != null)
                                Optional.of(Vector32(gyroX, gyroY, gyroZ))
                            else Optional.absent()
                        )
                    }
                } else {
                    // The row is unlinked, but the capture object is still used below to find and
                    // remove its mask.
                    dao.unlink(type, cursor.getLong(0))
                    loaded = false
                }

                // Only the first mask row per capture is examined; column 0 is the mask id, 2 its
                // file and 3 its string.
                val maskCursor = dao.findByOwner(type, capture.id())
                try {
                    if (maskCursor.moveToNext()) {
                        val mask = maskCursor.getOptionalFile(2)
                        // For an unlinked capture, both the mask file and its row are deleted. For
                        // a loaded capture whose mask has no file, only the row is deleted.
                        if (!loaded) {
                            CacheFiles.deleteFileOfOptional(mask)
                            dao.delete(type, maskCursor.getLong(0))
                        } else if (mask.isPresent) {
                            capture.mask()
                                .setMask(Optional.of(mask.get().absolutePath), maskCursor.getOptionalString(3))
                            capture.mask().setId(maskCursor.getLong(0))
                        } else
                            dao.delete(type, maskCursor.getLong(0))
                    }
                } finally {
                    maskCursor.close()
                }

                if (loaded)
                    // The unchecked cast holds because capture came from captureCreator, which
                    // returns T.
                    result.add(capture as T)
            }
            // An empty result is reported as a failure even when every row was simply unlinked;
            // loadUserCaptures and loadWhitePageCaptures both turn this into false.
            if (result.isEmpty())
                throw MessageException(
                    "Cannot find captures for project : " + project.id()
                )
        } finally {
            cursor.close()
        }

        return result
    }


    /**
     * Each findFirst row contributes two files from columns 0 and 1 plus one linked id from column
     * 2. Those ids then add one file per findByTypeAndIds row. For example, two rows give four
     * files plus the linked ones. Paths are wrapped in File without checking that they exist.
     */
    fun listCaptureFiles(type: BaseCapture.CaptureType, id: Long): List<File> {
        val result = ArrayList<File>()
        val linked = ArrayList<Long>()

        val cursor = dao.findFirst(type, id)
        try {
            while (cursor.moveToNext()) {
                result.add(File(cursor.getString(0)))
                result.add(File(cursor.getString(1)))
                linked.add(cursor.getLong(2))
            }
        } finally {
            cursor.close()
        }

        if (linked.isNotEmpty()) {
            val linkedCursor = dao.findByTypeAndIds(type, linked)
            try {
                while (linkedCursor.moveToNext())
                    result.add(File(linkedCursor.getString(0)))
            } finally {
                linkedCursor.close()
            }
        }

        return result
    }

    /**
     * Captures the store, capture and modes so that saveWithModes can be invoked later by whoever
     * runs the Action.
     */
    class SaveCaptureAction(
        private val captureStore: CaptureStore,
        private val capture: BaseCapture,
        private val modes: Array<out SavingMode>
    ) :
        Action {
        override fun run() = captureStore.saveWithModes(capture, *modes)
    }


    companion object {
    }

    /**
     * Flags forwarded as-is to dao.insertWithOptions; saveLines passes only LINES, and
     * saveWithModes passes whatever the caller supplies.
     */
    enum class SavingMode {
        CAMERA_PARAMETERS,
        LINES,
        ORIGINAL_PHOTO,
        PHOTO,
        VERTICALITY
    }
}
