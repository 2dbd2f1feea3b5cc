/*
 * Manages a local SQL store through one object that builds a SchemaMigration for each StorageType
 * on first use and keeps it. reset asks every one of these objects to create its tables. isValid
 * either has them all drop their tables when the stored version is older than 13, or replays
 * numbered upgrade steps in ascending order. Most steps rename a table aside, create the new shape
 * under the real name, copy rows across by named columns and drop the old copy. The storages map
 * is the shared state: the schema paths and the QueryRoot getters all read it through getStorage.
 * subscribe runs a caller's action inside one database transaction.
 */
package com.talrerel.osmose.core.cart

import com.talrerel.osmose.core.database2.AbstractDatabaseAccess
import com.talrerel.osmose.core.database.index.ProjectTagIndexes.TempProjectTagIndexes
import com.talrerel.osmose.core.storage.schema.CaptureIndexes.UserCaptureIndexes
import com.talrerel.osmose.core.storage.schema.CaptureIndexes.WhitepageCaptureIndexes
import com.talrerel.osmose.core.storage.schema.CaptureIndexes.WhitepageCaptureMaskIndexes
import com.talrerel.osmose.core.storage.schema.ConfigurationTables.FurnitureConfigurationAccessoryIndexes
import com.talrerel.osmose.core.storage.schema.ConfigurationTables.FurnitureConfigurationIndexes
import com.talrerel.osmose.core.storage.schema.ConfigurationTables.FurnitureConfigurationShadeIndexes
import com.talrerel.osmose.core.storage.schema.TagTables.LocalTagIndexes
import com.talrerel.osmose.core.storage.schema.TagTables.LocalTagLinkIndexes
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.datalayer.QueryRoot
import com.talrerel.osmose.core.dao.CaptureDao
import com.talrerel.osmose.core.dao.ConfigurationDao
import com.talrerel.osmose.core.dao.ProjectDao
import com.talrerel.osmose.core.dao.TagDao

/**
 * Plays two roles at once. As AbstractDatabaseAccess it answers create and upgrade calls through
 * reset and isValid. As QueryRoot it hands out typed data-access objects and a transaction
 * wrapper. Both roles go through getStorage, so schema work and queries for a given StorageType
 * share the same cached object.
 */
class StorageDatabase : AbstractDatabaseAccess(),
    QueryRoot {

    /**
     * Each entry carries a factory that turns this database into the object owning one area of the
     * schema. reset and the drop path of isValid loop over values() in declaration order, so
     * BOOKMARKS is handled first and PROJECTS last. Adding an entry here adds it to both loops. A
     * factory runs only when getStorage finds no cached instance for its type.
     */
    enum class StorageType(val creator: (StorageDatabase) -> SchemaMigration) {
        BOOKMARKS({ BookmarkMigration(it) }),
        CART({ CartTable(it) }),
        /**
         * CONFIGURATION, ENVIRONMENTS and PROJECTS also pass a DataLayer.DataLayerType value to
         * the object they build. The casts in the QueryRoot getters depend on the concrete class
         * each factory here returns, so changing a factory means checking its getter too.
         */
        CONFIGURATION({ FurnitureConfigurationDao(it, DataLayer.DataLayerType.CONFIGURATIONS) }),
        ENVIRONMENTS({ CaptureDataStore(it, DataLayer.DataLayerType.ENVIRONMENTS) }),
        TAGS({ LocalTagTable(it) }),
        /**
         * Written with its full package name because the imported ProjectDao is a different type.
         * The filter getter casts to that imported type, so the object built here has to be usable
         * as one.
         */
        PROJECTS({ com.talrerel.osmose.core.database.dao.ProjectDao(it, DataLayer.DataLayerType.PROJECTS) })
    }

    /**
     * Cache keyed by StorageType, filled only by getStorage. It starts empty, so nothing is built
     * until reset, isValid or a getter first asks for a type. Nothing in this class removes
     * entries, so each type's object lives as long as this StorageDatabase.
     */
    private val storages = HashMap<StorageType, SchemaMigration>()

    /**
     * Creates every storage's tables by asking each StorageType's object in turn, in enum
     * declaration order. Any object not yet cached is built on the way.
     */
    override fun reset() {
        for (type in StorageType.values()) {
            // Goes through getStorage rather than reading storages directly, so a type never
            // requested before is built here first.
            getStorage(type).createTables()
        }
    }

    /**
     * Upgrades the schema from oldVersion to newVersion and reports which path was taken. It
     * returns true only when the stored version is below 13 and every storage has dropped its
     * tables. It returns false after the step-by-step path, including when oldVersion is already
     * at or above newVersion and no step runs. The method opens no transaction of its own, and
     * each SQL statement is issued separately through database.execute.
     */
    override fun isValid(oldVersion: Int, newVersion: Int): Boolean {
        // Picks the path from oldVersion alone. newVersion is read only on the upgrade path.
        when {
            // Versions before 13 have no upgrade steps; each storage drops its own tables instead,
            // in enum order. Example: oldVersion 12 with newVersion 35 takes this branch and runs
            // none of the numbered steps below.
            oldVersion < 13 -> {
                for (type in StorageType.values()) {
                    getStorage(type).dropTables()
                }
                // Returns at once, so the stepwise loop is skipped entirely on this path.
                return true
            }
            else -> {
                // Visits every version after oldVersion up to and including newVersion, one at a
                // time in ascending order, so each step can assume the schema left by the step
                // before it. Example: oldVersion 30 with newVersion 33 runs steps 31, 32 and 33.
                // oldVersion 33 with newVersion 33 gives the empty range 34..33 and runs nothing.
                for (version in (oldVersion + 1)..newVersion) {
                    // Each branch moves the schema from version minus one to version. A number
                    // with no branch, such as 20, matches nothing, and the loop simply moves to
                    // the next number.
                    when (version) {
                        // Adds the mask table for room captures. ON DELETE CASCADE on capture_id
                        // removes a capture's masks together with the capture when foreign keys
                        // are enforced.
                        14 -> {
                            // capture_id is NOT NULL, so every mask row must name a capture.
                            database.execute("CREATE TABLE room_capture_mask (_id INTEGER PRIMARY KEY,capture_id INTEGER NOT NULL,mask_file TEXT NOT NULL,mask_vector TEXT NOT NULL, FOREIGN KEY (capture_id) REFERENCES room_capture (_id) ON DELETE CASCADE )")
                            // Indexes capture_id so finding or cascading the masks of one capture
                            // does not need a full table scan.
                            database.execute("CREATE INDEX room_capture_mask_capture_id_idx ON room_capture_mask(capture_id ASC)")
                        }
                        // Rebuilds room_capture to add the original_* pose columns. SQLite's ALTER
                        // TABLE cannot add a NOT NULL column without a default to an existing
                        // table. The table is therefore renamed aside, recreated, refilled and
                        // dropped.
                        15 -> {
                            // Renaming first keeps the current rows under TempRoomCapture while
                            // the new room_capture is created under the real name.
                            database.execute("ALTER TABLE room_capture RENAME TO TempRoomCapture")
                            // The renamed table keeps its index under the old name, and index
                            // names are unique across the whole schema. The index is dropped here
                            // so the same name can be created for the new table just below.
                            database.execute("DROP INDEX IF EXISTS room_capture_room_id_idx;")
                            // All original_* columns are NOT NULL, which is why the copy below
                            // must supply a value for each of them.
                            database.execute("CREATE TABLE room_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,room_id INTEGER NOT NULL,photo TEXT NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,fov REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (room_id) REFERENCES room (_id) ON DELETE CASCADE )")
                            database.execute("CREATE INDEX room_capture_room_id_idx ON room_capture(room_id ASC)")
                            // Seeds each original_* column from the matching current column.
                            // Example: a row with position_x 1.5 and up_y 1.0 gets
                            // original_position_x 1.5 and original_up_y 1.0, so current and
                            // original pose start out identical.
                            database.execute("INSERT INTO room_capture (_id,created_at,room_id,photo,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,fov,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z) SELECT _id,created_at,room_id,photo,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z FROM TempRoomCapture")
                            // The old copy is dropped last, once its rows are already in the new
                            // table.
                            database.execute("DROP TABLE TempRoomCapture")
                        }
                        // Rebuilds room and cart to add a nullable room_config column that
                        // references furniture_configuration. Because of ON DELETE SET NULL,
                        // removing that configuration leaves the room or cart row in place with
                        // room_config null.
                        16 -> {
                            database.execute("ALTER TABLE room RENAME TO TempRoom")
                            // The new room table defines only _id, updated_at and room_config.
                            database.execute("CREATE TABLE room (_id INTEGER PRIMARY KEY,updated_at DATETIME NOT NULL,room_config INTEGER, FOREIGN KEY (room_config) REFERENCES furniture_configuration (_id) ON DELETE SET NULL )")
                            // Works in the opposite direction from the foreign key: deleting a
                            // room deletes the furniture_configuration row its room_config pointed
                            // at. When room_config is null, the comparison in the WHERE clause
                            // matches no row and nothing is deleted.
                            database.execute("CREATE TRIGGER IF NOT EXISTS room_main_configuration_cleanup AFTER DELETE ON room BEGIN DELETE FROM furniture_configuration WHERE _id = old.room_config; END;")
                            // Only _id and updated_at are read from the old table. room_config
                            // starts null for every row, so no room has a configuration linked
                            // right after this step.
                            database.execute("INSERT INTO room(_id,updated_at,room_config) SELECT _id,updated_at,null FROM TempRoom")
                            database.execute("DROP TABLE TempRoom")
                            database.execute("ALTER TABLE cart RENAME TO TempCartItem")
                            // configuration_id cascades, so deleting a configuration removes the
                            // cart line. room_config uses SET NULL and only clears the link.
                            database.execute("CREATE TABLE cart (_id INTEGER PRIMARY KEY,configuration_id INTEGER,quantity INTEGER,room_config INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE, FOREIGN KEY (room_config) REFERENCES furniture_configuration (_id) ON DELETE SET NULL )")
                            // Mirrors the room trigger: deleting a cart row deletes the
                            // configuration stored in its room_config.
                            database.execute("CREATE TRIGGER IF NOT EXISTS cart_room_configuration_cleanup AFTER DELETE ON cart BEGIN DELETE FROM furniture_configuration WHERE _id = old.room_config; END;")
                            // Carries over id, configuration_id and quantity; room_config starts
                            // null for every cart row.
                            database.execute("INSERT INTO cart(_id,configuration_id,quantity,room_config) SELECT _id,configuration_id,quantity,null FROM TempCartItem")
                            database.execute("DROP TABLE TempCartItem")
                        }
                        // Rebuilds room_capture so that photo becomes nullable and a required
                        // original_photo is added. fov also moves ahead of the pose columns in the
                        // column list.
                        17 -> {
                            database.execute("ALTER TABLE room_capture RENAME TO TempRoomCapture")
                            database.execute("DROP INDEX IF EXISTS room_capture_room_id_idx")
                            // photo has no NOT NULL here, which lets the copy below leave it null.
                            database.execute("CREATE TABLE room_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,room_id INTEGER NOT NULL,photo TEXT,original_photo TEXT NOT NULL,fov REAL NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (room_id) REFERENCES room (_id) ON DELETE CASCADE )")
                            database.execute("CREATE INDEX room_capture_room_id_idx ON room_capture(room_id ASC)")
                            // Moves each existing photo value into original_photo and sets photo
                            // to null. Example: a row with photo 'a.jpg' ends with original_photo
                            // 'a.jpg' and photo null.
                            database.execute("INSERT INTO room_capture(_id,created_at,room_id,photo,original_photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z) SELECT _id,created_at,room_id,null,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z FROM TempRoomCapture")
                            database.execute("DROP TABLE TempRoomCapture")
                        }
                        // Turns the room-based tables into project-based ones, each with the same
                        // rename, create, copy and drop sequence. room becomes project,
                        // room_config_relationship becomes project_config_relationship,
                        // room_capture becomes user_capture and room_capture_mask becomes
                        // user_capture_mask. Row ids are kept, so old room ids become project ids
                        // and references between these tables still match.
                        18 -> {
                            database.execute("ALTER TABLE room RENAME TO TempRoom")
                            // The new project table has no room_config column, so values stored in
                            // room.room_config are not carried over.
                            database.execute("CREATE TABLE project (_id INTEGER PRIMARY KEY,updated_at DATETIME NOT NULL,environment_type TEXT )")
                            // Every migrated row gets environment_type 'user_capture'. This
                            // matches the user_capture table that the room captures are copied
                            // into further down.
                            database.execute("INSERT INTO project(_id,updated_at,environment_type) SELECT _id,updated_at,'user_capture' FROM TempRoom")
                            database.execute("DROP TABLE TempRoom")
                            database.execute("ALTER TABLE room_config_relationship RENAME TO TempRoomConfig")
                            // Both links cascade, so deleting a project or a configuration deletes
                            // the relationship row. The trigger added below also deletes the
                            // configuration whenever a relationship row is deleted.
                            database.execute("CREATE TABLE project_config_relationship (_id INTEGER PRIMARY KEY,project_id INTEGER NOT NULL,config_id INTEGER NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE, FOREIGN KEY (config_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )")
                            // room_id is copied unchanged into project_id, which stays correct
                            // because project kept each room's _id.
                            database.execute("INSERT INTO project_config_relationship(_id,project_id,config_id) SELECT _id,room_id,config_id FROM TempRoomConfig")
                            database.execute("DROP TABLE TempRoomConfig")
                            // Deleting a relationship row also deletes the furniture_configuration
                            // it named.
                            database.execute("CREATE TRIGGER IF NOT EXISTS room_configuration_cleanup AFTER DELETE ON project_config_relationship BEGIN DELETE FROM furniture_configuration WHERE _id  = old.config_id; END;")
                            database.execute("ALTER TABLE room_capture RENAME TO TempUserCapture")
                            // The room_capture index moved along with the rename. Dropping it
                            // frees that name, and the new table gets user_capture_project_id_idx
                            // instead.
                            database.execute("DROP INDEX IF EXISTS room_capture_room_id_idx")
                            // project_id takes the place of room_id and references project, which
                            // now holds the former room rows.
                            database.execute("CREATE TABLE user_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,photo TEXT,original_photo TEXT NOT NULL,fov REAL NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )")
                            database.execute("CREATE INDEX user_capture_project_id_idx ON user_capture(project_id ASC)")
                            // room_id is read into project_id; every other column keeps its name
                            // and value.
                            database.execute("INSERT INTO user_capture(_id,created_at,project_id,photo,original_photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z) SELECT _id,created_at,room_id,photo,original_photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z FROM TempUserCapture")
                            database.execute("DROP TABLE TempUserCapture")
                            // Drops the mask index before the mask table is renamed, so the
                            // renamed copy carries no index under the old name.
                            database.execute("DROP INDEX IF EXISTS room_capture_mask_capture_id_idx")
                            database.execute("ALTER TABLE room_capture_mask RENAME TO TempRoomMasks")
                            // capture_id now references user_capture instead of room_capture.
                            database.execute("CREATE TABLE user_capture_mask (_id INTEGER PRIMARY KEY,capture_id INTEGER NOT NULL,mask_file TEXT NOT NULL,mask_vector TEXT NOT NULL, FOREIGN KEY (capture_id) REFERENCES user_capture (_id) ON DELETE CASCADE )")
                            // capture_id values are copied unchanged, which stays correct because
                            // user_capture kept the room capture ids.
                            database.execute("INSERT INTO user_capture_mask(_id,capture_id,mask_file,mask_vector) SELECT _id,capture_id,mask_file,mask_vector FROM TempRoomMasks")
                            database.execute("DROP TABLE TempRoomMasks")
                            // The index is created only after the old mask table has been dropped.
                            database.execute("CREATE INDEX user_capture_mask_capture_id_idx ON user_capture_mask(capture_id ASC)")
                        }
                        // Adds a name column to project. It also creates two tables tied to a
                        // project, environment_room_3D and precomputed_capture, each indexed on
                        // project_id for per-project lookups.
                        19 -> {
                            database.execute("ALTER TABLE project RENAME TO TempProject")
                            // name is nullable, but the copy below gives every existing row a
                            // value.
                            database.execute("CREATE TABLE project (_id INTEGER PRIMARY KEY,name TEXT,updated_at DATETIME NOT NULL,environment_type TEXT )")
                            // Every project gets an empty string literal as its name.
                            // environment_type is set to 'user_capture' on every row rather than
                            // read from TempProject.
                            database.execute("INSERT INTO project(_id,name,updated_at,environment_type) SELECT _id,'',updated_at,'user_capture' FROM TempProject")
                            database.execute("DROP TABLE TempProject")
                            // Links a project to furniture configurations. Deleting either the
                            // project or the configuration removes the link row through the
                            // cascades.
                            database.execute("CREATE TABLE environment_room_3D (_id INTEGER PRIMARY KEY,project_id INTEGER NOT NULL,configuration_id INTEGER NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )")
                            database.execute("CREATE INDEX environment_room_3D_project_id_idx ON environment_room_3D(project_id ASC)")
                            // precomputed_capture_id has no foreign key, so the database does not
                            // check it against any table.
                            database.execute("CREATE TABLE precomputed_capture (_id INTEGER PRIMARY KEY,project_id INTEGER NOT NULL,precomputed_capture_id INTEGER NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )")
                            database.execute("CREATE INDEX precomputed_capture_project_id_idx ON precomputed_capture(project_id ASC)")
                        }
                        // Replaces cart instead of copying it: every cart row is deleted first, so
                        // items in the cart before this step are gone afterwards. The new cart
                        // links to a project and carries a similarity_hashcode. project gains
                        // project_photo and is_visible.
                        21 -> {
                            // wipe old cart
                            database.execute("DELETE FROM cart")
                            database.execute("DROP TABLE cart")
                            // linked_project cascades, so deleting a project removes its cart
                            // lines. configuration_id cascades as well.
                            database.execute("CREATE TABLE cart (_id INTEGER PRIMARY KEY,similarity_hashcode INTEGER,configuration_id INTEGER,quantity INTEGER,linked_project INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE, FOREIGN KEY (linked_project) REFERENCES project (_id) ON DELETE CASCADE )")
                            // Two single-column indexes follow, one on configuration_id and one on
                            // similarity_hashcode, so rows can be found by either column without a
                            // full scan.
                            database.execute("CREATE INDEX cart_configuration_id_idx ON cart(configuration_id ASC)")
                            database.execute("CREATE INDEX cart_similarity_hashcode_idx ON cart(similarity_hashcode ASC)")
                            database.execute("ALTER TABLE project RENAME TO TempProject")
                            // is_visible is declared BOOLEAN, and SQLite stores the 1 written
                            // below as an integer.
                            database.execute("CREATE TABLE project (_id INTEGER PRIMARY KEY,name TEXT,updated_at DATETIME NOT NULL,environment_type TEXT,project_photo TEXT,is_visible BOOLEAN )")
                            // Existing projects get project_photo null and is_visible 1, so every
                            // project that existed before this step stays visible.
                            database.execute("INSERT INTO project(_id,name,updated_at,environment_type,project_photo,is_visible) SELECT _id,name,updated_at,environment_type,null,1 FROM TempProject")
                            database.execute("DROP TABLE TempProject")
                            // Deleting an environment_room_3D row deletes its
                            // furniture_configuration, the same cleanup used for
                            // project_config_relationship.
                            database.execute("CREATE TRIGGER IF NOT EXISTS room_environment_cleanup AFTER DELETE ON environment_room_3D BEGIN DELETE FROM furniture_configuration WHERE _id = old.configuration_id; END;")
                        }
                        // Rebuilds furniture_configuration_accessory. The old
                        // accessory_relationship_id value is stored in accessory_id, and
                        // parent_id, location_id, location_internal_id and level are added. Old
                        // rows cannot supply the new columns, so every migrated row gets the same
                        // fixed values: parent_id -2, location_id -1, level -1 and one fixed
                        // location_internal_id text.
                        22 -> {
                            // Update accessory relationship = relationship id
                            database.execute("ALTER TABLE furniture_configuration_accessory RENAME TO Tempfurniture_configuration_accessory")
                            // add columns
                            database.execute("CREATE TABLE furniture_configuration_accessory (_id INTEGER PRIMARY KEY,configuration_id INTEGER,accessory_id INTEGER,parent_id INTEGER NOT NULL,location_id INTEGER,location_internal_id TEXT,level INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )")
                            // insert old stuff
                            database.execute("INSERT INTO furniture_configuration_accessory(_id,configuration_id,accessory_id,parent_id,location_id,location_internal_id,level) SELECT _id,configuration_id,accessory_relationship_id,-2,-1,\"old_system\",-1 FROM Tempfurniture_configuration_accessory")
                            // drop old schema
                            database.execute("DROP TABLE Tempfurniture_configuration_accessory")
                            // add indexes (BaseColumns._ID is already indexed
                            database.execute("CREATE INDEX furniture_configuration_accessory_configuration_id_idx ON furniture_configuration_accessory(configuration_id ASC)")
                        }
                        // Adds local tagging. local_tag holds tags by name and category, and
                        // local_tag_link attaches a tag to any row identified by taggable_type and
                        // taggable_id. A second trigger, on project, deletes that project's link
                        // rows. Each of those deletions then fires the tag cleanup trigger below
                        // as a nested trigger.
                        23 -> {
                            // local tag table
                            database.execute("CREATE TABLE local_tag (_id INTEGER PRIMARY KEY,name TEXT NOT NULL,category TEXT NOT NULL )")
                            database.execute(LocalTagIndexes.localTagOrder2)
                            // link table
                            database.execute("CREATE TABLE local_tag_link (_id INTEGER PRIMARY KEY,taggable_type TEXT NOT NULL,taggable_id INTEGER NOT NULL,tag_id INTEGER NOT NULL, FOREIGN KEY (tag_id) REFERENCES local_tag (_id) ON DELETE CASCADE )")
                            database.execute(LocalTagLinkIndexes.localTagLinkOrder3)
                            database.execute(LocalTagLinkIndexes.localTagLinkOrder4)

                            // Deleting a link also deletes its tag, but only when no other link
                            // still refers to that tag. Example: tag 7 has two links. Deleting one
                            // leaves the other, NOT EXISTS is false and the tag stays. Deleting
                            // the second link removes tag 7.
                            database.execute("CREATE TRIGGER IF NOT EXISTS localtag_link_delete_cleanup AFTER DELETE ON local_tag_link BEGIN DELETE FROM local_tag WHERE _id = old.tag_id AND NOT EXISTS ( SELECT _id FROM local_tag_link WHERE local_tag_link.tag_id = local_tag._id); END;")
                            // delete tags when deleting a project
                            database.execute("CREATE TRIGGER IF NOT EXISTS project_delete_cleanup AFTER DELETE ON project BEGIN DELETE FROM local_tag_link WHERE taggable_id = old._id AND taggable_type = \"project\"; END;")
                        }
                        // Makes three changes. It creates a TempProjectTagLinks table keyed by
                        // project_id and category, which this step never drops. It rebuilds
                        // furniture_configuration_accessory with a relationship_id column. It
                        // rebuilds furniture_configuration_shade with relationship_id and
                        // material_ids. Migrated rows of both rebuilt tables get relationship_id
                        // 0, and shades get one fixed material_ids text.
                        24 -> {
                            // adding project tag cache
                            database.execute("CREATE TABLE TempProjectTagLinks (_id INTEGER PRIMARY KEY,project_id INTEGER,category INTEGER )")
                            // indexes
                            database.execute(TempProjectTagIndexes.projectIdIndexAlt)

                            // alter furniture config accessories
                            database.execute("ALTER TABLE furniture_configuration_accessory RENAME TO furniture_configuration_accessory_temp")
                            // add columns
                            database.execute("CREATE TABLE furniture_configuration_accessory (_id INTEGER PRIMARY KEY,relationship_id INTEGER,configuration_id INTEGER,accessory_id INTEGER,parent_id INTEGER,location_id INTEGER,location_internal_id TEXT,level INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )")
                            // insert old stuff
                            database.execute("INSERT INTO furniture_configuration_accessory(_id,relationship_id,configuration_id,accessory_id,parent_id,location_id,location_internal_id,level) SELECT _id,0,configuration_id,accessory_id,parent_id,location_id,location_internal_id,level FROM furniture_configuration_accessory_temp")
                            // drop old schema
                            database.execute("DROP TABLE furniture_configuration_accessory_temp")
                            // add indexes (BaseColumns._ID is already indexed
                            database.execute(FurnitureConfigurationAccessoryIndexes.accessoryConfigIdOrder2)

                            // alter furniture config shades
                            database.execute("ALTER TABLE furniture_configuration_shade RENAME TO furniture_configuration_shade_temp")
                            // add columns
                            database.execute("CREATE TABLE furniture_configuration_shade (_id INTEGER PRIMARY KEY,relationship_id INTEGER,configuration_id INTEGER,shade_id INTEGER,zone_id INTEGER,material_ids TEXT,parent_id INTEGER,opaque INTEGER,rotated INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )")
                            // insert old stuff
                            database.execute("INSERT INTO furniture_configuration_shade(_id,relationship_id,configuration_id,shade_id,zone_id,material_ids,parent_id,opaque,rotated) SELECT _id,0,configuration_id,shade_id,zone_id,\"\",parent_id,opaque,rotated FROM furniture_configuration_shade_temp")
                            // drop old schema
                            database.execute("DROP TABLE furniture_configuration_shade_temp")
                            // add indexes (BaseColumns._ID is already indexed
                            database.execute(FurnitureConfigurationShadeIndexes.shadeConfigIdOrder2)
                        }
                        // Rebuilds furniture_configuration to add variant_id, which is null for
                        // every migrated row. The furniture_id index is created from
                        // FurnitureConfigurationIndexes only after the old copy is dropped, so any
                        // index that copy carried is already gone.
                        25 -> {
                            // alter furniture config
                            database.execute("ALTER TABLE furniture_configuration RENAME TO furniture_configuration_temp")
                            // add columns
                            database.execute("CREATE TABLE furniture_configuration (_id INTEGER PRIMARY KEY,furniture_id INTEGER,created_at DATETIME NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,rotation_x REAL NOT NULL,rotation_y REAL NOT NULL,rotation_z REAL NOT NULL,rotation_w REAL NOT NULL,theme_id INTEGER,variant_id INTEGER )")
                            // insert old stuff
                            database.execute("INSERT INTO furniture_configuration(_id,furniture_id,created_at,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w,theme_id,variant_id) SELECT _id,furniture_id,created_at,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w,theme_id,null FROM furniture_configuration_temp")
                            // drop old schema
                            database.execute("DROP TABLE furniture_configuration_temp")
                            // add indexes (BaseColumns._ID is already indexed
                            database.execute(FurnitureConfigurationIndexes.furnitureIdOrder2)
                        }
                        // Same rebuild pattern, adding param_count, param_depth, param_height and
                        // param_width, all null for existing configurations.
                        26 -> {
                            // alter furniture config
                            database.execute("ALTER TABLE furniture_configuration RENAME TO furniture_configuration_temp")
                            // add columns
                            database.execute("CREATE TABLE furniture_configuration (_id INTEGER PRIMARY KEY,furniture_id INTEGER,created_at DATETIME NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,rotation_x REAL NOT NULL,rotation_y REAL NOT NULL,rotation_z REAL NOT NULL,rotation_w REAL NOT NULL,theme_id INTEGER,variant_id INTEGER,param_count INTEGER,param_depth INTEGER,param_height INTEGER,param_width INTEGER )")
                            // insert old stuff
                            database.execute("INSERT INTO furniture_configuration(_id,furniture_id,created_at,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w,theme_id,variant_id,param_count,param_depth,param_height,param_width) SELECT _id,furniture_id,created_at,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w,theme_id,variant_id,null,null,null,null FROM furniture_configuration_temp")
                            // drop old schema
                            database.execute("DROP TABLE furniture_configuration_temp")
                            // add indexes (BaseColumns._ID is already indexed
                            database.execute(FurnitureConfigurationIndexes.furnitureIdOrder3)
                        }
                        // Adds location_internal_id_suffix to accessories, null for migrated rows.
                        // All other columns, including relationship_id, are copied as they are.
                        27 -> {
                            // The rename takes the table's indexes with it. They disappear with
                            // the temp copy below, before the index constant is run for the new
                            // table.
                            database.execute("ALTER TABLE furniture_configuration_accessory RENAME TO furniture_configuration_accessory_temp")
                            // add columns
                            database.execute("CREATE TABLE furniture_configuration_accessory (_id INTEGER PRIMARY KEY,relationship_id INTEGER,configuration_id INTEGER,accessory_id INTEGER,parent_id INTEGER,location_id INTEGER,location_internal_id TEXT,location_internal_id_suffix TEXT,level INTEGER, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )")
                            // insert old stuff
                            database.execute("INSERT INTO furniture_configuration_accessory(_id,relationship_id,configuration_id,accessory_id,parent_id,location_id,location_internal_id,location_internal_id_suffix,level) SELECT _id,relationship_id,configuration_id,accessory_id,parent_id,location_id,location_internal_id,null,level FROM furniture_configuration_accessory_temp")
                            // drop old schema
                            database.execute("DROP TABLE furniture_configuration_accessory_temp")
                            // add indexes (BaseColumns._ID is already indexed
                            database.execute(FurnitureConfigurationAccessoryIndexes.accessoryConfigIdOrder3)
                        }
                        // Adds assembly_theme_id between theme_id and variant_id, null for
                        // migrated rows. Both the INSERT and the SELECT list columns by name, so
                        // the new position does not shift any values.
                        28 -> {
                            database.execute("ALTER TABLE furniture_configuration RENAME TO furniture_configuration_temp")
                            // add columns
                            database.execute("CREATE TABLE furniture_configuration (_id INTEGER PRIMARY KEY,furniture_id INTEGER,created_at DATETIME NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,rotation_x REAL NOT NULL,rotation_y REAL NOT NULL,rotation_z REAL NOT NULL,rotation_w REAL NOT NULL,theme_id INTEGER,assembly_theme_id INTEGER,variant_id INTEGER,param_count INTEGER,param_depth INTEGER,param_height INTEGER,param_width INTEGER )")
                            // insert old stuff
                            database.execute("INSERT INTO furniture_configuration(_id,furniture_id,created_at,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w,theme_id,assembly_theme_id,variant_id,param_count,param_depth,param_height,param_width) SELECT _id,furniture_id,created_at,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w,theme_id,null,variant_id,param_count,param_depth,param_height,param_width FROM furniture_configuration_temp")
                            // drop old schema
                            database.execute("DROP TABLE furniture_configuration_temp")
                            // add indexes (BaseColumns._ID is already indexed
                            database.execute(FurnitureConfigurationIndexes.furnitureIdOrder4)
                        }
                        // Adds the whitepage tables. whitepage_capture has the same photo and pose
                        // columns as user_capture at this version, and whitepage_capture_mask has
                        // the mask columns. Step 30 rebuilds both.
                        29 -> {
                            // whitepage capture
                            database.execute("CREATE TABLE whitepage_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,photo TEXT,original_photo TEXT NOT NULL,fov REAL NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )")
                            database.execute(WhitepageCaptureIndexes.whitepageCaptureOrder2)
                            // whitepage mask
                            database.execute("CREATE TABLE whitepage_capture_mask (_id INTEGER PRIMARY KEY,capture_id INTEGER NOT NULL,mask_file TEXT NOT NULL,mask_vector TEXT NOT NULL, FOREIGN KEY (capture_id) REFERENCES user_capture (_id) ON DELETE CASCADE )")
                            database.execute(WhitepageCaptureMaskIndexes.whitepageMaskOrder2)
                        }
                        // Adds optional focal_length and sensor_size to both capture tables and a
                        // required detected_page to whitepage_capture. It then rebuilds
                        // whitepage_capture_mask. Migrated rows get null for the optional values.
                        30 -> {
                            // user/whitepage capture tables: added fov optional details
                            database.execute("ALTER TABLE user_capture RENAME TO TempUserCapture")
                            // Dropping the old index name before the new table exists lets
                            // userCaptureOrder2 create the new table's index even if it reuses
                            // that name.
                            database.execute("DROP INDEX IF EXISTS user_capture_project_id_idx")
                            // original_photo now comes before photo, and the two new columns are
                            // nullable REAL, so rows that predate them need no value.
                            database.execute("CREATE TABLE user_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,focal_length REAL,sensor_size REAL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )")
                            // The index is created before the copy, so the insert below maintains
                            // it row by row.
                            database.execute(UserCaptureIndexes.userCaptureOrder2)
                            // The copy maps columns by name, so moving original_photo ahead of
                            // photo does not swap their values.
                            database.execute("INSERT INTO user_capture(_id,created_at,project_id,original_photo,photo,fov,focal_length,sensor_size,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z) SELECT _id,created_at,project_id,original_photo,photo,fov,null,null,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z FROM TempUserCapture")
                            database.execute("DROP TABLE TempUserCapture")

                            database.execute("ALTER TABLE whitepage_capture RENAME TO TempWhitePageCapture")
                            database.execute("DROP INDEX IF EXISTS whitepage_capture_project_id_idx")
                            // detected_page is added at the end of the column list and is NOT
                            // NULL.
                            database.execute("CREATE TABLE whitepage_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,focal_length REAL,sensor_size REAL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL,detected_page TEXT NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )")
                            database.execute(WhitepageCaptureIndexes.whitepageCaptureOrder3)
                            // detected_page has NOT NULL and no default, so every migrated row is
                            // given the same fixed literal to satisfy it.
                            database.execute("INSERT INTO whitepage_capture(_id,created_at,project_id,original_photo,photo,fov,focal_length,sensor_size,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,detected_page) SELECT _id,created_at,project_id,original_photo,photo,fov,null,null,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,\"\" FROM TempWhitePageCapture")
                            database.execute("DROP TABLE TempWhitePageCapture")

                            // copy whitepage masks from temp
                            database.execute("ALTER TABLE whitepage_capture_mask RENAME TO TempWhitePageCaptureMask")
                            // Frees the mask index name that moved with the rename, so the new
                            // mask table can get its own index.
                            database.execute("DROP INDEX IF EXISTS whitepage_capture_mask_capture_id_idx")
                            // capture_id here references whitepage_capture, so deleting a
                            // whitepage capture cascades to its masks.
                            database.execute("CREATE TABLE whitepage_capture_mask (_id INTEGER PRIMARY KEY,capture_id INTEGER NOT NULL,mask_file TEXT NOT NULL,mask_vector TEXT NOT NULL, FOREIGN KEY (capture_id) REFERENCES whitepage_capture (_id) ON DELETE CASCADE )")
                            database.execute(WhitepageCaptureMaskIndexes.whitepageMaskOrder3)
                            // Mask ids and capture ids are copied unchanged, so each mask stays
                            // attached to the same capture id.
                            database.execute("INSERT INTO whitepage_capture_mask(_id,capture_id,mask_file,mask_vector) SELECT _id,capture_id,mask_file,mask_vector FROM TempWhitePageCaptureMask")
                            database.execute("DROP TABLE TempWhitePageCaptureMask")
                        }
                        // Splits focal_length and sensor_size into x and y columns in both capture
                        // tables. It also adds gravity and gyroscope columns to whitepage_capture.
                        31 -> {
                            database.execute("ALTER TABLE user_capture RENAME TO TempUserCapture")
                            database.execute("DROP INDEX IF EXISTS user_capture_project_id_idx")
                            // The single focal_length and sensor_size columns are replaced by x
                            // and y pairs.
                            database.execute("CREATE TABLE user_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,focal_length_x REAL,focal_length_y REAL,sensor_size_x REAL,sensor_size_y REAL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )")
                            database.execute(UserCaptureIndexes.userCaptureOrder3)
                            // Each old single value fills both axes. Example: focal_length 4.2 and
                            // sensor_size 6.0 become focal_length_x 4.2, focal_length_y 4.2,
                            // sensor_size_x 6.0 and sensor_size_y 6.0. A null focal_length gives
                            // null on both axes.
                            database.execute("INSERT INTO user_capture(_id,created_at,project_id,original_photo,photo,fov,focal_length_x,focal_length_y,sensor_size_x,sensor_size_y,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z) SELECT _id,created_at,project_id,original_photo,photo,fov,focal_length,focal_length,sensor_size,sensor_size,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z FROM TempUserCapture")
                            database.execute("DROP TABLE TempUserCapture")

                            database.execute("ALTER TABLE whitepage_capture RENAME TO TempWhitePageCapture")
                            database.execute("DROP INDEX IF EXISTS whitepage_capture_project_id_idx")
                            // gravity_x to gravity_z and gyroscope_x to gyroscope_z are nullable,
                            // and detected_page stays required.
                            database.execute("CREATE TABLE whitepage_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,focal_length_x REAL,focal_length_y REAL,sensor_size_x REAL,sensor_size_y REAL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL,detected_page TEXT NOT NULL,gravity_x REAL,gravity_y REAL,gravity_z REAL,gyroscope_x REAL,gyroscope_y REAL,gyroscope_z REAL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )")
                            database.execute(WhitepageCaptureIndexes.whitepageCaptureOrder4)
                            // Applies the same split to whitepage captures. gravity_* and
                            // gyroscope_* start null, and detected_page is copied.
                            database.execute("INSERT INTO whitepage_capture(_id,created_at,project_id,original_photo,photo,fov,focal_length_x,focal_length_y,sensor_size_x,sensor_size_y,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,detected_page,gravity_x,gravity_y,gravity_z,gyroscope_x,gyroscope_y,gyroscope_z) SELECT _id,created_at,project_id,original_photo,photo,fov,focal_length,focal_length,sensor_size,sensor_size,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,detected_page,null,null,null,null,null,null FROM TempWhitePageCapture")
                            database.execute("DROP TABLE TempWhitePageCapture")
                        }
                        // Removes the focal length and sensor size columns from user_capture,
                        // which discards those values for user captures. It adds required
                        // cam_max_resolution_x and cam_max_resolution_y to whitepage_capture.
                        32 -> {
                            database.execute("ALTER TABLE user_capture RENAME TO TempUserCapture")
                            database.execute("DROP INDEX IF EXISTS user_capture_project_id_idx")
                            database.execute("CREATE TABLE user_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )")
                            database.execute(UserCaptureIndexes.userCaptureOrder4)
                            // The SELECT names only the columns the new table keeps, and that is
                            // how the focal and sensor values are left behind.
                            database.execute("INSERT INTO user_capture(_id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z) SELECT _id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z FROM TempUserCapture")
                            database.execute("DROP TABLE TempUserCapture")

                            database.execute("ALTER TABLE whitepage_capture RENAME TO TempWhitePageCapture")
                            database.execute("DROP INDEX IF EXISTS whitepage_capture_project_id_idx")
                            // The required cam_max_resolution columns come right after
                            // detected_page. The focal, sensor, gravity and gyroscope columns
                            // follow them.
                            database.execute("CREATE TABLE whitepage_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL,detected_page TEXT NOT NULL,cam_max_resolution_x INTEGER NOT NULL,cam_max_resolution_y INTEGER NOT NULL,focal_length_x REAL,focal_length_y REAL,sensor_size_x REAL,sensor_size_y REAL,gravity_x REAL,gravity_y REAL,gravity_z REAL,gyroscope_x REAL,gyroscope_y REAL,gyroscope_z REAL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )")
                            database.execute(WhitepageCaptureIndexes.whitepageCaptureOrder5)
                            // cam_max_resolution_x and cam_max_resolution_y are NOT NULL, so
                            // migrated whitepage rows get 0 for both. The focal, sensor, gravity
                            // and gyroscope values are copied.
                            database.execute("INSERT INTO whitepage_capture(_id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,detected_page,cam_max_resolution_x,cam_max_resolution_y,focal_length_x,focal_length_y,sensor_size_x,sensor_size_y,gravity_x,gravity_y,gravity_z,gyroscope_x,gyroscope_y,gyroscope_z) SELECT _id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,detected_page,0,0,focal_length_x,focal_length_y,sensor_size_x,sensor_size_y,gravity_x,gravity_y,gravity_z,gyroscope_x,gyroscope_y,gyroscope_z FROM TempWhitePageCapture")
                            database.execute("DROP TABLE TempWhitePageCapture")
                        }
                        // Adds a required position and rotation to each accessory row. Migrated
                        // rows get position (0, 0, 0) and a rotation with x, y, z at 0 and w at 1.
                        // Read as an (x, y, z, w) quaternion, that is the identity rotation.
                        33 -> {
                            database.execute("ALTER TABLE furniture_configuration_accessory RENAME TO furniture_configuration_accessory_temp")
                            // add columns
                            database.execute("CREATE TABLE furniture_configuration_accessory (_id INTEGER PRIMARY KEY,relationship_id INTEGER,configuration_id INTEGER,accessory_id INTEGER,parent_id INTEGER,location_id INTEGER,location_internal_id TEXT,location_internal_id_suffix TEXT,level INTEGER,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,rotation_x REAL NOT NULL,rotation_y REAL NOT NULL,rotation_z REAL NOT NULL,rotation_w REAL NOT NULL, FOREIGN KEY (configuration_id) REFERENCES furniture_configuration (_id) ON DELETE CASCADE )")
                            // insert old stuff
                            database.execute("INSERT INTO furniture_configuration_accessory(_id,relationship_id,configuration_id,accessory_id,parent_id,location_id,location_internal_id,location_internal_id_suffix,level,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w) SELECT _id,relationship_id,configuration_id,accessory_id,parent_id,location_id,location_internal_id,location_internal_id_suffix,level,0,0,0,0,0,0,1 FROM furniture_configuration_accessory_temp")
                            // drop old schema
                            database.execute("DROP TABLE furniture_configuration_accessory_temp")
                            // add indexes (BaseColumns._ID is already indexed
                            database.execute(FurnitureConfigurationAccessoryIndexes.accessoryConfigIdOrder4)
                        }
                        // Adds a nullable lines text column to both capture tables; migrated rows
                        // get null.
                        34 -> {
                            database.execute("ALTER TABLE user_capture RENAME TO TempUserCapture")
                            database.execute("DROP INDEX IF EXISTS user_capture_project_id_idx")
                            database.execute("CREATE TABLE user_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL,lines TEXT, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )")
                            database.execute(UserCaptureIndexes.userCaptureOrder5)
                            database.execute("INSERT INTO user_capture(_id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,lines) SELECT _id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,null FROM TempUserCapture")
                            database.execute("DROP TABLE TempUserCapture")

                            // In whitepage_capture the new lines column is placed before
                            // detected_page, and the named column lists below keep the copy
                            // aligned.
                            database.execute("ALTER TABLE whitepage_capture RENAME TO TempWhitePageCapture")
                            database.execute("DROP INDEX IF EXISTS whitepage_capture_project_id_idx")
                            database.execute("CREATE TABLE whitepage_capture (_id INTEGER PRIMARY KEY,created_at DATETIME NOT NULL,project_id INTEGER NOT NULL,original_photo TEXT NOT NULL,photo TEXT,fov REAL NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,direction_x REAL NOT NULL,direction_y REAL NOT NULL,direction_z REAL NOT NULL,up_x REAL NOT NULL,up_y REAL NOT NULL,up_z REAL NOT NULL,original_position_x REAL NOT NULL,original_position_y REAL NOT NULL,original_position_z REAL NOT NULL,original_direction_x REAL NOT NULL,original_direction_y REAL NOT NULL,original_direction_z REAL NOT NULL,original_up_x REAL NOT NULL,original_up_y REAL NOT NULL,original_up_z REAL NOT NULL,lines TEXT,detected_page TEXT NOT NULL,cam_max_resolution_x INTEGER NOT NULL,cam_max_resolution_y INTEGER NOT NULL,focal_length_x REAL,focal_length_y REAL,sensor_size_x REAL,sensor_size_y REAL,gravity_x REAL,gravity_y REAL,gravity_z REAL,gyroscope_x REAL,gyroscope_y REAL,gyroscope_z REAL, FOREIGN KEY (project_id) REFERENCES project (_id) ON DELETE CASCADE )")
                            database.execute(WhitepageCaptureIndexes.whitepageCaptureOrder6)
                            database.execute("INSERT INTO whitepage_capture(_id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,lines,detected_page,cam_max_resolution_x,cam_max_resolution_y,focal_length_x,focal_length_y,sensor_size_x,sensor_size_y,gravity_x,gravity_y,gravity_z,gyroscope_x,gyroscope_y,gyroscope_z) SELECT _id,created_at,project_id,original_photo,photo,fov,position_x,position_y,position_z,direction_x,direction_y,direction_z,up_x,up_y,up_z,original_position_x,original_position_y,original_position_z,original_direction_x,original_direction_y,original_direction_z,original_up_x,original_up_y,original_up_z,null,detected_page,cam_max_resolution_x,cam_max_resolution_y,focal_length_x,focal_length_y,sensor_size_x,sensor_size_y,gravity_x,gravity_y,gravity_z,gyroscope_x,gyroscope_y,gyroscope_z FROM TempWhitePageCapture")
                            database.execute("DROP TABLE TempWhitePageCapture")
                        }
                        // Adds param_type and param_door_width to furniture_configuration, both
                        // null on copy. It then gives a param_type to every row that already had a
                        // width. Example: a row with param_width 120 gets param_type
                        // 'optimum_classic', while a row whose param_width is null keeps
                        // param_type null.
                        35 -> {
                            database.execute("ALTER TABLE furniture_configuration RENAME TO furniture_configuration_temp")
                            // param_type sits before param_count, and param_door_width sits
                            // between param_count and param_depth.
                            database.execute("CREATE TABLE furniture_configuration (_id INTEGER PRIMARY KEY,furniture_id INTEGER,created_at DATETIME NOT NULL,position_x REAL NOT NULL,position_y REAL NOT NULL,position_z REAL NOT NULL,rotation_x REAL NOT NULL,rotation_y REAL NOT NULL,rotation_z REAL NOT NULL,rotation_w REAL NOT NULL,theme_id INTEGER,assembly_theme_id INTEGER,variant_id INTEGER,param_type TEXT,param_count INTEGER,param_door_width INTEGER,param_depth INTEGER,param_height INTEGER,param_width INTEGER )")
                            database.execute("INSERT INTO furniture_configuration(_id,furniture_id,created_at,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w,theme_id,assembly_theme_id,variant_id,param_type,param_count,param_door_width,param_depth,param_height,param_width) SELECT _id,furniture_id,created_at,position_x,position_y,position_z,rotation_x,rotation_y,rotation_z,rotation_w,theme_id,assembly_theme_id,variant_id,null,param_count,null,param_depth,param_height,param_width FROM furniture_configuration_temp")
                            // force type to optimum
                            database.execute("UPDATE furniture_configuration SET param_type = 'optimum_classic' WHERE furniture_configuration.param_width IS NOT NULL")
                            // drop old schema
                            database.execute("DROP TABLE furniture_configuration_temp")
                        }
                    }
                }
            }
        }
        // Reached after the stepwise path, whether or not any step ran.
        return false
    }

    /**
     * Returns the cached object for storageType. On the first request it builds the object through
     * the enum's factory and stores it. Later calls return the same object, so reset, isValid and
     * the QueryRoot getters all share one instance per type.
     */
    fun getStorage(storageType: StorageType): SchemaMigration {
        var instance = storages[storageType]
        if (instance == null) {
            // The factory receives this StorageDatabase as its argument.
            instance = storageType.creator(this)
            storages[storageType] = instance
        }
        return instance
    }

    // region QueryRoot

    override fun subscribe(action: () -> Unit) {
        // Runs action inside one transaction. If action throws, setTransactionSuccessful is
        // skipped, the finally block still ends the transaction without the success mark, and the
        // exception reaches the caller.
        try {
            database.beginTransaction()
            action()
            // Marked successful only after action returns normally. Nothing but the end call
            // follows inside the transaction.
            database.setTransactionSuccessful()
        } finally {
            // Runs on both the normal and the exception path, so the transaction is always ended.
            // Whether its work is kept depends on the success mark set above.
            database.endTransaction()
        }
    }

    /**
     * The cast holds because the CONFIGURATION factory builds a FurnitureConfigurationDao.
     */
    override val configuration: ConfigurationDao
        get() = getStorage(StorageType.CONFIGURATION) as FurnitureConfigurationDao

    /**
     * The cast holds because the ENVIRONMENTS factory builds a CaptureDataStore.
     */
    override val search: CaptureDao
        get() = getStorage(StorageType.ENVIRONMENTS) as CaptureDataStore

    /**
     * The cast holds because the TAGS factory builds a LocalTagTable.
     */
    override val shadeLookup: TagDao
        get() = getStorage(StorageType.TAGS) as LocalTagTable

    /**
     * The cast holds because the PROJECTS factory builds a project DAO.
     */
    override val filter: ProjectDao
        get() = getStorage(StorageType.PROJECTS) as ProjectDao

    // endregion

    // region |  Static  |

    companion object {
        // endregion
    }
}
