/*
 * Stores capture metadata in SQLite tables and reads it back for the capture data access
 * interface. The code creates the schema: a user capture table and a whitepage capture table, each
 * with a mask table, plus link tables from projects to furniture configurations, 3D room
 * environments and precomputed captures. Writes build TypedContentValues rows, wrap them in a
 * single TableInsert, and pass them to storageManager.database for insert, update or delete. Reads
 * send a QueryBuilder string with a positional list of column types and cast the result to
 * DataRow. Each capture type is mapped to its table by captureTableName or maskTableName, which
 * throw for any type other than USER or WHITEPAGE.
 */
package com.talrerel.osmose.core.cart

import com.google.common.base.Optional
import com.talrerel.osmose.core.util.Pair
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.capture.options.CaptureStore.SavingMode
import com.talrerel.osmose.core.dao.CaptureDao
import com.talrerel.osmose.core.configuration.DateFormats
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.application.DirectoryType
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture.CaptureType
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture.CaptureType.WHITEPAGE
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.FILE
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.FLOAT
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.INT
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.LONG
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.STRING
import com.talrerel.osmose.core.storage.schema.CaptureIndexes
import java.util.ArrayList

/**
 * Handles the storage of the capture metas.
 */

class CaptureDataStore(storageManager: StorageDatabase, dataLayer: DataLayerType) :
    SchemaMigration(storageManager, dataLayer), CaptureDao {

    /**
     * Builds the full schema in one pass. Each table is created just before its indexes and
     * triggers. The capture, mask and link tables declare ON DELETE CASCADE foreign keys, so their
     * rows go with their project or capture wherever SQLite enforces foreign keys.
     */
    override fun createTables() {
        // The column order here is the order the type list in findByType reads: _id, created_at,
        // project_id, original_photo, photo, fov, then eighteen pose values, then lines, 25
        // columns in all. Reordering or inserting a column shifts every later type in that list.
        val userCapture =
            "CREATE TABLE user_capture " +
                    "(_id INTEGER PRIMARY KEY," +
                    "created_at DATETIME NOT NULL," +
                    "project_id INTEGER NOT NULL," +
                    "original_photo TEXT NOT NULL," +
                    "photo TEXT," +
                    "fov REAL NOT NULL," +
                    "position_x REAL NOT NULL," +
                    "position_y REAL NOT NULL," +
                    "position_z REAL NOT NULL," +
                    "direction_x REAL NOT NULL," +
                    "direction_y REAL NOT NULL," +
                    "direction_z REAL NOT NULL," +
                    "up_x REAL NOT NULL," +
                    "up_y REAL NOT NULL," +
                    "up_z REAL NOT NULL," +
                    "original_position_x REAL NOT NULL," +
                    "original_position_y REAL NOT NULL," +
                    "original_position_z REAL NOT NULL," +
                    "original_direction_x REAL NOT NULL," +
                    "original_direction_y REAL NOT NULL," +
                    "original_direction_z REAL NOT NULL," +
                    "original_up_x REAL NOT NULL," +
                    "original_up_y REAL NOT NULL," +
                    "original_up_z REAL NOT NULL," +
                    "lines TEXT, " +
                    "FOREIGN KEY (project_id) REFERENCES project " +
                    "(_id) ON DELETE CASCADE )"
        // The ordering index statement comes from CaptureIndexes, not inline SQL, and it needs the
        // table created on the line above.
        storageManager.database.execute(userCapture)
        storageManager.database.execute(CaptureIndexes.UserCaptureIndexes.userCaptureOrder1)

        // Holds the mask rows for user captures; capture_id points to user_capture._id, so
        // deleting a capture cascades to its masks.
        val userPhotoMask =
            "CREATE TABLE user_capture_mask" +
                    " (_id INTEGER PRIMARY KEY," +
                    "capture_id INTEGER NOT NULL," +
                    "mask_file TEXT NOT NULL," +
                    "mask_vector TEXT NOT NULL," +
                    " FOREIGN KEY (capture_id) REFERENCES user_capture " +
                    "(_id) ON DELETE CASCADE )"
        storageManager.database.execute(userPhotoMask)
        // The capture_id index serves findByOwner, delete and findByTypeAndIds, which all filter
        // masks by capture_id.
        storageManager.database.execute("CREATE INDEX user_capture_mask_capture_id_idx " +
                "ON user_capture_mask(capture_id ASC)")

        // Repeats the 25 leading user_capture columns in the same order, then adds 13 whitepage
        // columns: detected page, camera resolution, focal length, sensor size, gravity and
        // gyroscope. Only gravity and gyroscope allow null, which matches putWhitePageValues
        // writing null for all three axes when a reading is absent.
        val wpCaptureStatement =
            "CREATE TABLE whitepage_capture " +
                    "(_id INTEGER PRIMARY KEY," +
                    "created_at DATETIME NOT NULL," +
                    "project_id INTEGER NOT NULL," +
                    "original_photo TEXT NOT NULL," +
                    "photo TEXT," +
                    "fov REAL NOT NULL," +
                    "position_x REAL NOT NULL," +
                    "position_y REAL NOT NULL," +
                    "position_z REAL NOT NULL," +
                    "direction_x REAL NOT NULL," +
                    "direction_y REAL NOT NULL," +
                    "direction_z REAL NOT NULL," +
                    "up_x REAL NOT NULL," +
                    "up_y REAL NOT NULL," +
                    "up_z REAL NOT NULL," +
                    "original_position_x REAL NOT NULL," +
                    "original_position_y REAL NOT NULL," +
                    "original_position_z REAL NOT NULL," +
                    "original_direction_x REAL NOT NULL," +
                    "original_direction_y REAL NOT NULL," +
                    "original_direction_z REAL NOT NULL," +
                    "original_up_x REAL NOT NULL," +
                    "original_up_y REAL NOT NULL," +
                    "original_up_z REAL NOT NULL," +
                    "lines TEXT," +
                    "detected_page TEXT NOT NULL," +
                    "cam_max_resolution_x INTEGER NOT NULL," +
                    "cam_max_resolution_y INTEGER NOT NULL," +
                    "focal_length_x REAL NOT NULL," +
                    "focal_length_y REAL NOT NULL," +
                    "sensor_size_x REAL NOT NULL," +
                    "sensor_size_y REAL NOT NULL," +
                    "gravity_x REAL," +
                    "gravity_y REAL," +
                    "gravity_z REAL," +
                    "gyroscope_x REAL," +
                    "gyroscope_y REAL," +
                    "gyroscope_z REAL," +
                    " FOREIGN KEY (project_id) REFERENCES project " +
                    "(_id) ON DELETE CASCADE )"
        storageManager.database.execute(wpCaptureStatement)
        storageManager.database.execute(CaptureIndexes.WhitepageCaptureIndexes.whitepageCaptureOrder1)

        // Same layout as user_capture_mask, but capture_id points to whitepage_capture.
        val whitepageMask =
            "CREATE TABLE whitepage_capture_mask" +
                    " (_id INTEGER PRIMARY KEY," +
                    "capture_id INTEGER NOT NULL," +
                    "mask_file TEXT NOT NULL," +
                    "mask_vector TEXT NOT NULL," +
                    " FOREIGN KEY (capture_id) REFERENCES whitepage_capture " +
                    "(_id) ON DELETE CASCADE )"
        storageManager.database.execute(whitepageMask)
        storageManager.database.execute(CaptureIndexes.WhitepageCaptureMaskIndexes.whitepageMaskOrder1)

        // Links a project to a furniture configuration. Either parent being deleted cascades to
        // the link row.
        val projectConfig =
            "CREATE TABLE project_config_relationship" +
                    " (_id INTEGER PRIMARY KEY," +
                    "project_id INTEGER NOT NULL," +
                    "config_id INTEGER NOT NULL," +
                    " FOREIGN KEY (project_id) REFERENCES project " +
                    "(_id) ON DELETE CASCADE," +
                    " FOREIGN KEY (config_id) REFERENCES furniture_configuration " +
                    "(_id) ON DELETE CASCADE )"
        storageManager.database.execute(projectConfig)
        storageManager.database.execute("CREATE INDEX project_config_relationship_project_id_idx " +
                "ON project_config_relationship(project_id ASC)")
        storageManager.database.execute("CREATE INDEX project_config_relationship_config_id_idx " +
                "ON project_config_relationship(config_id ASC)")
        // Deleting a link row also deletes the configuration it pointed to, so a configuration is
        // removed together with its link rather than left behind.
        storageManager.database.execute("CREATE TRIGGER IF NOT EXISTS room_configuration_cleanup " +
                "AFTER DELETE ON project_config_relationship " +
                "BEGIN DELETE FROM furniture_configuration WHERE _id = old.config_id; END;")

        // Same link shape as project_config_relationship, with configuration_id as the column
        // name; updatePairs fills it and findLinked reads it.
        val environmentRoom =
            "CREATE TABLE environment_room_3D" +
                    " (_id INTEGER PRIMARY KEY," +
                    "project_id INTEGER NOT NULL," +
                    "configuration_id INTEGER NOT NULL," +
                    " FOREIGN KEY (project_id) REFERENCES project " +
                    "(_id) ON DELETE CASCADE," +
                    " FOREIGN KEY (configuration_id) REFERENCES furniture_configuration " +
                    "(_id) ON DELETE CASCADE )"
        storageManager.database.execute(environmentRoom)
        storageManager.database.execute("CREATE INDEX environment_room_3D_project_id_idx " +
                "ON environment_room_3D(project_id ASC)")
        // Like room_configuration_cleanup: when a room row is deleted, the furniture_configuration
        // row it named is deleted too.
        storageManager.database.execute("CREATE TRIGGER IF NOT EXISTS room_environment_cleanup " +
                "AFTER DELETE ON environment_room_3D " +
                "BEGIN DELETE FROM furniture_configuration WHERE _id = old.configuration_id; END;")

        // precomputed_capture_id is a plain integer with no foreign key, so only project deletion
        // cascades here; nothing checks the stored id.
        val precomputeCapture =
            "CREATE TABLE precomputed_capture" +
                    " (_id INTEGER PRIMARY KEY," +
                    "project_id INTEGER NOT NULL," +
                    "precomputed_capture_id INTEGER NOT NULL," +
                    " FOREIGN KEY (project_id) REFERENCES project " +
                    "(_id) ON DELETE CASCADE )"
        storageManager.database.execute(precomputeCapture)
        storageManager.database.execute("CREATE INDEX precomputed_capture_project_id_idx " +
                "ON precomputed_capture(project_id ASC)")
    }

    /**
     * Drops the tables listed below through TableUtils, then removes the user capture photo and
     * mask directories from file storage.
     */
    override fun dropTables() {
        TableUtils.dropTable(storageManager.database, "user_capture", true)
        TableUtils.dropTable(storageManager.database, "user_capture_mask", true)

        TableUtils.dropTable(storageManager.database, "project_config_relationship", true)

        TableUtils.dropTable(storageManager.database, "environment_room_3D", true)

        TableUtils.dropTable(storageManager.database, "precomputed_capture", true)

        // Deleting the directories removes the files that the dropped rows named by path, so no
        // photo or mask file stays on disk without a row.
        Model.files().delete(Model.files().directoryFor(DirectoryType.USER_CAPTURE))
        Model.files().delete(Model.files().directoryFor(DirectoryType.USER_CAPTURE_MASK))
    }

    /**
     * Insert in the capture table of the given type
     * @param type Model capture type
     * @param captures Application captures
     * @param projectId Associated project ID
     * @return inserted capture IDs.
     */
    override fun insertAllIn(
        type: CaptureType,
        captures: Set<BaseCapture>,
        projectId: Long
    ): List<Long> {
        // Builds one row per capture, sized to the set. All rows then go into the table chosen by
        // the type parameter in a single insert, and the generated IDs come back from
        // database.insert.
        val captureRaw = ArrayList<TypedContentValues>(captures.size)
        captures.forEach { capture ->
            val rawCapture = TypedContentValues()
            with(rawCapture) {
                // An absent date gives null, which the NOT NULL created_at column rejects, so
                // every capture passed here needs a date.
                putString(
                    "created_at",
                    capture.date().takeIf { it.isPresent }
                        ?.let { DateFormats.formatDbDate(capture.date().get()) }
                )
                putLong("project_id", projectId)
                // photo is nullable and written with orNull. original_photo is read with Guava's
                // get(), which throws IllegalStateException when absent, so it must be present.
                putString("photo", capture.photo.orNull())
                putString(
                    "original_photo",
                    capture.originalPhoto.get()
                )
                putFloat("fov", capture.fov)

                // The current pose and the original pose are stored side by side.
                // insertWithOptions can rewrite the current set alone (VERTICALITY) or both sets
                // (CAMERA_PARAMETERS).
                putFloat("position_x", capture.cameraPosition.x)
                putFloat("position_y", capture.cameraPosition.y)
                putFloat("position_z", capture.cameraPosition.z)

                putFloat("direction_x", capture.cameraDirection.x)
                putFloat("direction_y", capture.cameraDirection.y)
                putFloat("direction_z", capture.cameraDirection.z)

                putFloat("up_x", capture.cameraUp.x)
                putFloat("up_y", capture.cameraUp.y)
                putFloat("up_z", capture.cameraUp.z)

                putFloat("original_position_x", capture.originalCameraPosition.x)
                putFloat("original_position_y", capture.originalCameraPosition.y)
                putFloat("original_position_z", capture.originalCameraPosition.z)

                putFloat("original_direction_x", capture.originalCameraDirection.x)
                putFloat("original_direction_y", capture.originalCameraDirection.y)
                putFloat("original_direction_z", capture.originalCameraDirection.z)

                putFloat("original_up_x", capture.originalCameraUp.x)
                putFloat("original_up_y", capture.originalCameraUp.y)
                putFloat("original_up_z", capture.originalCameraUp.z)

                // lines is nullable, so an absent value is stored as null.
                putString("lines", capture.lines().orNull())

                // The branch is chosen by the type parameter, not by each capture's own type. Any
                // capture in the set that is not a WhitePageCapture makes the cast throw
                // ClassCastException when type is WHITEPAGE.
                if (type == WHITEPAGE) {
                    putWhitePageValues(rawCapture, capture as WhitePageCapture)
                }
            }
            captureRaw.add(rawCapture)
        }

        val inserts = ArrayList<TableInsert>(1)
        // Every capture lands in one table per call, so a mixed set must be split by type before
        // calling.
        inserts.add(TableInsert(captureTableName(type), captureRaw))
        return storageManager.database.insert(inserts)
    }

    /**
     * Updates one existing capture row, matched by _id, and writes only the columns selected by
     * the saving modes. All modes fill a single row, so a key written by two modes keeps the later
     * value. For example, PHOTO plus LINES gives a row with just photo and lines.
     */
    override fun insertWithOptions(capture: BaseCapture, vararg savingModes: SavingMode) {
        val rawCapture = TypedContentValues()
        val captureRaw = ArrayList<TypedContentValues>(1)

        // Set only by PHOTO or ORIGINAL_PHOTO. It limits deleting the replaced photo file to saves
        // that actually wrote a photo column.
        var photoHasChanged = false
        for (option in savingModes) {
            when (option) {
                SavingMode.PHOTO -> {
                    photoHasChanged = true
                    rawCapture.putString("photo", capture.photo.orNull())
                }
                SavingMode.ORIGINAL_PHOTO -> {
                    photoHasChanged = true
                    // Changing the original photo also rewrites fov, and for whitepage captures
                    // the focal length and sensor size columns as well.
                    rawCapture.putString("original_photo", capture.originalPhoto.orNull())
                    rawCapture.putFloat("fov", capture.fov)

                    if (capture.type() == WHITEPAGE) {
                        val whitepageCapture = capture as WhitePageCapture
                        with(rawCapture) {
                            putFloat("focal_length_x", whitepageCapture.focalLength().x)
                            putFloat("focal_length_y", whitepageCapture.focalLength().y)
                            putFloat("focal_length_x", whitepageCapture.focalLength().x)
                            putFloat("focal_length_y", whitepageCapture.focalLength().y)
                            putFloat("sensor_size_x", whitepageCapture.sensorSize().x)
                            putFloat("sensor_size_y", whitepageCapture.sensorSize().y)
                        }
                    }
                }
                SavingMode.LINES -> {
                    rawCapture.putString("lines", capture.lines().orNull())
                }
                // Rewrites only the current up, position and direction; the original_* columns
                // keep their values.
                SavingMode.VERTICALITY -> {
                    rawCapture.putFloat("up_x", capture.cameraUp.x)
                    rawCapture.putFloat("up_y", capture.cameraUp.y)
                    rawCapture.putFloat("up_z", capture.cameraUp.z)

                    rawCapture.putFloat("position_x", capture.cameraPosition.x)
                    rawCapture.putFloat("position_y", capture.cameraPosition.y)
                    rawCapture.putFloat("position_z", capture.cameraPosition.z)
                    rawCapture.putFloat("direction_x", capture.cameraDirection.x)
                    rawCapture.putFloat("direction_y", capture.cameraDirection.y)
                    rawCapture.putFloat("direction_z", capture.cameraDirection.z)
                }
                // Rewrites the current and original pose together. For whitepage captures it also
                // rewrites all 13 extra columns through putWhitePageValues, so an absent gravity
                // or gyroscope reading clears those columns to null.
                SavingMode.CAMERA_PARAMETERS -> {
                    rawCapture.putFloat("up_x", capture.cameraUp.x)
                    rawCapture.putFloat("original_up_x", capture.originalCameraUp.x)
                    rawCapture.putFloat("up_y", capture.cameraUp.y)
                    rawCapture.putFloat("original_up_y", capture.originalCameraUp.y)
                    rawCapture.putFloat("up_z", capture.cameraUp.z)
                    rawCapture.putFloat("original_up_z", capture.originalCameraUp.z)
                    rawCapture.putFloat("position_x", capture.cameraPosition.x)
                    rawCapture.putFloat("original_position_x", capture.originalCameraPosition.x)
                    rawCapture.putFloat("position_y", capture.cameraPosition.y)
                    rawCapture.putFloat("original_position_y", capture.originalCameraPosition.y)
                    rawCapture.putFloat("position_z", capture.cameraPosition.z)
                    rawCapture.putFloat("original_position_z", capture.originalCameraPosition.z)
                    rawCapture.putFloat("direction_x", capture.cameraDirection.x)
                    rawCapture.putFloat("original_direction_x", capture.originalCameraDirection.x)
                    rawCapture.putFloat("direction_y", capture.cameraDirection.y)
                    rawCapture.putFloat("original_direction_y", capture.originalCameraDirection.y)
                    rawCapture.putFloat("direction_z", capture.cameraDirection.z)
                    rawCapture.putFloat("original_direction_z", capture.originalCameraDirection.z)
                    if (capture.type() == WHITEPAGE) {
                        putWhitePageValues(rawCapture, capture as WhitePageCapture)
                    }
                }
                else -> throw IllegalArgumentException("Unknown capture saving mode : $option")
            }
        }
        // The row is added once, after the loop, so all selected modes go out in one update
        // statement.
        captureRaw.add(rawCapture)
        with(capture.type()) {
            val captureTable = captureTableName(this)
            val inserts = ArrayList<TableInsert>(1)
            inserts.add(TableInsert(captureTable, captureRaw))
            // The table comes from the capture's own type() here, whereas insertAllIn uses the
            // type argument. An unsupported type throws before the update runs.
            storageManager.database.update(inserts, QueryBuilder.equalsLong(captureTable, "_id", capture.id()))
        }
        // The replaced photo file is only removed when a photo was saved
        if (photoHasChanged && capture.photoToDelete().isPresent) {
            // Clearing the pending file after deleting it stops a later photo save from trying to
            // delete the same file again.
            Model.files().deleteIfExist(capture.photoToDelete())
            capture.setPhotoToDelete(Optional.absent())
        }
    }

    /**
     * Writes the 13 whitepage-only columns into a row for both insertAllIn and the
     * CAMERA_PARAMETERS mode. Each gravity or gyroscope axis is checked on its own isPresent, so
     * an absent reading writes null to all three of its axes, never a partial vector.
     */
    private fun putWhitePageValues(
        rawCapture: TypedContentValues,
        whitepage: WhitePageCapture
    ) {
        with(rawCapture) {
            putString("detected_page", whitepage.detectedPage())
            putInteger("cam_max_resolution_x", whitepage.maxCameraResolution().x)
            putInteger("cam_max_resolution_y", whitepage.maxCameraResolution().y)
            putFloat("focal_length_x", whitepage.focalLength().x)
            putFloat("focal_length_y", whitepage.focalLength().y)
            putFloat("sensor_size_x", whitepage.sensorSize().x)
            putFloat("sensor_size_y", whitepage.sensorSize().y)
            whitepage.gravity().let { gravity ->
                putFloat("gravity_x", if (gravity.isPresent) gravity.get().x else null)
                putFloat("gravity_y", if (gravity.isPresent) gravity.get().y else null)
                putFloat("gravity_z", if (gravity.isPresent) gravity.get().z else null)
            }
            whitepage.gyroscope().let { gyroscope ->
                putFloat("gyroscope_x", if (gyroscope.isPresent) gyroscope.get().x else null)
                putFloat("gyroscope_y", if (gyroscope.isPresent) gyroscope.get().y else null)
                putFloat("gyroscope_z", if (gyroscope.isPresent) gyroscope.get().z else null)
            }
        }
    }

    /**
     * Reads every capture row of one type for a project. The column types are listed in table
     * order: 25 entries for USER, and 25 + 13 = 38 for WHITEPAGE.
     */
    override fun findByType(type: CaptureType, projectId: Long): DataRow {
        val captureTable = captureTableName(type)
        val captureQuery = QueryBuilder.create(50)
                .selectColumns(captureTable, true)
                .from(captureTable)
                .whereLong(captureTable, "project_id", projectId)

        // Positional types: _id LONG, created_at STRING, project_id LONG, original_photo and photo
        // FILE, fov FLOAT, 18 pose floats, then lines STRING.
        val captureTypes = mutableListOf(
            LONG,
            STRING,
            LONG,
            FILE,
            FILE,
            FLOAT, // fov
            FLOAT, FLOAT, FLOAT, // position
            FLOAT, FLOAT, FLOAT, // direction
            FLOAT, FLOAT, FLOAT, // up
            FLOAT, FLOAT, FLOAT, // original position
            FLOAT, FLOAT, FLOAT, // original direction
            FLOAT, FLOAT, FLOAT,  // original up
            STRING
        )

        // These 13 types follow the extra whitepage columns in schema order: detected_page, the
        // two integer resolutions, then focal length, sensor size, gravity and gyroscope.
        if (type == WHITEPAGE)
        captureTypes.addAll(arrayListOf(
            STRING,
            INT, INT, // max camera resolution
            FLOAT, FLOAT, // focal length
            FLOAT, FLOAT, // sensor size
            FLOAT, FLOAT, FLOAT, // gravity
            FLOAT, FLOAT, FLOAT // gyroscope
        ))
        // The spread turns the list into the vararg that database.query expects; the result is
        // cast to DataRow, which throws ClassCastException if query returns another type.
        return storageManager.database.query(captureQuery.toString(), *captureTypes.toTypedArray()) as DataRow
    }

    /**
     * Deletes one capture row by _id. Its mask rows go through the cascade; photo files are not
     * touched here.
     */
    override fun unlink(type: CaptureType, captureId: Long) {
        val captureTable = captureTableName(type)
        val captureDelete = QueryBuilder.equalsLong(captureTable, "_id", captureId)
        storageManager.database.delete(captureTable, captureDelete)
    }

    /**
     * Insert in the mask table of the given type
     * @param type Model mask type
     * @param captures Captures whose masks are inserted
     * @return inserted mask IDs.
     */
    override fun insertAll(type: CaptureType, captures: Set<BaseCapture>): List<Long> {
        // Captures whose mask is not valid are skipped. With three captures and one invalid mask,
        // two rows are inserted, so the returned IDs can be fewer than the captures and need not
        // line up with them.
        val rawMasks: MutableList<TypedContentValues> = ArrayList(captures.size)
        captures.forEach { capture ->
            maskCaptureRaw(capture).takeIf { it.isPresent }?.let {
                rawMasks.add(it.get())
            }
        }

        val inserts = ArrayList<TableInsert>(1)
        inserts.add(TableInsert(maskTableName(type), rawMasks))
        return storageManager.database.insert(inserts)
    }

    override fun insert(capture: BaseCapture) {
        val rawMasks: MutableList<TypedContentValues> = ArrayList(1)
        val inserts = ArrayList<TableInsert>(1)

        // When the mask is not valid, the list stays empty and the update gets no row values.
        maskCaptureRaw(capture).takeIf { it.isPresent }?.let {
            rawMasks.add(it.get())
        }
        with(capture.type()) {
            val maskTable = maskTableName(this)
            inserts.add(TableInsert(maskTable, rawMasks))
            // The match is on the mask row's own _id from capture.mask().id(), not on capture_id,
            // so the mask must already have a stored row.
            storageManager.database.update(inserts, QueryBuilder.equalsLong(maskTable, "_id", capture.mask().id()))
        }
    }

    /**
     * Returns all mask rows of one capture. The types follow the mask columns _id, capture_id,
     * mask_file (as FILE) and mask_vector.
     */
    override fun findByOwner(type: CaptureType, id: Long): DataRow {
        val captureMaskTable = maskTableName(type)
        val captureQueryBuilder = QueryBuilder.create(50)
                .selectColumns(captureMaskTable, true)
                .from(captureMaskTable)
                .whereLong(captureMaskTable, "capture_id", id)

        return storageManager.database.query(captureQueryBuilder.toString(),
                LONG, LONG, FILE, STRING) as DataRow
    }

    /**
     * Removes every mask of the capture, since the filter is on capture_id rather than on a mask
     * _id.
     */
    override fun delete(type: CaptureType, captureId: Long) {
        val maskTable = maskTableName(type)
        val maskDelete = QueryBuilder.equalsLong(maskTable, "capture_id", captureId)
        storageManager.database.delete(maskTable, maskDelete)
    }

    /**
     * In each pair, first is the project id and second is the precomputed capture id, giving one
     * row per pair. No unique constraint exists, so repeated pairs become repeated rows.
     */
    override fun insertPairs(serverCapturesByProject: List<Pair<Long, Long>>): List<Long> {
        val preComputedRawCapture = ArrayList<TypedContentValues>(serverCapturesByProject.size)
        serverCapturesByProject.forEach { pair ->
            val rawCapture = TypedContentValues()
            rawCapture.putLong("project_id", pair.first)
            rawCapture.putLong("precomputed_capture_id", pair.second)
            preComputedRawCapture.add(rawCapture)
        }

        val inserts = ArrayList<TableInsert>(2)
        inserts.add(TableInsert("precomputed_capture", preComputedRawCapture))
        return storageManager.database.insert(inserts)
    }

    /**
     * The id here is a project id; the query returns only the precomputed_capture_id column of
     * that project's rows, read as LONG.
     */
    override fun findById(id: Long): DataRow {
        val capturesQuery = QueryBuilder.create(50)
                .selectColumns("precomputed_capture", false, "precomputed_capture_id")
                .from("precomputed_capture")
                .whereLong("precomputed_capture", "project_id", id)

        return storageManager.database.query(capturesQuery.toString(), LONG) as DataRow
    }

    /**
     * Appends rows to environment_room_3D, with first as the project id and second as the
     * configuration id. Existing rows for the project stay, and the generated IDs from insert are
     * discarded.
     */
    override fun updatePairs(roomsByProject: List<Pair<Long, Long>>) {
        val roomCaptureRaw = ArrayList<TypedContentValues>(1)
        roomsByProject.forEach { pair ->
            val rawRoomCapture = TypedContentValues()
            rawRoomCapture.putLong("project_id", pair.first)
            rawRoomCapture.putLong("configuration_id", pair.second)
            roomCaptureRaw.add(rawRoomCapture)
        }

        val inserts = ArrayList<TableInsert>(2)
        inserts.add(TableInsert("environment_room_3D", roomCaptureRaw))
        storageManager.database.insert(inserts)
    }

    /**
     * Returns the configuration_id values linked to one project, read as LONG.
     */
    override fun findLinked(id: Long): DataRow {
        val environmentQuery = QueryBuilder.create(50)
                .selectColumns("environment_room_3D", true, "configuration_id")
                .from("environment_room_3D")
                .whereLong("environment_room_3D", "project_id", id)

        return storageManager.database.query(environmentQuery.toString(), LONG) as DataRow
    }

    /**
     * No ordering or limit is added here. The query returns original_photo, photo and _id for the
     * project's captures, typed STRING, STRING, LONG in select order.
     */
    override fun findFirst(type: CaptureType, projectId: Long): DataRow {
        val table = captureTableName(type)
        val firstQuery = QueryBuilder.create(50)
                .selectColumns(table, true,
                        "original_photo", "photo", "_id")
                .from(table)
                .whereLong(table, "project_id", projectId)

        return storageManager.database.query(firstQuery.toString(),
                STRING, STRING, LONG) as DataRow
    }

    /**
     * Collects mask_file values for every mask whose capture_id is in the list; they are read as
     * STRING here, while findByOwner reads the same column as FILE.
     */
    override fun findByTypeAndIds(type: CaptureType, captureIds: List<Long>): DataRow {
        val maskTable = maskTableName(type)
        val capturesMaskQuery = QueryBuilder.create(50)
                .selectColumns(maskTable, true, "mask_file")
                .from(maskTable)
                .whereIn(maskTable, "capture_id", captureIds)

        return storageManager.database.query(capturesMaskQuery.toString(), STRING) as DataRow
    }

    /**
     * Build the mask table content values
     * @param capture The capture as a model object
     * @return Optional ContentValues
     */
    private fun maskCaptureRaw(capture: BaseCapture): Optional<TypedContentValues> {
        // An invalid mask yields absent, so both insert paths skip it. A valid mask must carry
        // both maskAsImage and maskAsString, because Guava's get() throws when either is absent.
        val data = capture.mask()
        return Optional.fromNullable(
            if (data.isValid()) {
                TypedContentValues().apply {
                    with(data) {
                        putLong("capture_id", capture.id())
                        putString("mask_file", maskAsImage.get())
                        putString("mask_vector", maskAsString.get())
                    }
                }
            } else {
                null
            }
        )
    }

    /**
     * Maps the two supported types to their capture tables. Any other type throws
     * IllegalArgumentException, so each method taking a type fails before any database call.
     */
    private fun captureTableName(type: CaptureType) = when (type) {
        CaptureType.USER -> "user_capture"
        CaptureType.WHITEPAGE -> "whitepage_capture"
        else -> throw IllegalArgumentException("Unsupported capture type : $type")
    }

    /**
     * Same mapping as captureTableName, but for the mask tables, with the same exception for
     * unsupported types.
     */
    private fun maskTableName(type: CaptureType) = when (type) {
        CaptureType.USER -> "user_capture_mask"
        CaptureType.WHITEPAGE -> "whitepage_capture_mask"
        else -> throw IllegalArgumentException("Unsupported capture type : $type")
    }
}
