/*
 * Keeps a one-column table of bookmarked furniture ids. It creates and drops the table, reads it
 * either as a cached stream or as a single lookup, and adds or removes ids in batches. Reads query
 * storageManager.database directly. Writes are wrapped in Completables whose nested Action classes
 * run one transaction per call, so nothing is written until the Completable is subscribed.
 * createTables must have run before any read or write.
 */
package com.talrerel.osmose.core.cart

import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

class BookmarkMigration(storageManager: StorageDatabase) :
        SchemaMigration(storageManager, null) {

    override fun createTables() {
        // As an SQLite INTEGER PRIMARY KEY, furniture_id must be unique, so each furniture id can
        // be bookmarked only once.
        storageManager.database.execute(
            "CREATE TABLE " + BOOKMARKS_TABLE_NAME + " (" +
                    FURNITURE_ID_COLUMN + " INTEGER PRIMARY KEY " +
                    ")")
        // The index name is built from the table name, giving bookmarks_furniture_id_idx; SQLite
        // drops it along with the table when dropTables runs.
        storageManager.database.execute("CREATE INDEX " + BOOKMARKS_TABLE_NAME + "_furniture_id_idx ON " + BOOKMARKS_TABLE_NAME + "(" + FURNITURE_ID_COLUMN + " ASC)")
    }

    override fun dropTables() {
        TableUtils.dropTable(storageManager.database, BOOKMARKS_TABLE_NAME, true)
    }

    /**
     * Because of cache(), only the first subscriber runs the query; later subscribers to the same
     * returned Flowable replay the ids read then, so rows saved afterwards show up only through a
     * new call.
     */
    fun observeFurnitureIds(): Flowable<Long> {
        // The query runs on the subscribing thread, since there is no subscribeOn; observeOn hands
        // each id to the computation scheduler, and BUFFER queues ids the consumer has not yet
        // requested.
        return Flowable.create(object : FlowableOnSubscribe<Long> {

            override fun subscribe(emitter: FlowableEmitter<Long>) {
                val cursor = storageManager.database.query(
                        QueryBuilder.create(20).selectColumns(BOOKMARKS_TABLE_NAME, true, FURNITURE_ID_COLUMN).from(BOOKMARKS_TABLE_NAME).toString(),
                        TypedCursor.ColumnType.LONG
                )
                try {
                    // Checking isCancelled before each row stops the scan early for a cancelled
                    // subscriber, which then receives no onComplete.
                    while (!emitter.isCancelled && cursor.moveToNext()) {
                        emitter.onNext(cursor.getLong(0))
                    }
                    if (!emitter.isCancelled) emitter.onComplete()
                } catch (e: Exception) {
                    emitter.onError(e)
                } finally {
                    cursor.close()
                }
            }
        }, BackpressureStrategy.BUFFER).observeOn(Schedulers.computation()).cache()
    }

    /**
     * Runs synchronously; returns true when at least one row holds the id and false otherwise, and
     * the cursor is closed either way.
     */
    fun containsFurniture(furnitureId: Long): Boolean {
        val cursor = storageManager.database.query(
                QueryBuilder.create(20)
                        .selectColumns(BOOKMARKS_TABLE_NAME, false, FURNITURE_ID_COLUMN)
                        .from(BOOKMARKS_TABLE_NAME)
                        .whereLong(BOOKMARKS_TABLE_NAME, FURNITURE_ID_COLUMN, furnitureId)
                        .toString())
        try {
            return cursor.moveToNext()
        } finally {
            cursor.close()
        }
    }

    /**
     * A List<Long> fits the actions' List<Number> parameter because Kotlin's List is covariant.
     */
    fun saveBookmarks(furnitureIds: List<Long>): Completable =
        Completable.fromAction(AddBookmarksAction(this, furnitureIds))

    fun deleteBookmarks(furnitureIds: List<Long>): Completable =
        Completable.fromAction(RemoveBookmarksAction(this, furnitureIds))

    class AddBookmarksAction(private val migration: BookmarkMigration, private val furnitureIds: List<Number>) : Action {

        override fun run() {
            try {
                migration.storageManager.database.beginTransaction()
                val tableInserts = ArrayList<TableInsert>()
                val contentValuesList = ArrayList<TypedContentValues>()

                furnitureIds.forEach { id ->
                    val currentFurnitureId = id.toLong()
                    val contentValues = TypedContentValues()
                    contentValues.putLong(FURNITURE_ID_COLUMN, currentFurnitureId)
                    contentValuesList.add(contentValues)
                }
                tableInserts.add(TableInsert(BOOKMARKS_TABLE_NAME, contentValuesList))
                val result = migration.storageManager.database.insert(tableInserts)

                // Any negative id in the result, e.g. [5, -1], throws before
                // setTransactionSuccessful, so endTransaction closes a transaction not marked
                // successful and the Completable fails with that exception.
                for (id in result) {
                    if (id.toLong() < 0) {
                        throw RuntimeException("Cannot add to bookmarks : " + this.furnitureIds)
                    }
                }

                migration.storageManager.database.setTransactionSuccessful()
            } finally {
                migration.storageManager.database.endTransaction()
            }
        }
    }

    /**
     * Issues one delete per id, all inside a single transaction.
     */
    class RemoveBookmarksAction(private val migration: BookmarkMigration, private val furnitureIds: List<Number>) : Action {

        override fun run() {
            try {
                migration.storageManager.database.beginTransaction()
                for (id in furnitureIds) {
                    val currentFurnitureId = id.toLong()
                    val result = migration.storageManager.database.delete(BOOKMARKS_TABLE_NAME,
                            QueryBuilder.equalsLong(BOOKMARKS_TABLE_NAME, FURNITURE_ID_COLUMN, currentFurnitureId))
                    // Only a negative result throws; a result of zero lets the loop go on to the
                    // next id.
                    if (result < 0) {
                        throw RuntimeException("Cannot remove from bookmarks : " + this.furnitureIds)
                    }
                }
                migration.storageManager.database.setTransactionSuccessful()
            } finally {
                migration.storageManager.database.endTransaction()
            }
        }
    }

    companion object {

        private val BOOKMARKS_TABLE_NAME = "bookmarks"
        private val FURNITURE_ID_COLUMN = "furniture_id"
    }
}
