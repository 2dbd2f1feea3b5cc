/*
 * Builds index values for three capture tables with SqlIndexes.createIndex, one nested object per
 * table. Each value is computed once, when its object is first accessed, and is exposed to Java as
 * a static field through @JvmStatic. Callers read these fields; nothing here runs them against a
 * database.
 */
package com.talrerel.osmose.core.storage.schema

import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.index.SqlIndexes

object CaptureIndexes {

    /**
     * All five user_capture values use the same arguments: project_id, ascending.
     */
    object UserCaptureIndexes {
        @JvmStatic val userCaptureOrder1 = SqlIndexes.createIndex("user_capture", QueryBuilder.SortOrder.ASC, "project_id")
        @JvmStatic val userCaptureOrder2 = SqlIndexes.createIndex("user_capture", QueryBuilder.SortOrder.ASC, "project_id")
        @JvmStatic val userCaptureOrder3 = SqlIndexes.createIndex("user_capture", QueryBuilder.SortOrder.ASC, "project_id")
        @JvmStatic val userCaptureOrder4 = SqlIndexes.createIndex("user_capture", QueryBuilder.SortOrder.ASC, "project_id")
        @JvmStatic val userCaptureOrder5 = SqlIndexes.createIndex("user_capture", QueryBuilder.SortOrder.ASC, "project_id")
    }

    /**
     * The six whitepage_capture values likewise all use project_id, ascending.
     */
    object WhitepageCaptureIndexes {
        @JvmStatic val whitepageCaptureOrder1 = SqlIndexes.createIndex("whitepage_capture", QueryBuilder.SortOrder.ASC, "project_id")
        @JvmStatic val whitepageCaptureOrder2 = SqlIndexes.createIndex("whitepage_capture", QueryBuilder.SortOrder.ASC, "project_id")
        @JvmStatic val whitepageCaptureOrder3 = SqlIndexes.createIndex("whitepage_capture", QueryBuilder.SortOrder.ASC, "project_id")
        @JvmStatic val whitepageCaptureOrder4 = SqlIndexes.createIndex("whitepage_capture", QueryBuilder.SortOrder.ASC, "project_id")
        @JvmStatic val whitepageCaptureOrder5 = SqlIndexes.createIndex("whitepage_capture", QueryBuilder.SortOrder.ASC, "project_id")
        @JvmStatic val whitepageCaptureOrder6 = SqlIndexes.createIndex("whitepage_capture", QueryBuilder.SortOrder.ASC, "project_id")
    }

    /**
     * The three whitepage_capture_mask values are keyed on capture_id instead of project_id, still
     * ascending.
     */
    object WhitepageCaptureMaskIndexes {
        @JvmStatic val whitepageMaskOrder1 = SqlIndexes.createIndex("whitepage_capture_mask", QueryBuilder.SortOrder.ASC, "capture_id")
        @JvmStatic val whitepageMaskOrder2 = SqlIndexes.createIndex("whitepage_capture_mask", QueryBuilder.SortOrder.ASC, "capture_id")
        @JvmStatic val whitepageMaskOrder3 = SqlIndexes.createIndex("whitepage_capture_mask", QueryBuilder.SortOrder.ASC, "capture_id")
    }
}
