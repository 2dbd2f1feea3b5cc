package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.application.Strings
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.server.PointOfInformation
import com.talrerel.osmose.core.util.Pair2
import io.b.f_2
import io.b.h_2

/**
 * Keeps points of information and their links to internal point names in two tables, filled from
 * one server item and dropped together.
 */
class PointsOfInformationTable(cacheManager: DatabaseCache) :
    BaseTable(cacheManager, dataLayerType = null) {
    override fun createTables() {
        this.cacheManager.database()
            .execSQL("CREATE TABLE points_of_information (_id INTEGER PRIMARY KEY,name VARCHAR,description VARCHAR,catalog_id INTEGER )")
        this.cacheManager.database()
            .execSQL("CREATE INDEX points_of_information_catalog_id_idx ON points_of_information(catalog_id ASC)")
        this.cacheManager.database()
            .execSQL("CREATE TABLE point_of_information_links (_id INTEGER PRIMARY KEY,poi_id INTEGER,internal_poi VARCHAR )")
        this.cacheManager.database()
            .execSQL("CREATE INDEX point_of_information_links_poi_id_idx ON point_of_information_links(poi_id ASC)")
        this.cacheManager.database()
            .execSQL("CREATE INDEX point_of_information_links_internal_poi_idx ON point_of_information_links(internal_poi ASC)")
    }

    override fun executeCall(call: ApiCall, content: f_2<ValueMap>): f_2<TableInsert> {
        // The item is mapped with b rather than c because each item yields a stream of two
        // inserts, one for the main row and one for its links.
        return content.b(PointsOfInformationRowMapper)
    }

    override fun recreateTable(ifExists: Boolean) {
        TableUtils.dropTable(
            this.cacheManager.database(),
            "points_of_information",
            ifExists
        )
        TableUtils.dropTable(
            this.cacheManager.database(),
            "point_of_information_links",
            ifExists
        )
    }

    override fun getDirectory(): String {
        return "points_of_information"
    }

    /**
     * The links table is listed here together with its poi_id column, which ties its rows to the
     * parent point.
     */
    override val headers: MutableList<Pair2<String, String>>
        get() {
            val linked: MutableList<Pair2<String, String>> = Lists.newArrayList<Pair2<String, String>>()
            linked.add(
                Pair2(
                    "point_of_information_links",
                    "poi_id"
                )
            )
            return linked
        }

    private object PointsOfInformationRowMapper :
        io.b.d.g_2<ValueMap, f_2<TableInsert>> {
        /**
         * The id is dereferenced with !! because the link rows need it, so an item without an "id"
         * throws here. An empty "internal_pois" list still produces the main row and an empty
         * links insert.
         */
        override fun apply(pointOfInformation: ValueMap): f_2<TableInsert> {
            val newArrayList: MutableList<TypedContentValues> = ArrayList()
            val newArrayList2: MutableList<TypedContentValues> = ArrayList()
            val tableContent: TypedContentValues = TypedContentValues()
            val valueOf: Long = pointOfInformation.getLong("id")!!
            tableContent.putLong("_id", valueOf)
            tableContent.putString(
                "name",
                pointOfInformation.getString("name")
            )
            tableContent.putString(
                "description",
                pointOfInformation.getString("description")
            )
            tableContent.putLong(
                "catalog_id",
                pointOfInformation.getLong("catalog_id")
            )
            newArrayList.add(tableContent)
            for (str: String in pointOfInformation.getStringList(
                "internal_pois"
            )) {
                val tableContent2: TypedContentValues = TypedContentValues()
                tableContent2.putLong("poi_id", valueOf)
                tableContent2.putString(
                    "internal_poi",
                    str
                )
                newArrayList2.add(tableContent2)
            }
            return f_2.a(
                TableInsert(
                    "points_of_information",
                    newArrayList
                ), TableInsert(
                    "point_of_information_links",
                    newArrayList2
                )
            )
        }
    }

    /**
     * Emits the points of information of a catalog linked to an internal point,
     * or a placeholder point when none is found.
     */
    class PointsOfInformationSource(
        private val table: PointsOfInformationTable,
        private val catalogId: Long,
        private val internalPoi: String?
    ) : h_2<PointOfInformation> {
        /**
         * The subscriber is checked before each row and before completion, so cancellation stops
         * emission without calling onComplete.
         */
        override fun a(subscriber: io.b.g_2<PointOfInformation>) {
            val typedCursor = queryByCatalogAndInternalPoi(table, catalogId, internalPoi)
            try {
                var empty = true
                try {
                    while (!subscriber.b() && typedCursor.moveToNext()) {
                        empty = false
                        subscriber.a(readPointOfInformation(table, typedCursor))
                    }
                    if (!subscriber.b()) {
                        // When nothing matches, a single localized placeholder point with id 0 is
                        // emitted, and it is registered like a real row.
                        if (empty) {
                            val pointOfInformation = PointOfInformation(
                                0L,
                                Model.instance().text(Strings.NO_POI_TTLE),
                                Model.instance().text(Strings.NO_POI_DESCRIPTION),
                                0,
                                ArrayList()
                            )
                            DataLayer.Accessors.documents().add(pointOfInformation)
                            subscriber.a(pointOfInformation)
                        }
                        subscriber.a()
                    }
                } catch (e: Exception) {
                    subscriber.a(e)
                    return
                }
            } finally {
                typedCursor.close()
            }
        }
    }

    companion object {
        fun queryByCatalogAndInternalPoi(
            pointsOfInformationTable: PointsOfInformationTable,
            catalogId: Long,
            internalPoi: String?
        ): TypedCursor {
            val database = pointsOfInformationTable.cacheManager.database()
            // The inner join keeps only points that have a link whose internal_poi equals the
            // given value, limited to one catalog. A point with several matching links can appear
            // more than once.
            return database.query(
                QueryBuilder.SqlUtils.create(400)
                    .selectColumns("points_of_information", true)
                    .from("points_of_information").innerJoin(
                        QueryBuilder.Join(
                            "point_of_information_links",
                            "poi_id",
                            "points_of_information",
                            "_id"
                        ).onEquals(
                            "point_of_information_links",
                            "internal_poi", internalPoi
                        )
                    )
                    .whereLong(
                        "points_of_information",
                        "catalog_id", catalogId
                    ).toString(),
                TypedCursor.ColumnType.LONG, TypedCursor.ColumnType.STRING,
                TypedCursor.ColumnType.STRING, TypedCursor.ColumnType.INT
            )
        }

        fun readPointOfInformation(
            pointsOfInformationTable: PointsOfInformationTable?,
            typedCursor: TypedCursor
        ): PointOfInformation {
            // Columns are read by position in table order: id, name, description, catalog_id. A
            // null name or description fails the non-null reads.
            val pointOfInformation: PointOfInformation = PointOfInformation(
                typedCursor.readNonNullLong(0),
                typedCursor.readNonNullString(1),
                typedCursor.readNonNullString(2),
                typedCursor.readInt(3),
                ArrayList()
            )
            DataLayer.Accessors.documents().add(pointOfInformation)
            return pointOfInformation
        }
    }
}
