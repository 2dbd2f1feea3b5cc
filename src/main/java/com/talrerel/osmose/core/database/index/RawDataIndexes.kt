package com.talrerel.osmose.core.database.index

import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

/**
 * Indexes fo raw data caches.
 */
object RawDataIndexes {
    /**
     * Temporary raw data indexes over raw_string_1 and raw_long_1.
     */
    object TempRawDataIndexes {
        /** Index over raw data long column.  */
        @JvmStatic
        val longIndex = SqlIndexes.createIndex(
            "TempRawData",
            SortOrder.ASC,
            "raw_long_1"
        )

        /** Index over raw data string column.  */
        @JvmStatic
        val stringIndex = SqlIndexes.createIndex(
            "TempRawData",
            SortOrder.ASC,
            "raw_string_1"
        )
    }
}
