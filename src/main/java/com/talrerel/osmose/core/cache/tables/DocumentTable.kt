/*
 * Maintains the local "documents" cache table and its "documents_temp" snapshot. It turns API
 * document records into rows and answers queries about which files to download. On an update
 * without temp tables, updateTable first copies the current rows into documents_temp and then
 * drops documents. executeCall then produces fresh rows. prepareDownload joins the snapshot
 * against the new rows to carry the downloaded flag over, or to delete stale files. search,
 * fetchFacets and fetchFacetsFiltered share applyFileFilters and the COLUMNS/COLUMN_TYPES layout,
 * and invalidate and remove only flip the downloaded and ignored flags of single rows.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.QueryBuilder.Condition
import com.talrerel.osmose.core.database.QueryBuilder.Join
import com.talrerel.osmose.core.database.QueryBuilder.Operator
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.database.index.tables.DocumentIndexes
import com.talrerel.osmose.core.database.index.tables.DocumentIndexes.TempDocumentIndexes
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.cache.DatabaseCache.CacheType
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.FacetQueries
import com.talrerel.osmose.core.cache2.CacheFiles
import com.talrerel.osmose.core.util.CommonUtils
import com.talrerel.osmose.core.util.Pair
import com.talrerel.osmose.core.function.Consumer
import com.talrerel.osmose.core.model.configuration.ModelConfiguration
import com.talrerel.osmose.core.model.enums.api.ApiMode
import com.talrerel.osmose.core.model.enums.documents.FileType
import com.talrerel.osmose.core.model.enums.documents.FileableType
import com.talrerel.osmose.core.model.enums.documents.InternalType
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import io.reactivex.Flowable
import io.reactivex.Completable
import java.io.File

/**
 * Every statement goes through cacheManager.database, and files on disk are located through
 * CacheFiles.
 */
class DocumentTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayer.DataLayerType
) : AbstractTable(cacheManager, dataLayerType), FacetQueries {
    companion object {
        /**
         * Columns read by search and by the documents_temp side of prepareDownload; position i
         * here is typed by position i of COLUMN_TYPES.
         */
        private val COLUMNS = arrayOf(
            "_id",
            "url",
            "size",
            "position",
            "last_modification",
            "fileable_id",
            "fileable_type",
            "file_type",
            "directory",
            "downloaded"
        )
        /**
         * Must stay the same length as COLUMNS (10 entries) and in the same order, or the typed
         * cursor reads columns with the wrong type; prepareDownload appends one LONG, so its
         * cursor has 11 columns.
         */
        private val COLUMN_TYPES = arrayOf(
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.BOOLEAN
        )

        /**
         * Left-joins the parent table on documents.fileable_id and keeps rows where the joined _id
         * is null, restricted to one fileable_type; for example, ("shades", "shade") selects shade
         * documents whose shade row no longer exists.
         */
        fun buildFileableQuery(
            fileableTable: String,
            fileableType: String
        ): QueryBuilder = QueryBuilder
            .create(200)
            .selectColumns("documents", true, "_id")
            .from("documents")
            .leftJoin(
                Join(fileableTable, "_id", "documents", "fileable_id")
            ).whereLong(fileableTable, "_id", null) // Documents whose fileable row is missing.
            .whereString("documents", "fileable_type", fileableType)
    }

    /**
     * Each table is created before its indexes, documents first and documents_temp last.
     */
    override fun createTable() {
        cacheManager.database.execute(DocumentIndexes.createTableSql)
        cacheManager.database.execute(DocumentIndexes.fileableIndex)
        cacheManager.database.execute(DocumentIndexes.fileTypeIndex)
        cacheManager.database.execute(DocumentIndexes.downloadedIndex)
        cacheManager.database.execute(DocumentIndexes.internalIndex)
        cacheManager.database.execute(TempDocumentIndexes.createTempTableSql)
        cacheManager.database.execute(TempDocumentIndexes.tempIndex)
    }

    /**
     * Full recreate: drops both tables and clears the cached files.
     */
    override fun recreateTable(recreate: Boolean) {
        recreateTables(recreate, true)
    }

    /**
     * Drops only documents; documents_temp and the files on disk are kept.
     */
    override fun onReset() {
        recreateTables(false, false)
    }

    private fun recreateTables(
        recreate: Boolean,
        withTemp: Boolean
    ) {
        // The recreate flag is passed straight to TableUtils.dropTable for each table dropped
        // here.
        TableUtils.dropTable(
            cacheManager.database,
            "documents",
            recreate
        )
        if (withTemp) {
            // Cached files are removed together with documents_temp, since prepareDownload only
            // keeps files it can find through documents_temp rows.
            CacheFiles.clearCache()
            TableUtils.dropTable(
                cacheManager.database,
                "documents_temp",
                recreate
            )
        }
    }

    /**
     * Fixed overrides; maxItems returns 105 as it stands.
     */
    override val directory get() = "documents"

    override val maxItems get() = 105

    override val alias get() = "documents"

    /**
     * Always prunes rows first, then either defers to AbstractTable when withTemp is set, or
     * snapshots documents into documents_temp and drops documents.
     */
    override fun updateTable(
        recreate: Boolean,
        withTemp: Boolean
    ) {
        // This selects every document whose internal_type is not TALREREL and passes it to
        // deleteOrphanRows for the documents table.
        val orphanRowsBuilder = QueryBuilder
            .create(100)
            .selectColumns("documents", true, "_id")
            .from("documents")
            .appendCondition("documents", "internal_type", Operator.NOTEQUAL, QueryBuilder.quote(InternalType.TALREREL.value()))
        TableUtils.deleteOrphanRows(cacheManager.database, "documents", orphanRowsBuilder)

        if (withTemp) {
            super.updateTable(recreate, withTemp)
        } else {
            // The copy must happen before recreateTables drops documents, because afterwards the
            // snapshot is the only record of the old rows and of their downloaded flags.
            if (!recreate) {
                TableUtils.dropTable(cacheManager.database, "documents_temp", false)
                cacheManager.database.execute("INSERT INTO documents_temp SELECT * FROM documents")
            }
            // withTemp false drops only documents, so the snapshot just taken survives.
            recreateTables(false, false)
        }
    }

    /**
     * Each incoming record becomes one TableInsert holding zero or one row; an empty row list
     * skips the record without ending the stream.
     */
    override fun executeCall(
        call: ApiCall,
        content: Flowable<ValueMap>
    ): Flowable<TableInsert> = content.map { document ->
        val values = TypedContentValues()
        val buffer = ArrayList<TypedContentValues>()
        val fileType: String
        val fileableType: String
        try {
            // If either conversion throws IllegalArgumentException, the catch below skips the
            // record; markerset documents are also skipped unless Vuforia data is needed.
            fileType = FileType.safeFromValue(document.getString("type"))
            fileableType = FileableType.safeFromValue(document.getString("fileable_type"))
            if (!ModelConfiguration.needsVuforiaData && (fileableType == "markerset")) {
                return@map TableInsert("documents", emptyList())
            }
        } catch (e: IllegalArgumentException) {
            return@map TableInsert("documents", emptyList())
        }
        // fileable_id is required; a missing value throws here and ends the Flowable with an
        // error.
        val fileableId = document.getLong("fileable_id")!!
        // internal_id is what prepareDownload matches old and new rows on, and the TALREREL
        // internal_type keeps the row out of updateTable's orphan pruning.
        values.putLong("internal_id", document.getLong("id"))
        values.putString("internal_type", InternalType.TALREREL.value())
        var url: String? = null
        var size: Long? = null
        // The i3db variant is only considered when all four checks pass, for example fileType
        // "model" with fileableType "structure" while both configuration flags allow it.
        if (fileType == "model" &&
            (fileableType == "structure" || fileableType == "accessory") &&
            !ModelConfiguration.disableI3DBVersion &&
            DataLayer.version().getVersion().enableI3dbVersion
        ) {
            url = document.getString("file_url_i3db")
            size = document.getLong("file_size_i3db")
        }
        // If the i3db URL was not chosen or was absent, both url and size fall back to the plain
        // fields, so size always belongs to the same variant as url.
        if (url == null) {
            url = document.getString("file_url")
            size = document.getLong("file_size")
        }
        values.putString("url", url)
        values.putLong("size", size)
        values.putLong("position", document.getLong("position"))
        values.putString("file_type", fileType)
        values.putLong("fileable_id", fileableId)
        values.putString("fileable_type", fileableType)
        // directory gets the digest only when CacheFiles reports the document as downloadable,
        // otherwise null.
        values.putString(
            "directory",
            CacheFiles.digestIfDownloadable(fileType, fileableType, fileableId).orNull()
        )
        // New rows start as not downloaded and not ignored; prepareDownload restores
        // downloaded=true for unchanged files.
        values.putBoolean("downloaded", false)
        values.putBoolean("ignored", false)

        val lastModification = document.getLongOrDefault("updated_at")
        values.putLong("last_modification", lastModification)

        buffer.add(values)

        TableInsert("documents", buffer)
    }

    /**
     * Reconciles files with the new rows only when the server configuration marks the documents
     * table as not a diff; the catalog reset at the end runs in both cases.
     */
    override fun prepareDownload(
        apiMode: ApiMode,
        serverDiffConfiguration: Map<CacheType, Boolean>
    ): Completable = Completable.fromAction {
        // The map must contain a DOCUMENTS entry; without one, the !! throws and the Completable
        // fails.
        val containTableDiff = serverDiffConfiguration[CacheType.DOCUMENTS]!!
        if (!containTableDiff) {
            /* Carry the downloaded flag over to unchanged documents whose file still exists,
             and delete the files of the other documents. */
            val columnTypes = ArrayList<TypedCursor.ColumnType>()
            val base = COLUMN_TYPES
            columnTypes.addAll(base)
            // Extra column for the _id of the matching row in documents.
            columnTypes.add(TypedCursor.ColumnType.LONG)
            val typeArray: Array<TypedCursor.ColumnType> = columnTypes.toTypedArray()
            // Every documents_temp row is left-joined to the documents row with the same
            // internal_id, last_modification and url, so the trailing documents._id is null when
            // the document changed or disappeared.
            val checkRowsBuilder = QueryBuilder
                .create(200)
                .selectColumns("documents_temp", false, *COLUMNS)
                .selectColumns("documents", false, "_id")
                .from("documents_temp")
                .leftJoin(
                    Join(
                        "documents",
                        "internal_id",
                        "documents_temp",
                        "internal_id"
                    ).onColumns("documents_temp", "last_modification", "documents", "last_modification")
                        .onColumns("documents_temp", "url", "documents", "url")
                )
            val handlePrevious = ArrayList<Long>()
            val cursor = cacheManager.database.query(checkRowsBuilder.toString(), *typeArray)
            try {
                while (cursor.moveToNext()) {
                    // readDocument sees the first ten columns in COLUMNS order; the extra column
                    // is read separately below.
                    val row = DataLayer.documents().readDocument(cursor as DataRow)
                    /* Document _id */
                    val previousId = cursor.getLongOrNull(typeArray.size - 1)
                    val fileTarget = CacheFiles.cacheFileForDocument(row)
                    // No matching new row, no file path, or no file on disk means the old file is
                    // dropped. Otherwise an unchanged, previously downloaded document has its new
                    // _id recorded. Example: temp row internal_id 7, same url and timestamp,
                    // downloaded true, file present, so the new _id is kept.
                    if (previousId == null || !fileTarget.isPresent || !fileTarget.get().exists()) {
                        if (fileTarget.isPresent && !fileTarget.get().delete()) {
                            System.err.println("Could not delete " + fileTarget.get().absolutePath)
                        }
                    } else if (row.isDownloaded) {
                        handlePrevious.add(previousId)
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a row throws.
                cursor.close()
            }
            // One shared update sets downloaded=true.
            val updateFields = TypedContentValues()
            updateFields.putBoolean("downloaded", true)
            val downloadedUpdate = Lists.newArrayList(
                TableInsert("documents", Lists.newArrayList(updateFields))
            )
            // handlePrevious goes through CommonUtils.partition with 700, and each list handed to
            // the consumer becomes one IN-clause update.
            CommonUtils.partition(handlePrevious, 700, Consumer { longs ->
                cacheManager.database.update(
                    downloadedUpdate,
                    QueryBuilder.inClause(
                        "documents",
                        "_id",
                        longs
                    )
                )
            })
        }
        // Runs whether or not the reconciliation above happened.
        DataLayer.catalogs().reset()
    }

    /**
     * Returns the local [File]s of the documents with the given ids.
     *
     * @param ids Document ids.
     * @return The files for all the matching documents.
     */
    override fun getFiles(ids: List<Long>): List<File> {
        // Empty input is handed to AbstractTable instead of running a query with an empty id list.
        if (ids.isEmpty()) {
            return super.getFiles(ids)
        }
        val results = Lists.newArrayListWithCapacity<File>(ids.size)
        // Handle documents.
        val cursor = search(
            Optional.of(ids),
            emptySet(),
            emptySet(),
            emptySet(),
            Optional.absent<String>(),
            Optional.absent<Boolean>()
        )
        try {
            while (cursor.moveToNext()) {
                // Read document.
                val fileableDocument = DataLayer.documents().readDocument(cursor)
                val file = CacheFiles.cacheFileForDocument(fileableDocument)
                // Documents without a resolvable or existing file are left out, so the result can
                // be shorter than ids.
                if (file.isPresent && file.get().exists()) results.add(file.get())
            }
        } finally {
            cursor.close()
        }
        return results
    }

    /**
     * A new empty list on every read.
     */
    override val headers: List<Pair<String, String>> get() = Lists.newArrayList<Pair<String, String>>()

    /**
     * @param documentIds     Selected document ids or all possible ids if it's absent.
     * @param fileTypes       File types that should be included in the query.
     * @param photoFileableTypes Fileable types whose photos should be included; no photo filter if empty.
     * @param fileableType    Constrain to filter the fileable_type corresponding to a set of documents.
     * @param downloaded      Constrain for downloaded flag of documents.
     * @return Found rows.
     */
    override fun search(
        documentIds: Optional<List<Long>>,
        fileTypes: Set<String>,
        photoFileableTypes: Set<String>,
        fileableIds: Set<Long>,
        fileableType: Optional<String>,
        downloaded: Optional<Boolean>
    ): DataRow {
        // Each filter is appended only when it is given. The returned cursor is in COLUMNS order
        // and must be closed by the caller, as getFiles does.
        val sql = QueryBuilder.create(100)
            .selectColumns("documents", false, *COLUMNS)
            .from("documents")
        applyFileFilters(sql, fileTypes, photoFileableTypes)
        if (documentIds.isPresent) {
            sql.whereIn("documents", "_id", documentIds.get())
        }
        if (!fileableIds.isEmpty()) {
            sql.whereIn("documents", "fileable_id", fileableIds)
        }
        if (fileableType.isPresent) {
            sql.whereString("documents", "fileable_type", fileableType.get())
        }
        if (downloaded.isPresent) {
            sql.whereBoolean("documents", "downloaded", downloaded.get())
        }
        return cacheManager
            .database
            .query(sql.toString(), *COLUMN_TYPES) as DataRow
    }

    /**
     * @param fileTypesForDownloadMode File types that should be included in the query.
     * @param photoFileableTypes       Fileable types whose photos should be included; no photo
     * filter if empty.
     * @param ignoreIgnored            Whether documents marked as ignored are left out.
     * @return [DataRow] of matching PKs.
     */
    override fun fetchFacetsFiltered(
        fileTypesForDownloadMode: Set<String>,
        photoFileableTypes: Set<String>,
        ignoreIgnored: Boolean
    ): DataRow {
        // Selects only _id for rows not yet downloaded; rows marked ignored are also excluded when
        // ignoreIgnored is true.
        val selectBuilder = QueryBuilder
            .create(50)
            .selectColumns("documents", false, "_id")
            .from("documents")
        applyFileFilters(selectBuilder, fileTypesForDownloadMode, photoFileableTypes)
        selectBuilder.whereBoolean("documents", "downloaded", false)
        if (ignoreIgnored) {
            selectBuilder.whereBoolean("documents", "ignored", false)
        }
        return cacheManager.database.query(
            selectBuilder.toString(),
            TypedCursor.ColumnType.LONG
        ) as DataRow
    }

    /**
     * @param fileTypesForDownloadMode File types that should be included in the query.
     * @param photoFileableTypes       Fileable types whose photos should be included; no photo
     * filter if empty.
     * @return [DataRow] with the total size of the matching documents not yet downloaded.
     */
    override fun fetchFacets(
        fileTypesForDownloadMode: Set<String>,
        photoFileableTypes: Set<String>
    ): DataRow {
        // Returns a single SUM(size) value over matching rows not yet downloaded; unlike
        // fetchFacetsFiltered, ignored rows are counted.
        val selectBuilder = QueryBuilder
            .create(60)
            .selectSum("documents", "size")
            .from("documents")
        applyFileFilters(selectBuilder, fileTypesForDownloadMode, photoFileableTypes)
        selectBuilder.whereBoolean("documents", "downloaded", false)
        return cacheManager.database.query(
            selectBuilder.toString(),
            TypedCursor.ColumnType.LONG
        ) as DataRow
    }

    /**
     * @param selectBuilder            SelectBuilder to append the conditions.
     * @param fileTypesForDownloadMode File types that should be included in the query.
     * @param photoFileableTypes       Fileable types whose photos should be included; no photo
     * filter if empty.
     */
    private fun applyFileFilters(
        selectBuilder: QueryBuilder,
        fileTypesForDownloadMode: Set<String>,
        photoFileableTypes: Set<String>
    ) {
        // With photo types given, documents is inner-joined to itself as documents2 on _id. The
        // join condition holds file_type = 'photo', a documents2.fileable_type match against
        // photoFileableTypes, and a sub-condition file_type != 'photo'.
        if (!photoFileableTypes.isEmpty()) {
            val onClause = Join("documents", "documents2", "_id", "documents", "_id")
            val fileableTypes = Condition.newAnd()
                .addCondition("documents2", "file_type", Operator.EQUAL, "photo")
            fileableTypes.targetInConditions.add(
                Pair(Operator.EQUAL, Pair<String, Iterable<*>?>(
                "documents2.fileable_type",
                photoFileableTypes
            )))
            val nonPhotoDocument = Condition.newAnd()
                .addCondition("documents2", "file_type", Operator.NOTEQUAL, "photo")
            fileableTypes.subConditions.add(nonPhotoDocument)
            selectBuilder.innerJoin(onClause.addCondition(fileableTypes))
        }
        // An empty set leaves file types unrestricted.
        if (!fileTypesForDownloadMode.isEmpty()) {
            // Restrict to the given file types.
            selectBuilder.whereIn("documents", "file_type", fileTypesForDownloadMode)
        }
    }

    /**
     * Marks one row as downloaded and clears its ignored flag, so it leaves the download facets.
     */
    override fun invalidate(key: Long) {
        val updateFields = TypedContentValues()
        updateFields.putBoolean("downloaded", true)
        updateFields.putBoolean("ignored", false)
        val updateAsQuery = Lists.newArrayList(TableInsert("documents", Lists.newArrayList(updateFields)))
        cacheManager.database.update(updateAsQuery, QueryBuilder.equalsLong("documents", "_id", key))
    }

    /**
     * Only sets ignored; the row stays and is still counted by fetchFacets, but
     * fetchFacetsFiltered with ignoreIgnored leaves it out.
     */
    override fun remove(key: Long) {
        val updateFields = TypedContentValues()
        updateFields.putBoolean("ignored", true)
        val updateAsQuery = Lists.newArrayList(TableInsert("documents", Lists.newArrayList(updateFields)))
        cacheManager.database.update(updateAsQuery, QueryBuilder.equalsLong("documents", "_id", key))
    }

    /**
     * Deletes documents whose parent row is missing, with one buildFileableQuery per parent table
     * and fileable_type pair across seven tables.
     */
    override fun refresh() {
        TableUtils.deleteOrphanRows(
            cacheManager.database,
            "documents",
            buildFileableQuery("accessories", "accessory"),
            buildFileableQuery("assembly_themes", "accessorization::theme"),
            buildFileableQuery("categories", "category"),
            buildFileableQuery("furnitures", "furniture"),
            buildFileableQuery("shades", "shade"),
            buildFileableQuery("structures", "structure"),
            buildFileableQuery("themes", "theme")
        )
    }
}
