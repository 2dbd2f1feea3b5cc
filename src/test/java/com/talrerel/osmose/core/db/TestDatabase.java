/*
 * Backs the core's database interface with an Android SQLite database held only in memory, so each
 * instance starts empty. Inserts and updates unpack the core's typed value maps into
 * ContentValues. Queries wrap the raw cursor in a TypedCursor subclass that reads columns by
 * index. Transactions pass straight through to the database.
 */
package com.talrerel.osmose.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrerel.osmose.core.database.TableInsert;
import com.talrerel.osmose.core.database.TypedContentValues;
import com.talrerel.osmose.core.database.TypedCursor;
import com.talrerel.osmose.core.database2.DatabaseImplementation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test fixture: an in-memory Android SQLite database behind the core's database interface. */
public final class TestDatabase implements DatabaseImplementation {
  /**
   * A null path gives an in-memory database that lives only as long as this object.
   */
  private final SQLiteDatabase db = SQLiteDatabase.create(null);

  @Override public int delete(String table, String where) { return db.delete(table, where, null); }
  /**
   * Returns one row id per value set, in the order of the inserts and of each insert's rows.
   * insertOrThrow throws SQLException on failure instead of returning -1.
   */
  @Override public List<Long> insert(List<TableInsert> inserts) {
    final List<Long> ids = new ArrayList<>();
    for (TableInsert insert : inserts) {
      for (TypedContentValues values : insert.contentValuesList) ids.add(insert(insert.tableName, values));
    }
    return ids;
  }
  @Override public long insert(String table, TypedContentValues values) { return db.insertOrThrow(table, null, values(values)); }
  /**
   * The same where clause is applied to every value set, and the total count of changed rows is
   * returned.
   */
  @Override public int update(List<TableInsert> inserts, String where) {
    int count = 0;
    for (TableInsert insert : inserts) {
      for (TypedContentValues values : insert.contentValuesList) count += db.update(insert.tableName, values(values), where, null);
    }
    return count;
  }
  /**
   * The column types tell the typed cursor how to read each column, by position.
   */
  @Override public TypedCursor query(String sql, TypedCursor.ColumnType... columns) { return new Rows(db.rawQuery(sql, null), columns); }
  @Override public TypedCursor query(String sql, String[] args, TypedCursor.ColumnType... columns) { return new Rows(db.rawQuery(sql, args), columns); }
  @Override public void beginTransaction() { db.beginTransaction(); }
  @Override public void setTransactionSuccessful() { db.setTransactionSuccessful(); }
  @Override public void execute(String sql) { db.execSQL(sql); }
  @Override public void endTransaction() { db.endTransaction(); }

  /**
   * Copies each typed map into ContentValues. If a key appeared in more than one map, the later
   * loop would overwrite it, with strings last.
   */
  private static ContentValues values(TypedContentValues typed) {
    final ContentValues values = new ContentValues();
    for (Map.Entry<String, Boolean> e : typed.booleans.entrySet()) values.put(e.getKey(), e.getValue());
    for (Map.Entry<String, Double> e : typed.doubles.entrySet()) values.put(e.getKey(), e.getValue());
    for (Map.Entry<String, Integer> e : typed.integers.entrySet()) values.put(e.getKey(), e.getValue());
    for (Map.Entry<String, Float> e : typed.floats.entrySet()) values.put(e.getKey(), e.getValue());
    for (Map.Entry<String, Long> e : typed.longs.entrySet()) values.put(e.getKey(), e.getValue());
    for (Map.Entry<String, String> e : typed.strings.entrySet()) values.put(e.getKey(), e.getValue());
    return values;
  }

  private static final class Rows extends TypedCursor {
    private final Cursor cursor;
    Rows(Cursor cursor, ColumnType... columns) { super(columns); this.cursor = cursor; }
    @Override protected boolean moveCursor() { return cursor.moveToNext(); }
    @Override protected void closeCursor() { cursor.close(); }
    /**
     * new BigDecimal(double) keeps the double's exact binary value. Whole numbers like 250 still
     * compare equal to new BigDecimal("250").
     */
    @Override protected BigDecimal getDecimalOrNull(int i) { return cursor.isNull(i) ? null : new BigDecimal(cursor.getDouble(i)); }
    @Override protected Long readLong(int i) { return cursor.isNull(i) ? null : cursor.getLong(i); }
    /**
     * Booleans are stored as integers; any positive value reads as true, and SQL NULL reads as
     * null.
     */
    @Override protected Boolean readBoolean(int i) { return cursor.isNull(i) ? null : cursor.getLong(i) > 0; }
    /**
     * No null check is needed, because Cursor.getString already returns null for a null column.
     */
    @Override protected String readString(int i) { return cursor.getString(i); }
  }
}
