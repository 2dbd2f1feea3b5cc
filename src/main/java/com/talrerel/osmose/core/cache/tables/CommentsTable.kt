/*
 * Stores furniture comment payloads in the comments table and streams stored comments back for one
 * furniture. Writing goes through executeCall, which parses each payload into a Comment with
 * parseComment and copies its fields into a one-row TableInsert. Reading goes through
 * CommentsOnSubscribe, which runs queryByFurnitureId and turns each cursor row into a Comment with
 * readComment; both paths depend on the column order set in createTable. The two public mapper
 * objects let callers turn raw maps into ValueMap and ValueMap into Comment with the same parsing.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.LONG
import com.talrerel.osmose.core.database.TypedCursor.ColumnType.STRING
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.server.Comment
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Function

/**
 * This cache table takes care of persisting furniture comments into the database.
 */
class CommentsTable(cacheManager: DatabaseCache) : AbstractTable(cacheManager, null) {

  /**
   * id, furniture_id and rating are unwrapped with !!, so a payload missing any of them throws
   * NullPointerException; author and text are passed on as read.
   */
  private fun parseComment(commentHash: ValueMap): Comment {
    return Comment(
      commentHash.getLong("id")!!,
      commentHash.getLong("furniture_id")!!,
      commentHash.getString("author"),
      commentHash.getLong("rating")!!,
      commentHash.getString("text"))
  }

  /**
   * Creates the comments table and its furniture index.
   */
  public override fun createTable() {
    cacheManager.database.execute(
      "CREATE TABLE comments (_id INTEGER PRIMARY KEY," +
          "furniture_id INTEGER,author VARCHAR,rating INTEGER,text TEXT )")
    cacheManager.database.execute("CREATE INDEX comments_furniture_id_idx ON comments(furniture_id ASC)")
  }

  override fun recreateTable(dropIfExists: Boolean) {
    TableUtils.dropTable(
      cacheManager.database,
      "comments",
      dropIfExists)
  }

  override fun executeCall(call: ApiCall,
                           content: Flowable<ValueMap>): Flowable<TableInsert> {
    // Each payload gives a TableInsert with a single row; the lambda's last expression is the
    // value it returns.
    return content.map(
      Function { commentHash ->
        val rows = ArrayList<TypedContentValues>()
        val row = TypedContentValues()
        val comment: Comment = parseComment(
          commentHash)
        row.putLong("_id", comment.id())
        row.putLong("furniture_id", comment.furnitureId())
        row.putString("author", comment.author())
        row.putLong("rating", comment.rating())
        row.putString("text", comment.text())
        rows.add(row)
        TableInsert("comments", rows)

      })
  }

  override val headers: List<Pair<String, String>>
        get() {
    return Lists.newArrayList<Pair<String, String>>()
  }

  private fun queryByFurnitureId(furnitureId: Long?): TypedCursor {
    val query: QueryBuilder = QueryBuilder
      .create(400)
      .selectColumns("comments", true)
      .from("comments")
      .whereLong("comments", "furniture_id", furnitureId)
    // The five column types follow the table's column order _id, furniture_id, author, rating,
    // text, which readComment reads by index 0 to 4.
    return cacheManager.database.query(
      query
        .toString(),
      LONG,
      LONG,
      STRING,
      LONG,
      STRING)
  }

  private fun readComment(cursor: TypedCursor): Comment {
    return Comment(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4))
  }

  override val directory: String get() = "comments"

  /**
   * This subscription retrieves all the comments related to a specific furniture.
   */
  class CommentsOnSubscribe(private val table: CommentsTable, private val furnitureId: Long?) :
    FlowableOnSubscribe<Comment> {
    override fun subscribe(subscriber: FlowableEmitter<Comment>) {
      // The query runs before the try, so the finally block closes only a cursor that was opened.
      val cursor: TypedCursor = table.queryByFurnitureId(furnitureId)
      try {
        // isCancelled is checked before each row so a cancelled subscriber stops the cursor walk,
        // and onComplete is skipped after cancellation. Any exception while reading becomes
        // onError.
        while (!subscriber.isCancelled && cursor.moveToNext()) {
          subscriber.onNext(table.readComment(cursor))
        }
        if (!subscriber.isCancelled) {
          subscriber.onComplete()
        }
      } catch (e: Exception) {
        subscriber.onError(e)
      } finally {
        cursor.close()
      }
    }
  }

  /**
   * Wraps a raw content map into a value map.
   */
  object MapToRowMapper : Function<Map<String, Any?>, ValueMap?> {
    override fun apply(content: Map<String, Any?>): ValueMap? {
      return ValueMap(content, true)
    }
  }

  /**
   * Turns a comment payload into a comment.
   */
  class CommentRowMapper(private val table: CommentsTable) :
    Function<ValueMap, Comment?> {
    override fun apply(it: ValueMap): Comment? {
      return table.parseComment(it)
    }
  }
}
