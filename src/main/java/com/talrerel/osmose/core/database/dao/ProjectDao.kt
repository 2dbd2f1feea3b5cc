package com.talrerel.osmose.core.database.dao

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.cache2.CacheFiles
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.dao.ProjectDao as ProjectStore
import com.talrerel.osmose.core.cart.SchemaMigration
import com.talrerel.osmose.core.cart.StorageDatabase
import com.talrerel.osmose.core.configuration.DateFormats
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.index.ProjectTagIndexes.TempProjectTagIndexes
import com.talrerel.osmose.core.storage.schema.TriggerSchemas
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.application.DirectoryType
import com.talrerel.osmose.core.model.enums.project.ProjectSorting
import com.talrerel.osmose.core.model.enums.project.SearchField
import com.talrerel.osmose.core.model.interfaces.Taggable
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting
import com.talrerel.osmose.core.model.objects.runtime.LocalTag
import com.talrerel.osmose.core.model.objects.runtime.Project
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectField
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch

import java.io.File

/**
 * Keeps projects in the project table, links projects to configurations in
 * project_config_relationship, and uses TempProjectTagLinks as scratch space for multi-field
 * searches; every method runs its SQL through storageManager.database.
 */
class ProjectDao(
    storageManager: StorageDatabase,
    dataLayer: DataLayer.DataLayerType,
) : SchemaMigration(storageManager, dataLayer), ProjectStore {
    /**
     * Returns projectId when a project row was deleted and -1 when no row matched. Files are
     * gathered first and removed only after the row is deleted.
     */
    override fun delete(projectId: Long): Long {
        val captureStore = DataLayer.environments()
        // Capture files of both USER and WHITEPAGE types are listed before the row goes, so the
        // paths are still known once the project no longer exists.
        val captureFiles: MutableList<File> =
            captureStore.listCaptureFiles(BaseCapture.CaptureType.USER, projectId).toMutableList()
        captureFiles.addAll(
            captureStore.listCaptureFiles(
                BaseCapture.CaptureType.WHITEPAGE,
                projectId,
            ),
        )
        // The project_photo path must be read before the delete, because it is stored only in the
        // row being removed; the FILE column type lets the cursor hand it back as an Optional
        // file.
        val projectCursor =
            storageManager.database.query(
                QueryBuilder.create(30)
                    .selectColumns(
                        "project",
                        false,
                        *arrayOf("project_photo"),
                    )
                    .from("project")
                    .whereLong("project", "_id", projectId)
                    .toString(),
                TypedCursor.ColumnType.FILE,
            )
        try {
            while (projectCursor.moveToNext()) {
                val screenShotFile = projectCursor.getOptionalFile(0)
                // A project without a photo gives an absent Optional, which adds nothing to the
                // list.
                if (screenShotFile.isPresent) {
                    captureFiles.add(screenShotFile.get())
                }
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            projectCursor.close()
        }
        var result = projectId
        try {
            // If delete throws, setTransactionSuccessful is skipped and endTransaction in the
            // finally block still runs, so the transaction is closed either way.
            storageManager.database.beginTransaction()
            val updated: Int = storageManager.database.delete(
                "project",
                QueryBuilder.equalsLong("project", "_id", projectId),
            )
            // delete reports the number of rows removed; zero means no project had this id, so the
            // result becomes -1.
            if (updated <= 0) {
                result = -1
            }
            storageManager.database.setTransactionSuccessful()
        } finally {
            storageManager.database.endTransaction()
        }
        // The collected files are removed whatever the result was, including when no row matched.
        // Missing files are skipped and the boolean returned by File.delete is ignored.
        for (file in captureFiles) {
            if (file.exists()) {
                file.delete()
            }
        }
        return result
    }

    /**
     * The project table is created first, because the delete trigger that follows is built on it.
     * The scratch link table gets an index on project_id, which the correlated EXISTS in search
     * filters on.
     */
    override fun createTables() {
        storageManager.database.execute(
            "CREATE TABLE project (_id INTEGER PRIMARY KEY,name TEXT,updated_at DATETIME NOT NULL,environment_type TEXT,project_photo TEXT,is_visible BOOLEAN )",
        )
        storageManager.database.execute(
            TriggerSchemas.ProjectDeleteTrigger.projectDeleteCleanupSql,
        )
        storageManager.database.execute(
            "CREATE TABLE TempProjectTagLinks (_id INTEGER PRIMARY KEY,project_id INTEGER,category INTEGER )",
        )
        storageManager.database.execute(TempProjectTagIndexes.projectIdIndex)
    }

    /**
     * Besides dropping both tables, this removes the project screenshot cache directory, so stored
     * photo files do not outlive their rows.
     */
    override fun dropTables() {
        TableUtils.dropTable(storageManager.database, "project", true)
        TableUtils.dropTable(storageManager.database, "TempProjectTagLinks", true)
        Model.files().delete(CacheFiles.cacheDirectory(DirectoryType.PROJECT_SCREENSHOT).absolutePath)
    }

    /**
     * withData limits results to visible projects, and projectId narrows them to one row. Each
     * active non-price search field must match for a project to be returned. The result is ordered
     * by the current ItemSorting choice.
     */
    override fun search(
        withData: Boolean,
        projectId: Optional<Long>,
        searchValues: Optional<ProjectSearch>,
    ): DataRow {
        val searchTagFields: MutableList<ProjectField> = Lists.newArrayList()
        if (searchValues.isPresent) {
            for (field in searchValues.get().activatedPredefinedFields()) {
                // Price fields never become row filters here; only text-based fields go through
                // the scratch table. The !== identity check is enough for enum constants.
                if (field.predefined.get() !== SearchField.PRICE) {
                    searchTagFields.add(field)
                }
            }
        }
        // With no text fields, the scratch table is neither touched nor joined.
        val needsTagJoin: Boolean = searchTagFields.isNotEmpty()
        if (needsTagJoin) {
            // Fill the temporary table with the projects matched by each search field
            storageManager.database.delete("TempProjectTagLinks", null)
            var unionQuery: QueryBuilder? = null
            var tagIndex = 0
            for (field in searchTagFields) {
                val tagQuery: QueryBuilder
                // CUSTOM_TAGS, CUSTOMER and USER_LOGIN match tag names of the matching category,
                // NAME matches the project name with a contains-style LIKE, and any other field
                // throws.
                when (field.predefined.get()) {
                    SearchField.CUSTOM_TAGS -> tagQuery = buildTagLinkQuery(
                        tagIndex,
                        LocalTag.ProjectTagCategory.CUSTOM,
                        field.textMainValue.get()
                    )
                    SearchField.CUSTOMER -> tagQuery = buildTagLinkQuery(
                        tagIndex,
                        LocalTag.ProjectTagCategory.CUSTOMER_NAME,
                        field.textMainValue.get()
                    )
                    SearchField.NAME -> tagQuery = QueryBuilder.create(50)
                        .selectColumns(
                            "project",
                            true,
                            *arrayOf("_id"),
                        )
                        .selectValue(tagIndex.toLong())
                        .from("project")
                        .appendCondition(
                            "project",
                            "name",
                            QueryBuilder.Operator.LIKE,
                            QueryBuilder.containsLike(field.textMainValue.get()),
                        )
                    SearchField.USER_LOGIN -> tagQuery = buildTagLinkQuery(
                        tagIndex,
                        LocalTag.ProjectTagCategory.USER_LOGIN,
                        field.textMainValue.get()
                    )
                    else -> throw IllegalArgumentException("Unsupported search field : " + field.predefined.get())
                }
                // The first field's query becomes the base, and each later one is appended to it
                // with union, so a single INSERT ... SELECT fills the table.
                if (unionQuery == null) {
                    unionQuery = tagQuery
                } else {
                    unionQuery.union(tagQuery)
                }
                // The index numbers fields 0, 1, 2 and so on in list order, so the rows of
                // different fields carry distinct second values.
                tagIndex++
            }
            if (unionQuery != null) {
                // The category column receives the field index from selectValue, not a tag
                // category.
                storageManager.database.execute(
                    QueryBuilder.create(1000)
                        .insertInto(
                            "TempProjectTagLinks",
                            unionQuery,
                            *arrayOf(
                                "project_id",
                                "category",
                            ),
                        )
                        .toString(),
                )
            }
        }
        val query: QueryBuilder = QueryBuilder.create(30)
            .selectColumns(
                "project",
                false,
                *arrayOf<String>(),
            )
            .from("project")
        // Per project, the grouped scratch rows must reach the number of search fields. Example
        // with CUSTOMER as field 0 and NAME as field 1: project 7 matching both yields (7,0) and
        // (7,1), and 2 >= 2 keeps it; project 9 matching only the customer yields (9,0), and 1 < 2
        // drops it.
        if (needsTagJoin) {
            query.whereExists(
                QueryBuilder.create(80)
                    .selectColumns("TempProjectTagLinks", true, *arrayOf("category"))
                    .from("TempProjectTagLinks")
                    .whereColumnEquals("TempProjectTagLinks", "project_id", "project", "_id")
                    .groupBy("TempProjectTagLinks", "project_id")
                    .having(
                        QueryBuilder.Operator.MORE_OR_EQUAL,
                        searchTagFields.size.toLong(),
                    ),
            )
        }
        if (projectId.isPresent) {
            query.whereLong("project", "_id", projectId.get())
        }
        if (withData) {
            query.whereBoolean("project", "is_visible", java.lang.Boolean.valueOf(true))
        }
        // A null sorting skips this whole block and ends in the exception at the bottom. PRICE and
        // PRICE_INVERSED return rows without any ORDER BY.
        val sorting: ProjectSorting? = ItemSorting.projectSorting()
        if (sorting != null) {
            when (sorting) {
                ProjectSorting.DATE -> query.orderBy("project", "updated_at", QueryBuilder.SortOrder.ASC)
                ProjectSorting.DATE_INVERSED -> query.orderBy("project", "updated_at", QueryBuilder.SortOrder.DESC)
                ProjectSorting.NAME -> query.orderBy("project", "name", QueryBuilder.SortOrder.ASC)
                ProjectSorting.NAME_INVERSED -> query.orderBy("project", "name", QueryBuilder.SortOrder.DESC)
                ProjectSorting.PRICE, ProjectSorting.PRICE_INVERSED -> {
                    // Price sorting is not applied to the query
                }
                else -> throw IllegalArgumentException("Unsupported project sorting : " + ItemSorting.projectSorting())
            }
            // The cursor is typed as one LONG column followed by four STRING columns.
            return storageManager.database.query(
                query.toString(),
                TypedCursor.ColumnType.LONG,
                TypedCursor.ColumnType.STRING,
                TypedCursor.ColumnType.STRING,
                TypedCursor.ColumnType.STRING,
                TypedCursor.ColumnType.STRING,
            )
        }

        // Reached only when no project sorting is set; the message then shows null.
        throw IllegalArgumentException("Unsupported project sorting : " + ItemSorting.projectSorting())
    }

    /**
     * Returns only project ids; projectFilter limits them to rows with is_visible set to true.
     */
    override fun findAll(projectFilter: Boolean): DataRow {
        val query: QueryBuilder = QueryBuilder.create(40)
            .selectColumns(
                "project",
                true,
                *arrayOf("_id"),
            )
            .from("project")
        if (projectFilter) {
            query.whereBoolean("project", "is_visible", java.lang.Boolean.valueOf(true))
        }
        return storageManager.database.query(query.toString(), TypedCursor.ColumnType.LONG)
    }

    /**
     * Reads the relationship table rather than project, returning config_id and project_id pairs,
     * both as LONG, for the given project ids.
     */
    override fun findByIds(projectIds: Set<Long>): DataRow {
        val query: QueryBuilder = QueryBuilder.create(60)
            .selectColumns(
                "project_config_relationship",
                true,
                *arrayOf(
                    "config_id",
                    "project_id",
                ),
            )
            .from("project_config_relationship")
            .whereIn(
                "project_config_relationship",
                "project_id",
                projectIds,
            )
        return storageManager.database.query(query.toString(), TypedCursor.ColumnType.LONG, TypedCursor.ColumnType.LONG)
    }

    /**
     * updated_at is stamped with the current database-format date. An absent photo is stored as
     * null through orNull. The new row id is the first element returned by insert.
     */
    override fun save(project: Project, isVisible: Boolean): Long {
        val values: MutableList<TypedContentValues> = ArrayList(1)
        val request: MutableList<TableInsert> = ArrayList(1)
        val rowValues = TypedContentValues()
        rowValues.putString(
            "updated_at",
            DateFormats.currentDbDate()
        )
        rowValues.putString("name", project.name())
        rowValues.putString(
            "environment_type",
            project.environment().type().dbValue()
        )
        rowValues.putString(
            "project_photo",
            project.photo().orNull()
        )
        rowValues.putBoolean(
            "is_visible",
            java.lang.Boolean.valueOf(isVisible)
        )
        values.add(rowValues)
        request.add(TableInsert("project", values))
        return storageManager.database.insert(request)[0]
    }

    /**
     * Only name and project_photo are rewritten. updated_at, environment_type and is_visible keep
     * their stored values.
     */
    override fun update(project: Project) {
        val values: MutableList<TypedContentValues> = ArrayList(1)
        val request: MutableList<TableInsert> = ArrayList(1)
        val rowValues = TypedContentValues()
        rowValues.putString("name", project.name())
        rowValues.putString(
            "project_photo",
            project.photo().orNull()
        )
        values.add(rowValues)
        request.add(TableInsert("project", values))
        storageManager.database.update(
            request,
            QueryBuilder.equalsLong("project", "_id", java.lang.Long.valueOf(project.id())),
        )
    }

    override fun addMembers(projectId: Long, configurationIds: List<Long>) {
        // Returning early means an empty list never issues an insert with no rows.
        if (configurationIds.isEmpty()) {
            return
        }
        val values: MutableList<TypedContentValues> = ArrayList(configurationIds.size)
        val request: MutableList<TableInsert> = ArrayList(1)
        // Each configuration id becomes its own row in one TableInsert, so duplicates in the list
        // are inserted as given.
        for (configurationId in configurationIds) {
            val idLong: Long = configurationId
            val row = TypedContentValues()
            row.putLong("project_id", projectId)
            row.putLong("config_id", idLong)
            values.add(row)
        }
        request.add(
            TableInsert(
                "project_config_relationship",
                values,
            ),
        )
        storageManager.database.insert(request)
    }

    override fun removeMembers(projectId: Long, configurationIds: List<Long>) {
        val deleteQuery: QueryBuilder = QueryBuilder.create(70)
        // The DELETE is written straight into the builder's buffer so the usual where helpers can
        // append the conditions.
        deleteQuery.query.append("DELETE FROM ").append("project_config_relationship")
        val whereQuery: QueryBuilder = deleteQuery.whereLong(
            "project_config_relationship",
            "project_id",
            projectId,
        )
        // An empty list adds no config_id filter, so every link of the project is removed. For
        // example, (5, []) clears every configuration of project 5, while (5, [2, 3]) removes only
        // those two links.
        if (!configurationIds.isEmpty()) {
            whereQuery.whereIn(
                "project_config_relationship",
                "config_id",
                configurationIds,
            )
        }
        storageManager.database.execute(whereQuery.toString())
    }

    /**
     * bindId is selected as a constant so each returned taggable_id carries its field's index for
     * the HAVING count in search.
     */
    private fun buildTagLinkQuery(
        bindId: Int,
        tagCategory: LocalTag.ProjectTagCategory,
        tagValue: String,
    ): QueryBuilder {
        // Rows come out as (taggable_id, bindId), matching the project_id and category columns
        // that search inserts into.
        val tagLinkQuery: QueryBuilder = QueryBuilder.create(
            60,
        ).selectColumns(
            "local_tag_link",
            true,
            *arrayOf("taggable_id"),
        ).selectValue(bindId.toLong())
            .from("local_tag_link")
        // Joining local_tag to local_tag_link through tag_id, restricted to one category, ensures
        // only tags of that kind are matched.
        val onQuery: QueryBuilder.Join = QueryBuilder.Join("local_tag", "_id", "local_tag_link", "tag_id")
            .onEquals("local_tag", "category", tagCategory.dbValue)
        // tagValue is used as the LIKE pattern unchanged, unlike the NAME branch, which wraps its
        // value with containsLike. The taggable_type filter keeps links that belong to other
        // taggable kinds out of the results.
        return tagLinkQuery
            .innerJoin(
                onQuery.addCondition(QueryBuilder.Condition.newAnd().addCondition(
                    "local_tag",
                    "name",
                    QueryBuilder.Operator.LIKE,
                    tagValue,
                )),
            )
            .whereString(
                "local_tag_link",
                "taggable_type",
                Taggable.TaggableType.PROJECT.dbValue,
            )
    }
}
