/*
 * Removes tables and rows: dropTable either drops a table or deletes from it with no condition,
 * and deleteOrphanRows gathers ids from queries and deletes the matching rows from a target table.
 */
package com.talrerel.osmose.core.database

import com.talrerel.osmose.core.database2.DatabaseImplementation
import com.talrerel.osmose.core.database.QueryBuilder.SqlUtils.inClause
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.LONG
import com.talrerel.osmose.core.util.CommonUtils
import com.talrerel.osmose.core.function.Consumer

object TableUtils {
    @JvmStatic
    fun dropTable(database: DatabaseImplementation, tableName: String, safely: Boolean) {
        if (safely) database.execute("DROP TABLE IF EXISTS $tableName")
        else database.delete(tableName, null)
    }

    @JvmStatic
    fun deleteOrphanRows(database: DatabaseImplementation, targetTable: String, vararg sqls: QueryBuilder) {
        // A set, so an id returned by several queries is deleted only once.
        val idsToDelete = HashSet<Long?>()
        for (sql in sqls) {
            val retrieveBulk = database.query(sql.toString(), LONG)
            // Read errors are swallowed and fetch() still runs in finally, so ids gathered before
            // a failure are kept and deleted.
            try { while (retrieveBulk.unloadIfLoaded()) idsToDelete.add(retrieveBulk.getLong(0)) }
            catch (ignored: Exception) { }
            finally { retrieveBulk.fetch() }
            val retrieveBulk2 = database.query(sql.toString(), LONG)
            try { while (retrieveBulk2.unloadIfLoaded()) idsToDelete.add(retrieveBulk2.getLong(0)) }
            catch (ignored: Exception)
            { }
            finally { retrieveBulk2.fetch() }
        }
        if (!idsToDelete.isEmpty()) {
            println("Database cleaning : deleting " + idsToDelete.size + " items from " + targetTable)
            // The ids are handed to partition with size 50000, and each chunk it passes on becomes
            // one delete with an _id IN condition.
            CommonUtils.partition(ArrayList(idsToDelete), 50000, Consumer { toDelete ->
                database.delete(targetTable, inClause(targetTable, "_id", toDelete))
            })
        }
    }
}
