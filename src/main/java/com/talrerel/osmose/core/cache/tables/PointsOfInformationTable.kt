/*
 * Caches points of information together with a link table that ties each point to internal point
 * strings, and streams the points of a catalog for one internal point. The row mapper splits every
 * API item into two TableInserts: the main row first, then one link row per internal point.
 * queryByCatalogAndInternalPoi joins the two tables, and readPointOfInformation turns a cursor row
 * into a model object with its document attached. PointsOfInformationSource combines these two,
 * emitting the matches, or one placeholder point when the query finds nothing.
 */
package com.talrerel.osmose.core.cache.tables

import io.reactivex.FlowableEmitter
import io.reactivex.functions.Function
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
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe

class PointsOfInformationTable(cacheManager: DatabaseCache) :
    AbstractTable(cacheManager, dataLayerType = null) {
    /**
     * Two tables with their indexes. catalog_id is indexed for the WHERE clause, and poi_id and
     * internal_poi are indexed for the join and its ON condition.
     */
    override fun createTable() {
        this.cacheManager.database
            .execute("CREATE TABLE points_of_information (_id INTEGER PRIMARY KEY,name VARCHAR,description VARCHAR,catalog_id INTEGER )")
        this.cacheManager.database
            .execute("CREATE INDEX points_of_information_catalog_id_idx ON points_of_information(catalog_id ASC)")
        this.cacheManager.database
            .execute("CREATE TABLE point_of_information_links (_id INTEGER PRIMARY KEY,poi_id INTEGER,internal_poi VARCHAR )")
        this.cacheManager.database
            .execute("CREATE INDEX point_of_information_links_poi_id_idx ON point_of_information_links(poi_id ASC)")
        this.cacheManager.database
            .execute("CREATE INDEX point_of_information_links_internal_poi_idx ON point_of_information_links(internal_poi ASC)")
    }

    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        // The item is mapped with flatMap rather than map because each item yields a stream of two
        // inserts, one for the main row and one for its links.
        return content.flatMap(PointsOfInformationRowMapper)
    }

    /**
     * Both tables are dropped, so link rows never outlive the points they refer to.
     */
    override fun recreateTable(ifExists: Boolean) {
        TableUtils.dropTable(
            this.cacheManager.database,
            "points_of_information",
            ifExists
        )
        TableUtils.dropTable(
            this.cacheManager.database,
            "point_of_information_links",
            ifExists
        )
    }

    override val directory: String get() = "points_of_information"

    /**
     * Declares point_of_information_links as linked to this table through its poi_id column.
     */
    override val headers: List<Pair<String, String>>
        get() {
            val linked: MutableList<Pair<String, String>> = Lists.newArrayList<Pair<String, String>>()
            linked.add(
                Pair(
                    "point_of_information_links",
                    "poi_id"
                )
            )
            return linked
        }

    /**
     * Each API item becomes a Flowable of exactly two inserts. The second one may hold no rows
     * when internal_pois is empty.
     */
    private object PointsOfInformationRowMapper :
        Function<ValueMap, Flowable<TableInsert>> {
        override fun apply(pointOfInformation: ValueMap): Flowable<TableInsert> {
            val poiRows: MutableList<TypedContentValues> = ArrayList()
            val linkRows: MutableList<TypedContentValues> = ArrayList()
            val poiRow: TypedContentValues = TypedContentValues()
            // The id is asserted non-null with !!, so an item without id throws here. The id is
            // then reused as _id and as poi_id in every link row.
            val poiId: Long = pointOfInformation.getLong("id")!!
            poiRow.putLong("_id", poiId)
            poiRow.putString(
                "name",
                pointOfInformation.getString("name")
            )
            poiRow.putString(
                "description",
                pointOfInformation.getString("description")
            )
            poiRow.putLong(
                "catalog_id",
                pointOfInformation.getLong("catalog_id")
            )
            poiRows.add(poiRow)
            // One link row per string in internal_pois. For ["a","b"] with id 7, the rows are
            // (7,"a") and (7,"b").
            for (internalPoi: String in pointOfInformation.getStringList(
                "internal_pois"
            )) {
                val linkRow: TypedContentValues = TypedContentValues()
                linkRow.putLong("poi_id", poiId)
                linkRow.putString(
                    "internal_poi",
                    internalPoi
                )
                linkRows.add(linkRow)
            }
            // fromArray emits the points_of_information insert first, then the links insert.
            return Flowable.fromArray(
                TableInsert(
                    "points_of_information",
                    poiRows
                ), TableInsert(
                    "point_of_information_links",
                    linkRows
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
    ) : FlowableOnSubscribe<PointOfInformation> {
        /**
         * Opens the cursor, emits a PointOfInformation for each row, and then completes. The
         * cursor is closed in the outer finally on every path.
         */
        override fun subscribe(subscriber: FlowableEmitter<PointOfInformation>) {
            val typedCursor = queryByCatalogAndInternalPoi(table, catalogId, internalPoi)
            try {
                var empty = true
                try {
                    // Cancellation is checked before each row, so a cancelled subscriber stops
                    // reading without getting onComplete or a placeholder.
                    while (!subscriber.isCancelled && typedCursor.moveToNext()) {
                        empty = false
                        subscriber.onNext(readPointOfInformation(table, typedCursor))
                    }
                    if (!subscriber.isCancelled) {
                        // When the query returns no rows, a placeholder is emitted instead: id 0,
                        // catalog 0, no links, and localized title and description texts. Its
                        // document is attached just like a real row.
                        if (empty) {
                            val pointOfInformation = PointOfInformation(
                                0L,
                                Model.instance().text(Strings.NO_POI_TTLE),
                                Model.instance().text(Strings.NO_POI_DESCRIPTION),
                                0,
                                ArrayList()
                            )
                            DataLayer.documents().attachDocument(pointOfInformation)
                            subscriber.onNext(pointOfInformation)
                        }
                        subscriber.onComplete()
                    }
                } catch (e: Exception) {
                    // Any failure while reading or emitting is sent as onError. The return skips
                    // nothing else, and the finally block still closes the cursor.
                    subscriber.onError(e)
                    return
                }
            } finally {
                typedCursor.close()
            }
        }
    }

    companion object {
        /**
         * An inner join of the links on poi_id = _id, with internal_poi equal to internalPoi
         * inside the ON clause, filtered by catalog_id. A point linked twice to the same internal
         * point therefore appears twice in the result.
         */
        fun queryByCatalogAndInternalPoi(
            pointsOfInformationTable: PointsOfInformationTable,
            catalogId: Long,
            internalPoi: String?
        ): TypedCursor {
            val database = pointsOfInformationTable.cacheManager.database
            // Four columns in table order, typed LONG, STRING, STRING, INT.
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

        /**
         * Reads positions 0 to 3 as _id, name, description and catalog_id, starts with an empty
         * list, and attaches the document before returning.
         */
        fun readPointOfInformation(
            pointsOfInformationTable: PointsOfInformationTable?,
            typedCursor: TypedCursor
        ): PointOfInformation {
            val pointOfInformation: PointOfInformation = PointOfInformation(
                typedCursor.getLong(0),
                typedCursor.getString(1),
                typedCursor.getString(2),
                typedCursor.getInt(3),
                ArrayList()
            )
            DataLayer.documents().attachDocument(pointOfInformation)
            return pointOfInformation
        }
    }
}
