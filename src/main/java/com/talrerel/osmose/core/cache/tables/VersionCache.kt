/*
 * Caches the single server version record in a local "version" table of URLs and display flags,
 * and answers visibility queries from it and from the info provider. Each ValueMap arriving in
 * executeCall is checked against a maximum version number, merged column by column with the
 * version already stored, and then either written straight over the existing row or handed back as
 * a TableInsert for a first write. resolveString and resolveBoolean do the per-column merge,
 * taking the received map, the stored Version and a getter for the matching Version property. The
 * column order in createTable and the list of column types in fetchVisible are matched to each
 * other by position.
 */
package com.talrerel.osmose.core.cache.tables

import io.reactivex.Flowable
import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.database2.DataProviderHolder
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.VisibilityQueries
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.application.Strings
import com.talrerel.osmose.core.model.exceptions.BadVersionException
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.server.Version
import com.talrerel.osmose.core.util.Pair

/**
 * Builds on AbstractTable for the table lifecycle and implements VisibilityQueries; the
 * constructor is internal, so instances are created from within the module.
 */
class VersionCache internal constructor(
    cacheManager: DatabaseCache,
    type: DataLayer.DataLayerType?
) : AbstractTable(cacheManager, type), VisibilityQueries {
    override val directory: String
        get() = "version"

    /**
     * Answered by the info provider, not by the cached projects column.
     */
    override fun isProjectsHidden(): Boolean =
        DataProviderHolder.infoProviderAccess.hideProjects()

    override fun createTable() {
        // The _id column is the only key, and executeCall always writes _id 1, so this class uses
        // the table as a one-row store. The positional column types in fetchVisible depend on this
        // column order.
        cacheManager.database.execute("CREATE TABLE version (_id INTEGER PRIMARY KEY,displayed_marker_url VARCHAR,marker_url VARCHAR,video_url VARCHAR,display_advanced_settings BOOLEAN,display_cart BOOLEAN,display_main_categories BOOLEAN,display_poic BOOLEAN,display_poii BOOLEAN,display_primary_button BOOLEAN,projects BOOLEAN,display_secondary_button BOOLEAN,display_shade_product_range BOOLEAN,display_web_link_in_3d BOOLEAN,display_wip BOOLEAN,ar_on_room BOOLEAN,enable_i3db_version BOOLEAN,interactive_menu BOOLEAN,multimeuble BOOLEAN,multimeuble_without_room BOOLEAN,enable_poi_hiding BOOLEAN,pro_app BOOLEAN,allow_user_captures BOOLEAN )")
    }

    protected override fun recreateTable(drop: Boolean) {
        TableUtils.dropTable(cacheManager.database, "version", drop)
    }

    /**
     * Each emitted ValueMap maps to exactly one TableInsert. The map runs lazily per item, so the
     * database update below happens when the Flowable is consumed, not when executeCall returns.
     */
    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map { version ->
            val owners = TypedContentValues()
            val values: MutableList<TypedContentValues> = ArrayList<TypedContentValues>()
            owners.putLong("_id", 1L)
            // If the response has no version value, the non-null assertion throws and the Flowable
            // errors out before anything is written.
            val currentVersion: Long = version.getLong("version")!!
            // Versions above 6 are refused with a localized message: 6 passes, while 7 throws
            // BadVersionException before any row is inserted or updated.
            if (currentVersion > 6L) throw BadVersionException(
                Model.instance().text(
                    Strings.BAD_VERSION
                )
            )
            // Read once per response and shared by every resolve call below. Whether it is present
            // also decides between update and insert at the end.
            val previousVersion: Optional<Version> = DataLayer.version().fetchVersion()
            owners.putString(
                "displayed_marker_url", resolveString(
                    version, previousVersion,
                    "displayed_marker_url"
                ) { it.displayedMarkerUrl }
            )
            owners.putString(
                "marker_url", resolveString(
                    version, previousVersion,
                    "marker_url"
                ) { it.markerUrl }
            )
            owners.putString(
                "video_url", resolveString(
                    version, previousVersion,
                    "video_url"
                ) { it.videoUrl }
            )
            // Each flag carries its own default, which is passed on to getBoolean for the received
            // map. The defaults differ per column: for example, display_cart uses true and
            // display_advanced_settings uses false.
            owners.putBoolean(
                "display_advanced_settings", resolveBoolean(
                    version, previousVersion,
                    "display_advanced_settings", false
                ) { it.displayAdvancedSettings }
            )
            owners.putBoolean(
                "display_cart", resolveBoolean(
                    version, previousVersion,
                    "display_cart", true
                ) { it.displayCart }
            )
            owners.putBoolean(
                "display_main_categories", resolveBoolean(
                    version, previousVersion,
                    "display_main_categories", false
                ) { it.displayMainCategories }
            )
            owners.putBoolean(
                "display_poic", resolveBoolean(
                    version, previousVersion,
                    "display_poic", true
                ) { it.displayPoic }
            )
            owners.putBoolean(
                "display_poii", resolveBoolean(
                    version, previousVersion,
                    "display_poii", true
                ) { it.displayPoii }
            )
            owners.putBoolean(
                "display_primary_button", resolveBoolean(
                    version, previousVersion,
                    "display_primary_button", true
                ) { it.displayPrimaryButton }
            )
            // The column is named projects, but the stored Version property read back for it is
            // displayProjects.
            owners.putBoolean(
                "projects", resolveBoolean(
                    version, previousVersion,
                    "projects", false
                ) { it.displayProjects }
            )
            owners.putBoolean(
                "display_secondary_button", resolveBoolean(
                    version, previousVersion,
                    "display_secondary_button", true
                ) { it.displaySecondaryButton }
            )
            owners.putBoolean(
                "display_shade_product_range", resolveBoolean(
                    version, previousVersion,
                    "display_shade_product_range",
                    false
                ) { it.displayShadeProductRange }
            )
            owners.putBoolean(
                "display_web_link_in_3d", resolveBoolean(
                    version, previousVersion,
                    "display_web_link_in_3d", false
                ) { it.displayWebLinkIn3d }
            )
            owners.putBoolean(
                "display_wip", resolveBoolean(
                    version, previousVersion,
                    "display_wip",
                    false
                ) { it.displayWip }
            )
            // ar_on_room is resolved against enableArOnRooms. Column and property names also
            // differ for several of the flags that follow.
            owners.putBoolean(
                "ar_on_room", resolveBoolean(
                    version, previousVersion,
                    "ar_on_room", true
                ) { it.enableArOnRooms }
            )
            owners.putBoolean(
                "enable_i3db_version", resolveBoolean(
                    version, previousVersion,
                    "enable_i3db_version", false
                ) { it.enableI3dbVersion }
            )
            owners.putBoolean(
                "interactive_menu", resolveBoolean(
                    version, previousVersion,
                    "interactive_menu", true
                ) { it.enableInteractiveMenu }
            )
            owners.putBoolean(
                "multimeuble", resolveBoolean(
                    version, previousVersion,
                    "multimeuble", false
                ) { it.enableMultimeuble }
            )
            owners.putBoolean(
                "multimeuble_without_room", resolveBoolean(
                    version, previousVersion,
                    "multimeuble_without_room", true
                ) { it.enableMultimeubleWithoutRoom }
            )
            owners.putBoolean(
                "enable_poi_hiding", resolveBoolean(
                    version, previousVersion,
                    "enable_poi_hiding", false
                ) { it.enablePoiHiding }
            )
            owners.putBoolean(
                "pro_app", resolveBoolean(
                    version, previousVersion,
                    "pro_app", false
                ) { it.enableProApp }
            )
            owners.putBoolean(
                "allow_user_captures", resolveBoolean(
                    version, previousVersion,
                    "allow_user_captures", false
                ) { it.enableUserCaptures }
            )
            // The merged values form the only row in this insert.
            values.add(owners)
            val returnValue: TableInsert = TableInsert("version", values)
            if (previousVersion.isPresent) {
                // An existing row is replaced directly, nothing is left to insert
                cacheManager.database.update(
                    listOf<TableInsert>(returnValue),
                    QueryBuilder.SqlUtils.equalsLong("version", "_id", 1L)
                )
                // Returning an empty TableInsert keeps the stream at one item per response, while
                // preventing a second write of the row that was just updated.
                return@map TableInsert("version", emptyList())
            }
            // With no stored version, the full row goes back to the caller for insertion.
            returnValue
        }
    }

    override val headers: List<Pair<String, String>>
        get() {
        // No extra headers are supplied for this table; a new empty list is returned on each
        // access.
        val headers: List<Pair<String, String>> = Lists.newArrayList()
        return headers
    }

    override fun fetchVisible(): DataRow {
        // 0x1e is passed to create as given. The query selects the version columns with no filter,
        // so it reads whatever executeCall stored.
        val queryBuilder = QueryBuilder.SqlUtils.create(0x1e).selectColumns("version", false)
            .from("version")
        // Column types are matched to the selected columns by position, so a column added in
        // createTable needs its type inserted here at the same place.
        return cacheManager.database.query(
            queryBuilder.toString(), ColumnType.LONG, ColumnType.STRING,
            ColumnType.STRING, ColumnType.STRING, ColumnType.BOOLEAN,
            ColumnType.BOOLEAN, ColumnType.BOOLEAN, ColumnType.BOOLEAN, ColumnType.BOOLEAN,
            ColumnType.BOOLEAN, ColumnType.BOOLEAN, ColumnType.BOOLEAN, ColumnType.BOOLEAN,
            ColumnType.BOOLEAN, ColumnType.BOOLEAN, ColumnType.BOOLEAN, ColumnType.BOOLEAN,
            ColumnType.BOOLEAN, ColumnType.BOOLEAN, ColumnType.BOOLEAN,
            ColumnType.BOOLEAN, ColumnType.BOOLEAN, ColumnType.BOOLEAN
        )
    }

    /**
     * Cart visibility comes from the info provider's store mode, not from the cached display_cart
     * column.
     */
    override fun isCartHidden(): Boolean =
        DataProviderHolder.infoProviderAccess.isStoreMode()

    // Keeps the received value even when the known version holds a different one
    private fun resolveString(
        existingData: ValueMap, edited: Optional<Version>,
        key: String, transform: (Version) -> String
    ): String? {
        var result: String? = null
        // The getter runs only when a stored version exists; otherwise result stays null.
        if (edited.isPresent) {
            result = transform(edited.get())
        }
        val row = existingData.getString(key)
        // A stored value that differs from the received one is replaced by the received string,
        // as is a matching or missing stored value. Example:
        // stored "a", received "b" gives "b"; stored "a", received "a" gives "a".
        if (result != null && result != row) {
            return row
        }
        return row
    }

    // A flag already set in the known version stays set
    private fun resolveBoolean(
        existingData: ValueMap, edited: Optional<Version>,
        key: String, defaultValue: Boolean, transform: (Version) -> Boolean
    ): Boolean {
        // Here null means that no stored version exists, which is distinct from a stored false.
        var result: Boolean? = null
        if (edited.isPresent) {
            result = transform(edited.get())
        }
        val row: Boolean = existingData.getBoolean(key, defaultValue)
        // Without a stored version, the received value stands alone; with one, the two are ORed.
        // Example: stored true and received false give true, stored false and received true give
        // true, and stored false and received false give false.
        return if (result == null) {
            row
        } else row || result
    }
}
