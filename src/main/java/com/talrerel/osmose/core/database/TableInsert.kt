/*
 * Pairs a table name with the rows of values to insert there.
 */
package com.talrerel.osmose.core.database

class TableInsert(@JvmField val tableName: String, @JvmField val contentValuesList: List<TypedContentValues>)
