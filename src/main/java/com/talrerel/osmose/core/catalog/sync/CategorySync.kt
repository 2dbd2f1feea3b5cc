/*
 * Flattens a catalog's category tree into generic rows of a temporary raw table, then turns those
 * rows into category and document rows and queues product searches for final categories.
 * mapCategories turns each incoming catalog payload into one TempRawData insert. Each insert holds
 * a top row, one row per family and one per direct subcategory. importTranslations reads those
 * stored rows back by column position, applies translated names, and emits inserts for the
 * categories and documents tables, so it needs the raw rows to be stored first. Both steps share
 * the column layout set by buildRawRow, and a lock-guarded counter orders top rows across
 * payloads.
 */
package com.talrerel.osmose.core.catalog.sync

import com.google.common.base.Joiner
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.google.common.collect.Sets
import com.talrerel.osmose.core.cache2.CacheFiles
import com.talrerel.osmose.core.database2.DatabaseImplementation
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.enums.api.APIEndpoint
import com.talrerel.osmose.core.model.enums.api.APIHeader
import com.talrerel.osmose.core.model.enums.api.ApiCallMode
import com.talrerel.osmose.core.model.enums.api.ApiType
import com.talrerel.osmose.core.model.enums.application.Strings
import com.talrerel.osmose.core.model.enums.category.ParametricEntryPoint
import com.talrerel.osmose.core.model.enums.documents.InternalType
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.CommonUtils
import com.talrerel.osmose.core.util.Pair
import com.talrerel.osmose.core.util.PhotoStyle
import com.talrerel.osmose.core.util.TextUtils

import io.reactivex.Flowable

@SuppressWarnings("unused")
object CategorySync {

    /**
     * Guards categoryCounter; mapCategories resets it and every mapCategory reads and bumps it
     * inside the same lock.
     */
    private val lock = Any()
    /**
     * Position given to the next top row; it counts payloads mapped since the last mapCategories
     * call, starting at 0.
     */
    private var categoryCounter = 0

    /**
     * Closes the terms array, its clause and the outer must array that buildSearchQuery opens. It
     * then opens a filter whose must list keeps only bm_product entries that are not deleted and
     * have availability 1, and leaves that list open for the clauses appended after it.
     */
    private const val FILTER_TAIL = "]}}]," +
            "\"filter\":[" +
            "{\"bool\":{" +
            "\"must\":[" +
            "{\"type\":{\"value\":\"bm_product\"}}," +
            "{\"term\":{\"is_deleted\":false}}," +
            "{\"term\":{\"availability\":1}}"

    /**
     * Opens an extra filter clause requiring closed_tags_id to equal the value appended after it;
     * TAG_CLAUSE_END closes that string and the clause.
     */
    private const val TAG_CLAUSE = ",{" +
            "\"bool\":{" +
            "\"must\":[" +
            "{\"term\":{\"closed_tags_id\":\""

    private const val TAG_CLAUSE_END = "\"}}" +
            "]}}"

    /**
     * Adds a should clause matching products in a fixed distribution in one of two ways: through
     * the nested distribution dates when the product has no date_start or date_end of its own, or
     * through the product's own dates. In both cases the start must be at or before the current
     * hour and the end after it. Its trailing brackets close the filter, the bool, the query and
     * the root object, so it must be appended last.
     */
    private const val DISTRIBUTION_CLAUSE = ",{" +
            "\"bool\":{" +
            "\"should\":[" +
            "{\"bool\":{" +
            "\"must\":{" +
            "\"nested\":{" +
            "\"path\":\"application_distributions_data.application_distributions\"," +
            "\"score_mode\":\"none\"," +
            "\"query\":{" +
            "\"bool\":{" +
            "\"must\":[" +
            "{\"term\":{\"application_distributions_data.application_distributions.distribution_id\":\"eAGzRj\"}}," +
            "{\"range\":{\"application_distributions_data.application_distributions.date_start\":{\"lte\":\"now/h\"}}}," +
            "{\"range\":{\"application_distributions_data.application_distributions.date_end\":{\"gt\":\"now/h\"}}}" +
            "]}" +
            "}" +
            "}" +
            "}," +
            "\"must_not\":[{\"exists\":{\"field\":\"date_start\"}},{\"exists\":{\"field\":\"date_end\"}}]}},{" +
            "\"bool\":{" +
            "\"must\":[" +
            "{\"nested\":{" +
            "\"path\":\"application_distributions_data.application_distributions\"," +
            "\"score_mode\":\"none\"," +
            "\"query\":{" +
            "\"term\":{\"application_distributions_data.application_distributions.distribution_id\":\"eAGzRj\"}" +
            "}}}," +
            "{\"exists\":{\"field\":\"date_start\"}}," +
            "{\"exists\":{\"field\":\"date_end\"}}," +
            "{\"range\":{\"date_start\":{\"lte\":\"now/h\"}}}," +
            "{\"range\":{\"date_end\":{\"gt\":\"now/h\"}}}" +
            "]}}]}}]}}]}}}"

    /**
     * The counter is reset when this is called, not when the returned Flowable is subscribed, so
     * top-row positions count from 0 across payloads mapped after this call.
     */
    fun mapCategories(categories: Flowable<ValueMap>): Flowable<TableInsert> {
        synchronized(lock) { categoryCounter = 0 }
        return categories.map { category -> mapCategory(category) }
    }

    /**
     * Walks the "categories" subtree below category depth-first and adds to acc the key of every
     * descendant under which nothing was added, returning whether anything was added. Each key
     * lists the descendant's tag id followed by its ancestors' key, separated by ";". Example:
     * with currentChildrenIds "10", a child 20 holding children 30 and 31 yields "30;20;10" and
     * "31;20;10". "20;10" is skipped because its own call returned true. Since acc is a set,
     * repeated keys collapse.
     */
    private fun collectChildIds(
        acc: MutableSet<String>,
        category: ValueMap,
        currentChildrenIds: String?
    ): Boolean {
        var addedAny = false
        if (category.hasKey("categories")) {
            val children = category.getMapList<Any?>("categories")
            for (child in children) {
                val childValueMap = ValueMap(child, false)
                val childTagId = extractTagIds(childValueMap).first
                val childrenIds = composeCategoryKey(currentChildrenIds, childTagId)

                // Only the leaves of the tree are collected
                if (collectChildIds(acc, childValueMap, childrenIds).not()) {
                    acc.add(childrenIds!!)
                    addedAny = true
                }
            }
        }
        return addedAny
    }

    /**
     * Prepends the id to the parent key with ";" when both exist, returns whichever one exists
     * otherwise, and returns null with neither. Example: ("2;1", 5) gives "5;2;1", (null, 5) gives
     * "5", ("2;1", null) gives "2;1".
     */
    private fun composeCategoryKey(
            parentCategoryKey: String?,
            parentCategoryId: Long?
    ): String? {
        return parentCategoryId?.let { categoryId ->
                val categoryKey = categoryId.toString()
                parentCategoryKey?.let { parentId ->
                    StringBuilder(40)
                        .append(categoryKey)
                        .append(";")
                        .append(parentId)
                        .toString()
                } ?: run {
                    categoryKey
                }
        } ?: run {
            parentCategoryKey
        }
    }

    /**
     * Returns a Pair that contains:
     *
     *  - first: Long?, The category id, parsed from the first part of the tag.
     *           Can be null if the id couldn't be parsed.
     *  - second: Long, The current time combined with the entry by combineHashLong.
     */
    private fun extractTagIds(category: ValueMap): Pair<Long?, Long> {
        // Takes the tag from "tag" if present, otherwise the first entry of "tags"; an empty
        // "tags" list gives null.
        val tags = when {
            category.hasKey("tag") -> category.getString("tag")
            category.hasKey("tags") -> category.getStringList("tags").firstOrNull()
            else -> null
        }
        var tagId: Long? = null
        if (tags != null) {
            // Example: "42;x" gives 42. An empty tag leaves no parts once trailing empties are
            // dropped, so indexing throws and is swallowed below, as is any non-numeric first
            // part.
            val tagParts = tags.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            try {
                tagId = tagParts[0].toLong()
            } catch (e: Exception) {
                // Not a number: the tag id stays null
            }
        }
        // Callers use this time-based value as the row's id, while the parsed tag id goes into the
        // tag and key columns instead.
        val hashValue = System.currentTimeMillis()
        return Pair(tagId, CommonUtils.combineHashLong(hashValue, category))
    }

    private fun buildRawRow(
            tagId: Long,
            parentTagId: Long?,
            catalogId: Long,
            position: Long,
            childrenTags: String?,
            childrenIds: String?,
            familyName: String?,
            categoryName: String?,
            picto: String?,
            mainCategory: Boolean,
            finalCategory: Boolean
    ): TypedContentValues {
        // raw_long_1 to 4 hold row id, parent id, catalog id and position. raw_string_1 to 5 hold
        // the parent tag, the leaf keys, the reference name, the display name and the picto.
        // raw_boolean_1 marks a main row and raw_boolean_2 a final one. importTranslations reads
        // these back as cursor indexes 0 to 10 in this order, so changing one side means changing
        // the other.
        return TypedContentValues().apply {
                putLong("raw_long_1", tagId)
                putLong("raw_long_2", parentTagId)
                putLong("raw_long_3", catalogId)
                putLong("raw_long_4", position)
                putString("raw_string_1", childrenTags)
                putString("raw_string_2", childrenIds)
                putString("raw_string_3", familyName)
                putString("raw_string_4", categoryName)
                putString("raw_string_5", picto)
                putBoolean("raw_boolean_1", mainCategory)
                putBoolean("raw_boolean_2", finalCategory)
        }
    }

    fun importTranslations(
            database: DatabaseImplementation,
            translations: Flowable<ValueMap>
    ): Flowable<TableInsert> {
        // For each translation payload, re-reads every TempRawData row and turns it into a
        // categories row with the translated name, plus a documents row for each picto. Final rows
        // with leaf keys also queue one search call per key. The two inserts are emitted after
        // every call of that payload has been handed to the API layer.
        return translations.flatMap { translationList: ValueMap ->
                val categories = ValueMap(ValueMap(translationList.getMap<Any?>("catalog"), false).getMap<Any?>("category"), false)
                val inserts = Lists.newArrayList<TableInsert>()
                val categoryInserts = mutableListOf<TypedContentValues>()
                val documentInserts = mutableListOf<TypedContentValues>()

                val query = QueryBuilder
                    .create(160)
                    .selectColumns(
                            "TempRawData",
                            false,
                            "raw_long_1",
                            "raw_long_2",
                            "raw_long_3",
                            "raw_long_4",
                            "raw_string_1",
                            "raw_string_2",
                            "raw_string_3",
                            "raw_string_4",
                            "raw_string_5",
                            "raw_boolean_1",
                            "raw_boolean_2",
                    )
                    .from("TempRawData")
                // Column types follow the select order, so cursor index 0 is raw_long_1 and index
                // 10 is raw_boolean_2.
                val cursor = database.query(
                    query.toString(),
                    TypedCursor.ColumnType.LONG,
                    TypedCursor.ColumnType.LONG,
                    TypedCursor.ColumnType.LONG,
                    TypedCursor.ColumnType.LONG,
                    TypedCursor.ColumnType.STRING,
                    TypedCursor.ColumnType.STRING,
                    TypedCursor.ColumnType.STRING,
                    TypedCursor.ColumnType.STRING,
                    TypedCursor.ColumnType.STRING,
                    TypedCursor.ColumnType.BOOLEAN,
                    TypedCursor.ColumnType.BOOLEAN
                )
                try {
                    val apiCalls = Lists.newArrayList<ApiCall>()
                    while (cursor.moveToNext()) {
                        TypedContentValues().let { values ->
                            val defaultName = cursor.getString(7)
                            // Falls back to the untranslated name when the map has no entry for
                            // it.
                            val categoryName = categories.getStringOrDefault(defaultName, defaultName)
                            val childrenTags = cursor.getStringOrNull(4)
                            val childrenIds = cursor.getStringOrNull(5)
                            val finalCategory = cursor.getBoolean(10)
                            val familyName = cursor.getStringOrNull(6)
                            val picto = cursor.getStringOrNull(8)
                            val categoryId = cursor.getLongOrNull(0)!!

                            values.putLong("_id", categoryId)
                            values.putLong("parent_id", cursor.getLongOrNull(1))
                            values.putString("name", categoryName)
                            values.putString("reference", familyName)
                            // Only rows built as final are marked as having furniture, and only
                            // those go on to queue searches below.
                            values.putBoolean("has_furnitures", finalCategory)
                            values.putBoolean("has_captures", false)
                            values.putBoolean("main_category", cursor.getBoolean(9))
                            values.putLong("catalog_id", cursor.getLongOrNull(2))
                            values.putLong("position", cursor.getLong(3))
                            // The name is passed to TextUtils with the localized ellipsis symbol
                            // as suffix and a limit of 10.
                            values.putString(
                                    "short_name",
                                    TextUtils.truncateWithSuffix(
                                            categoryName,
                                            Model.instance().text(Strings.ELLIPSIZE_SYMBOL),
                                            10
                                    ).toString()
                            )
                            values.putString("subtitle", null)
                            values.putString("photo_style", PhotoStyle.FIT_CENTER.serverValue())
                            values.putString("parametric_entry_point", ParametricEntryPoint.NONE.serverValue())
                            values.putString("children_order", SortingOrder.DEFAULT.serverValue())
                            categoryInserts.add(values)

                            // A picto yields a document row tied to this category by both
                            // internal_id and fileable_id, pointing at an SVG named after the
                            // picto and marked as not downloaded.
                            picto?.let {
                                val pictoValues = TypedContentValues().apply {
                                    putLong("internal_id", categoryId)
                                    putString("internal_type", InternalType.HOME_BY_ME.value())
                                    putString("url", "https://platform.by.me/assets/images/pictos/$picto.svg")
                                    putLong("size", 2000L)
                                    putLong("position", null)
                                    putString("file_type", "photo")
                                    putLong("fileable_id", categoryId)
                                    putString("fileable_type", "category")
                                    // The directory comes from CacheFiles for a category photo and
                                    // is stored as null when that lookup returns absent.
                                    putString("directory", CacheFiles.digestIfDownloadable(
                                            "photo",
                                            "category",
                                            categoryId
                                    ).orNull())
                                    putBoolean("downloaded", false)
                                    putBoolean("ignored", false)
                                    putLong("last_modification", System.currentTimeMillis())
                                }
                                documentInserts.add(pictoValues)
                            }
                            // return@let leaves only this row's block, so the cursor loop moves on
                            // to the next row; non-final rows and rows without leaf keys queue no
                            // search.
                            if (finalCategory.not() || childrenIds == null) {
                                return@let
                            }
                            // One header map is shared by every call built for this row.
                            val headers = Maps.newHashMap<String, APIHeader>().apply {
                                put("Content-Type", APIHeader.APPLICATION_JSON)
                                put("timestamp", APIHeader.TIMESTAMP_UNIX_GMT)
                            }

                            // childrenIds holds leaf keys joined with ":", and each key splits on
                            // ";" into the leaf's tag id and its ancestors' ids, all fed to the
                            // terms clause. Example: "30;20;10:31;20;10" gives two calls, one over
                            // 30, 20, 10 and one over 31, 20, 10. Both are also pinned to the
                            // parent tag read from raw_string_1.
                            val idsList = childrenIds.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                            for (id in idsList) {
                                val apiCall = ApiCall(
                                    ApiType.HBM_FURNITURES,
                                    ApiCallMode.POST,
                                    "https://platform.by.me/3/search?languageID=1",
                                    headers,
                                    buildSearchQuery(
                                        childrenTags,
                                        *id.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    )
                                )
                                // Every call from one row carries that row's id under the same
                                // payload key.
                                apiCall.payload["CATEGORY_KEY"] = categoryId
                                apiCalls.add(apiCall)
                            }

                        }
                    }

                    // Only the last call of the payload gets true as the third argument; with no
                    // calls the index is -1 and the loop does not run.
                    val lastCallIndex = apiCalls.size - 1
                    for (lcv in apiCalls.indices) DataLayer.getApi(DataLayer.getInstance()!!).onApiCall(
                        APIEndpoint.FURNITURES,
                        apiCalls[lcv],
                        lcv == lastCallIndex
                    )
                } finally {
                    // The cursor is closed even when building rows or dispatching calls throws.
                    cursor.close()
                }

                // Both inserts are emitted even when their lists are empty, categories first.
                inserts.add(TableInsert("categories", categoryInserts))
                inserts.add(TableInsert("documents", documentInserts))
                Flowable.fromIterable(inserts)
            }
        }

    private fun addCategoryRows(
            acc: MutableList<TypedContentValues>,
        category: Map<String, Any?>,
        catalogId: Long,
        familyId: Long,
        familyPosition: Long
    ) {
        // Adds a row for each direct subcategory, then the family row itself. Subcategory rows are
        // always final and take the family's tag as parent tag; deeper levels get no rows of their
        // own but are folded into the subcategory's leaf keys. The family row is final only when
        // it has no "categories" list, and it is the only row here that carries a picto and is
        // marked main.
        val viewValueMap = ValueMap(category, false)
        val tagIds = extractTagIds(viewValueMap)
        // Only the parsed tag id serves as the family tag; the hash from the same pair becomes the
        // family row id.
        val familyTag = tagIds.first?.toString()

        val familyHash = tagIds.second
        val familyName = viewValueMap.getString("familyName")
        val picto = viewValueMap.getString("picto")

        val isFinalCategory = viewValueMap.hasKey("categories").not()
        if (isFinalCategory.not()) {
            viewValueMap.getMapList<Any?>("categories").forEachIndexed { index, itemData ->
                val categoryPosition = index.toLong()
                val categoryValueMap = ValueMap(itemData, false)
                val categoryPair = extractTagIds(categoryValueMap)
                val categoryTag = composeCategoryKey(null, categoryPair.first)
                // A subcategory with no descendant keys keeps its own tag as its only key, for
                // example "20". Otherwise its deepest descendants' keys are joined with ":", for
                // example "30;20:31;20", and its own tag is not listed alone.
                var categoryChildrenIds = categoryTag
                val categoryHash = categoryPair.second
                val categoryName = categoryValueMap.getString("categoryName")
                val categoriesIdsSet = Sets.newHashSet<String>()
                if (collectChildIds(categoriesIdsSet, categoryValueMap, categoryTag)) {
                    categoryChildrenIds = Joiner.on(":").join(categoriesIdsSet)
                }

                // categoryName fills both the reference and the display name columns.
                acc.add(
                    buildRawRow(
                        categoryHash,
                        familyHash,
                        catalogId,
                        categoryPosition,
                        familyTag,
                        categoryChildrenIds,
                        categoryName,
                        categoryName,
                        null,
                        false,
                        true,
                    )
                )
            }
        }

        // familyId is the top row's id passed by mapCategory, so families hang under the top row.
        // childrenIds stays null, so importTranslations queues no search for a family row even
        // when it is final.
        acc.add(
                buildRawRow(
                    familyHash,
                    familyId,
                    catalogId,
                    familyPosition,
                    familyTag,
                    null,
                    familyName,
                    familyName,
                    picto,
                    true,
                    isFinalCategory
                )
        )
    }

    private fun mapCategory(category: ValueMap): TableInsert {
        // Builds one TempRawData insert per payload under the lock. It holds a top row named
        // "Catalogue", whose id comes from the current time and the families list, then each
        // family's rows with that id as parent and the family index as position.
        synchronized(lock) {
            // apply on an Int returns the receiver, so count is the value before the increment:
            // the first call after a reset gets 0 and leaves the counter at 1.
            val count = categoryCounter.apply {
                categoryCounter++
            }

            // Every row of this insert gets the id of the catalog found here.
            val catalog = DataLayer.catalogs().findCatalog(false)
            val accumulator = mutableListOf<TypedContentValues>()
            val catalogId = catalog!!.id
            val families = category.getMapList<Any?>("families")
            val list = CommonUtils.combineHashLong(System.currentTimeMillis(), families)

            // The top row is neither main nor final and has no tags or keys, so it never queues a
            // search.
            accumulator.add(buildRawRow(list, null, catalogId, count.toLong(), null, null, "top_category", "Catalogue", null, false, false))

            for ((familySorting, familyRow) in families.withIndex()) {
                addCategoryRows(accumulator, familyRow, catalogId, list, familySorting.toLong())
            }
            return TableInsert("TempRawData", accumulator)
        }
    }

    /**
     * Builds the JSON search body from four parts: a terms clause matching any of tagsId on
     * closed_tags_id, the fixed product filters, an optional clause pinning closed_tags_id to
     * parentCategoryId, and the distribution clause. Example: ("7", "30", "20") opens with the
     * array ["30","20"] and adds a term clause for "7". With null or "" that clause is left out.
     */
    private fun buildSearchQuery(parentCategoryId: String?, vararg tagsId: String): String {
        val sb = StringBuilder(1100)
        sb.append("{\"query\":{\"bool\":{\"must\":[{\"terms\":{\"closed_tags_id\":[")
        // Commas go only between items: with three ids the first two are followed by one, and with
        // no ids the array stays empty.
        var counter = 0
        for (item in tagsId) {
            sb.append('"').append(item).append('"')
            counter++
            if (counter < tagsId.size) {
                sb.append(',')
            }
        }
        sb.append(FILTER_TAIL)
        if (parentCategoryId.isNullOrEmpty().not()) {
            sb.append(TAG_CLAUSE).append(parentCategoryId).append(TAG_CLAUSE_END)
        }
        sb.append(DISTRIBUTION_CLAUSE)
        return sb.toString()
    }

}
