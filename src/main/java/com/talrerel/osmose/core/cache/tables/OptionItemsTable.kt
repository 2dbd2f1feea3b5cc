/*
 * Caches option items in a local SQLite table and lets callers filter them by link type, item
 * reference and category. OptionItemsTable builds the option_items table and its index, and its
 * mapper turns each incoming ValueMap from the API stream into a one-row TableInsert. fetchByType
 * builds a SELECT with QueryBuilder and returns a typed cursor of four columns. recreateTable and
 * createTable both work on the same table name, so a drop has to be followed by a create before
 * the table is queried or filled again.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.database.index.tables.OptionItemIndexes
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.TypedQueries
import com.talrerel.osmose.core.loaders.OptionItemLinkLoader
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.functions.Function
import io.reactivex.Flowable

class OptionItemsTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayer.DataLayerType?
) : AbstractTable(cacheManager, dataLayerType), TypedQueries {
    /**
     * Creates the table, then runs the index statement from OptionItemIndexes; the index has to
     * come second because it refers to option_items.
     */
    override fun createTable() {
        this.cacheManager.database
            .execute("CREATE TABLE option_items (_id INTEGER PRIMARY KEY,link_type TEXT,furniture_reference TEXT,item_reference TEXT,item_categories TEXT )")
        var database = this.cacheManager.database
        database.execute(OptionItemIndexes.optionItemsIndex)
    }

    /**
     * map keeps a one-to-one mapping, so the stream emits exactly one TableInsert per ValueMap, in
     * the same order.
     */
    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map(OptionItemRowMapper)
    }

    /**
     * Only drops option_items, passing ifExists on to TableUtils; nothing here recreates it, so
     * createTable must run before the table is used again.
     */
    override fun recreateTable(ifExists: Boolean) {
        TableUtils.dropTable(
            this.cacheManager.database,
            "option_items",
            ifExists
        )
    }

    override val directory: String get() = "option_items"

    override fun fetchByType(
        linkType: OptionItemLinkLoader.LinkType,
        references: Collection<String>,
        categories: Collection<String>
    ): DataRow {
        // The selected columns fix the cursor order: _id, item_reference, item_categories,
        // furniture_reference. The types passed to query below must follow this same order.
        var columnType =
            QueryBuilder.SqlUtils.create(200).selectColumns(
                "option_items", false, "_id",
                "item_reference",
                "item_categories",
                "furniture_reference"
            )
                .from("option_items")
                .whereString(
                    "option_items",
                    "link_type",
                    linkType.dbValue()
                )
        // Three cases. With no references there is no reference filter. With references but no
        // categories, only exact reference matches are kept. With both, for references ["A","B"]
        // the clause is roughly (item_reference IN(A,B) OR item_reference IS NULL), then an AND on
        // categories.
        if (!references.isEmpty()) {
            if (categories.isEmpty()) {
                columnType.whereIn(
                    "option_items",
                    "item_reference",
                    references
                )
            } else {
                // Matches the given references as well as rows without any reference
                columnType.query.append(if (columnType.conditionsAdded) " AND (" else " WHERE (")
                QueryBuilder.SqlUtils.appendQualified(
                    columnType.query,
                    "option_items",
                    "item_reference"
                ).append(" IN(")
                // appendValues writes the reference list into the IN(...) list.
                QueryBuilder.SqlUtils.appendValues(columnType.query, references)
                columnType.query.append(") OR ")
                QueryBuilder.SqlUtils.appendQualified(
                    columnType.query,
                    "option_items",
                    "item_reference"
                )
                columnType.query.append(" IS NULL)")
                // Marks that a WHERE clause now exists, so the categories condition that follows
                // is joined with AND instead of opening a second WHERE.
                columnType.conditionsAdded = true
            }
        }
        // The category filter applies whether or not references were given; an empty collection
        // adds no category condition.
        if (!categories.isEmpty()) {
            columnType.whereIn(
                "option_items",
                "item_categories",
                categories
            )
        }
        var database = this.cacheManager.database
        // LONG, then three STRING types, matching _id and the three text columns listed in
        // selectColumns above.
        return database.query(
            columnType.toString(),
            TypedCursor.ColumnType.LONG, TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING, TypedCursor.ColumnType.STRING
        )
    }

    /**
     * No linked tables, so a new empty list is returned on every access.
     */
    override val headers: List<Pair<String, String>>
        get() {
            return Lists.newArrayList<Pair<String, String>>()
        }

    /**
     * Builds a single TypedContentValues row per API item and wraps it in a TableInsert for
     * option_items.
     */
    private object OptionItemRowMapper : Function<ValueMap, TableInsert> {
        override fun apply(optionItem: ValueMap): TableInsert {
            val tableContent: TypedContentValues = TypedContentValues()
            val newArrayList: MutableList<TypedContentValues> = ArrayList()
            // The API key id becomes the primary key _id, so a repeated id maps to the same row
            // key.
            tableContent.putLong("_id", optionItem.getLong("id"))
            tableContent.putString(
                "link_type",
                optionItem.getStringOrDefault("link_type")
            )
            tableContent.putString(
                "furniture_reference",
                optionItem.getString("furniture_reference")
            )
            tableContent.putString(
                "item_reference",
                optionItem.getString("item_reference")
            )
            tableContent.putString(
                "item_categories",
                optionItem.getString("item_categories")
            )
            newArrayList.add(tableContent)
            return TableInsert("option_items", newArrayList)
        }
    }
}
