/*
 * Gathers the SQL for the documents table and its documents_temp copy, whose creation statements
 * both come from DocumentTableCreator and so share one column list and unique key. The other
 * values are ascending CREATE INDEX IF NOT EXISTS statements; an index on a missing table fails,
 * so a table statement must run before its indexes.
 */
package com.talrerel.osmose.core.database.index.tables

import com.talrerel.osmose.core.database.index.SqlIndexes
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

object DocumentIndexes {
    @JvmStatic
    val createTableSql: String = DocumentTableCreator.createTable("documents")
    @JvmStatic
    val fileableIndex = SqlIndexes.createIndex(
        "documents", SortOrder.ASC,
        "fileable_id",
        "file_type",
        "fileable_type"
    )
    /**
     * Same columns as fileableIndex but led by file_type, so filters on file_type alone can use
     * it; its name differs, so both indexes coexist.
     */
    @JvmStatic
    val fileTypeIndex = SqlIndexes.createIndex(
        "documents", SortOrder.ASC,
        "file_type",
        "fileable_type",
        "fileable_id"
    )
    @JvmStatic
    val downloadedIndex = SqlIndexes.createIndex(
        "documents", SortOrder.ASC,
        "downloaded",
        "ignored"
    )
    @JvmStatic
    val internalIndex = SqlIndexes.createIndex(
        "documents", SortOrder.ASC,
        "internal_id",
        "internal_type"
    )

    object TempDocumentIndexes {
        @JvmStatic
        val createTempTableSql = DocumentTableCreator.createTable("documents_temp")
        @JvmStatic
        val tempIndex = SqlIndexes.createIndex(
            "documents_temp", SortOrder.ASC,
            "internal_id",
            "internal_type",
            "last_modification"
        )
    }

    /** Builds the documents table creation statement for a given table name. */
    object DocumentTableCreator {
        @JvmStatic
        fun createTable(tableName: String): String {
            // Without IF NOT EXISTS this fails on an existing table; the unique clause aborts
            // inserts repeating an internal_type, fileable_type, internal_id triple.
            return "CREATE TABLE " + tableName +
                " (_id INTEGER PRIMARY KEY,internal_id INTEGER,internal_type TEXT,url VARCHAR,size INTEGER,position INTEGER,fileable_id INTEGER,fileable_type VARCHAR,file_type VARCHAR,directory VARCHAR,downloaded BOOLEAN NOT NULL,ignored BOOLEAN NOT NULL,last_modification DATETIME," +
                SqlIndexes.createUniqueConstraint("internal_type", "fileable_type", "internal_id") +
                " )"
        }
    }
}
