/*
 * Adapts Android's SQLiteOpenHelper to the core DatabaseImplementation interface, so a schema
 * callback can run queries, inserts, updates, deletes and transactions on a local SQLite file. The
 * constructor links itself to the schema and opens the writable database at once, which can
 * trigger onCreate, onUpgrade and onOpen. While those callbacks run, activeDatabase points at the
 * database being set up. Schema code that calls back into this helper then uses that handle,
 * because writableDatabase has not been assigned yet. Query results are wrapped in a TypedCursor
 * subclass that reads typed columns by position.
 */
package com.talrerel.osmose.android.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrerel.osmose.core.database2.DatabaseCallback;
import com.talrerel.osmose.core.database2.DatabaseImplementation;
import com.talrerel.osmose.core.database.TableInsert;
import com.talrerel.osmose.core.database.TypedContentValues;
import com.talrerel.osmose.core.database.TypedCursor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base class for all local Databases
 * <p>
 * Defines input/output logic.
 */
public class DatabaseHelper extends SQLiteOpenHelper implements DatabaseImplementation {

    /**
     * Receives this helper in the constructor and is asked by the open-helper callbacks to build
     * or validate the tables.
     */
    protected final DatabaseCallback schema;

    private final boolean foreignKeysEnabled;
    private final SQLiteDatabase writableDatabase;

    /**
     * Non-null only while an open-helper callback runs; database() prefers it over
     * writableDatabase.
     */
    private SQLiteDatabase activeDatabase;

    DatabaseHelper(
        final Context c,
        final DatabaseCallback schema,
        final String name,
        final int version,
        final boolean foreignKeysEnabled
    ) {
        super(c, name, null, version);
        this.schema = schema;
        this.foreignKeysEnabled = foreignKeysEnabled;
        schema.setDatabaseImplementation(this);
        // getWritableDatabase may call onCreate, onUpgrade and onOpen right here, which is why the
        // schema must already be stored and linked; writableDatabase is still null throughout
        // those callbacks.
        this.writableDatabase = this.getWritableDatabase();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Lets schema.reset() reach db through database(), then clears the handle so later calls
        // fall back to writableDatabase.
        activeDatabase = db;
        schema.reset();
        activeDatabase = null;
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
        activeDatabase = db;
        super.onOpen(db);
        // Foreign key enforcement and recursive triggers are per-connection settings, so they are
        // applied on every open, and only on writable connections of helpers built with
        // foreignKeysEnabled.
        if (!db.isReadOnly() && foreignKeysEnabled) {
            db.execSQL("PRAGMA foreign_keys=ON");
            db.execSQL("PRAGMA recursive_triggers=ON");
        }
        activeDatabase = null;
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        activeDatabase = db;
        // The schema is rebuilt through onCreate only when isValid accepts the old and new version
        // pair; otherwise the upgrade leaves the file untouched.
        if (schema.isValid(oldVersion, newVersion)) {
            onCreate(db);
        }
        activeDatabase = null;
    }

    @Override
    public final TypedCursor query(String query, TypedCursor.ColumnType... columnTypes) {
        return new CursorResult(database(), query, null, columnTypes);
    }

    @Override
    public final TypedCursor query(String query, String[] args, TypedCursor.ColumnType... columnTypes) {
        return new CursorResult(database(), query, args, columnTypes);
    }


    @Override
    public final void execute(final String query) {
        database().execSQL(query);
    }

    @Override
    public final List<Long> insert(final List<TableInsert> work) {
        // Returns one row id per inserted value set, in the order of work and its lists.
        // insertOrThrow throws on a failed row, which stops the loop; rows already inserted stay
        // unless the caller wrapped the call in a transaction.
        List<Long> insertionResults = new ArrayList<>(2);
        for (final TableInsert insertion : work) {
            for (final TypedContentValues typedValues : insertion.contentValuesList) {
                ContentValues values = new ContentValues();
                fillContentValues(typedValues, values);
                insertionResults.add(
                    database().insertOrThrow(insertion.tableName, null, values)
                );
            }
        }
        return insertionResults;
    }

    @Override
    public final long insert(final String tableName, final TypedContentValues values) {
        ContentValues realValues = new ContentValues();
        fillContentValues(values, realValues);
        return database().insertOrThrow(tableName, null, realValues);
    }

    @Override
    public final int update(final List<TableInsert> work, final String condition) {
        int totalUpdatesCount = 0;
        for (final TableInsert insertion : work) {
            for (final TypedContentValues typedValues : insertion.contentValuesList) {
                ContentValues values = new ContentValues();
                fillContentValues(typedValues, values);
                // The same condition, without bound arguments, is applied to every value set, and
                // the affected row counts are summed; two value sets that each touch 3 rows return
                // 6.
                totalUpdatesCount += database().update(insertion.tableName, values, condition, null);
            }
        }
        return totalUpdatesCount;
    }

    @Override
    public final int delete(final String table, final String condition) {
        return database().delete(table, condition, null);
    }

    @Override
    public final void beginTransaction() {
        database().beginTransaction();
    }

    @Override
    public final void setTransactionSuccessful() {
        database().setTransactionSuccessful();
    }

    @Override
    public final void endTransaction() {
        database().endTransaction();
    }

    /**
     * During create, open or upgrade this returns the callback's handle; otherwise it returns the
     * one opened in the constructor.
     */
    private SQLiteDatabase database() {
        if (activeDatabase != null) {
            return activeDatabase;
        } else {
            return writableDatabase;
        }
    }

    /**
     * Copies each typed map into the Android ContentValues; a key present in several maps keeps
     * the value from the later loop, so strings win over all other types.
     */
    private static void fillContentValues(
        final TypedContentValues typedValues,
        final ContentValues values
    ) {
        for (final Map.Entry<String, Boolean> entry : typedValues.booleans.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        for (final Map.Entry<String, Double> entry : typedValues.doubles.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        for (final Map.Entry<String, Integer> entry : typedValues.integers.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        for (final Map.Entry<String, Float> entry : typedValues.floats.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        for (final Map.Entry<String, Long> entry : typedValues.longs.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        for (final Map.Entry<String, String> entry : typedValues.strings.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Runs the raw query as soon as it is constructed, so the underlying cursor stays open until
     * closeCursor is called.
     */
    private static final class CursorResult extends TypedCursor {

        private final Cursor cursor;

        CursorResult(
            final SQLiteDatabase db,
            String query,
            final String[] args,
            final ColumnType... columnTypes
        ) {
            super(columnTypes);
            this.cursor = db.rawQuery(query, args);
        }

        @Override
        protected final void closeCursor() {
            cursor.close();
        }

        @Override
        protected final boolean moveCursor() {
            return cursor.moveToNext();
        }

        @Override
        protected final BigDecimal getDecimalOrNull(int position) {
            if (cursor.isNull(position)) {
                return null;
            }
            // The stored value is read as a double and converted exactly, so 0.1 becomes the
            // binary expansion 0.1000000000000000055511151231257827... rather than the decimal
            // 0.1.
            return new BigDecimal(cursor.getDouble(position));
        }

        @Override
        protected final Long readLong(int position) {
            if (cursor.isNull(position)) {
                return null;
            }
            return cursor.getLong(position);
        }

        @Override
        protected final Boolean readBoolean(int position) {
            if (cursor.isNull(position)) {
                return null;
            }
            // Any stored integer above zero reads as true, zero or negative as false, and SQL NULL
            // as null.
            return cursor.getLong(position) > 0;
        }

        @Override
        protected final String readString(final int position) {
            return cursor.getString(position);
        }
    }
}
