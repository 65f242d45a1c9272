package com.selvozo.monitor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Custom ContentProvider that makes the clipboard observable by other
 * ContentResolvers.
 */
public class ClipboardContentProvider extends ContentProvider {
    // UriMatcher codes.
    private static final int CLIPBOARD = 1;
    /**
     * UriMatcher codes: 1 matches the whole table and 2 matches a single row by id.
     */
    private static final int CLIPBOARD_ID = 2;

    /** Maps URIs to codes. */
    private static final UriMatcher uriMatcher;

    static {
        // Initialize UriMatcher to match the custom URIs we support.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.selvozo.monitor.localclipboard", "clipboard", CLIPBOARD);
        // "#" matches only a run of digits, so a CLIPBOARD_ID URI always ends in a numeric id at
        // path segment 1.
        uriMatcher.addURI("com.selvozo.monitor.localclipboard", "clipboard/#", CLIPBOARD_ID);
    }

    /** Maps canonical SQL table column names to their aliases. */
    private static HashMap<String, String> projectionMap;
    static {
        // An identity map that serves as a whitelist. The query builder rejects any requested
        // column missing from it, and a null column list expands to all five columns.
        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("content", "content");
        projectionMap.put("created", "created");
        projectionMap.put("type", "type");
        projectionMap.put("visibility", "visibility");
    }

    /**
     * Simple helper class to hold the clipboard items database and support
     * database creation and upgrading.
     */
    static final class ClipboardDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade the next time the database is
         * opened.
         */
        private static final  String DB_NAME = "clipboard.db";
        private static final int DB_VERSION = 2;

        /** Instantiates a new database helper object. */
        ClipboardDatabaseHelper(Context context) {
            // A null CursorFactory selects the default cursor. Nothing is opened until the first
            // getReadableDatabase or getWritableDatabase call.
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Creates the clipboard items table.
         *
         * @param db
         *            the SQLite database to create the tables in
         */
        @Override
        public final void onCreate(SQLiteDatabase db) {
            // Column names here must match the keys in projectionMap and the literals used in
            // query, insert and delete. "created" holds milliseconds since the epoch.
            db.execSQL("CREATE TABLE clipboard (_id INTEGER PRIMARY KEY,content TEXT,created INTEGER,type STRING,visibility INTEGER);");
        }

        /**
         * Called when the current database version is lower then the requested version.
         * This allows you to adjust the database to fit the needs of the
         * requested version. This method executes within a transaction.
         *
         * If {@link #onCreate} throws an exception, the transaction will not be
         * committed and {@link #onCreate} will be called the next time the
         * database is opened.
         *
         * @param db
         *            the database.
         * @param oldVersion
         *            the old database version.
         * @param newVersion
         *            the new database version.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            new StringBuilder().append("Upgrading database from version ")
            .append(oldVersion).append(" to ").append(newVersion)
            .append(", which will destroy all old data");

            // Kills the table and existing data.
            db.execSQL("DROP TABLE IF EXISTS clips");

            // Recreates the database with a new version.
            onCreate(db);
        }
    }

    /** The open helper object, which defers actually opening the DB. */
    private ClipboardDatabaseHelper dbHelper;

    /**
     * Called when the provider is created. Just creates a new database helper
     * object.
     *
     * @return true after the new database helper object has been created
     */
    @Override
    public final boolean onCreate() {
        // The helper opens the database lazily, so this stays cheap on the main thread. Returning
        // true reports that the provider loaded.
        dbHelper = new ClipboardDatabaseHelper(getContext());
        return true;
    }

    /**
     * Handles queries received from a client. A straight-through query over
     * the clipboard table.
     *
     * Supports queries:
     * <ul>
     * <li>table query for all entries
     * <li>table query for a specific ID
     * </ul>
     *
     * @param uri
     *            the content URI of the table
     * @param columns
     *            the list of columns to be included in the result
     * @param where
     *            a selection clause
     * @param args
     *            selection parameters
     * @param sort
     *            the sort order of the result
     * @return Cursor to the query result
     */
    @Override
    public final Cursor query(
        final Uri uri,
        final String[] columns,
        final String where,
        final String[] args,
        final String sort) {
        // Constructs a new query builder and sets its table name.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Every URI this provider accepts reads from the single "clipboard" table.
        qb.setTables("clipboard");

        // Checks which URI type was passed in.
        switch (uriMatcher.match(uri)) {
            case CLIPBOARD:
                // Uses the default projection (full column list).
                qb.setProjectionMap(projectionMap);
                break;

            case CLIPBOARD_ID:
                // Uses the default projection (full column list) and
                // appends the requested ID
                qb.setProjectionMap(projectionMap);
                // The segment is known to be numeric because of the "#" pattern. This condition is
                // ANDed with any caller-supplied where clause.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            default:
                // Requests that match neither pattern fail here, before the database is touched.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified, uses the default order.
        String orderby;
        if (TextUtils.isEmpty(sort)) {
            // By default the newest rows come first.
            orderby = "created DESC";
        } else {
            orderby = sort;
        }

        // Runs the query and gets a cursor back.
        Cursor cursor = qb.query(
                dbHelper.getReadableDatabase(), // The database to query.
                columns, // The columns to return from the query.
                where, // The columns for the where clause.
                args, // The values for the where clause.
                null, // don't group the rows.
                null, // don't filter by row groups.
                orderby); // The sort order.

        // Tells the Cursor what URI to watch, so it knows when its source data
        // changes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        // The cursor is registered on the request URI, so a notifyChange on that URI or on one
        // beneath it refreshes the cursor.
        return cursor;
    }

    /**
     * Handles requests for the MIME type of a Uri.
     *
     * @param uri
     *            the fully-qualified URI of the incoming request
     * @return a String containing the fully-qualified MIME type
     */
    @Override
    public final String getType(final Uri uri) {
        /**
         * Chooses the MIME type based on the incoming URI pattern.
         */
        switch (uriMatcher.match(uri)) {
            case CLIPBOARD_ID:
                return "vnd.copycopy.clipboard.cursor.item/vnd.copycopy.clip";

            case CLIPBOARD:
                return "vnd.copycopy.clipboard.cursor.dir/vnd.copycopy.clip";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Handles a request to insert new data. One new row is added. All data is
     * verified by this method.
     *
     * @param uri
     *            the content URI of the table
     * @param initialValues
     *            a set of column_name/value pairs to add to the database
     * @return the content URI of the new item
     */
    @Override
    public final Uri insert(final Uri uri, final ContentValues initialValues) {
        /**
         * Ensures that the incoming URI is for a table, and not for a single
         * row.
         */
        if (uriMatcher.match(uri) != CLIPBOARD) {
            // Rows can only be inserted through the table URI. Inserting against a row URI is
            // rejected.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;

        if (initialValues != null) {
            // The caller's values are copied, so the defaults added below never show up in the
            // object it passed in.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        Long now = Long.valueOf(System.currentTimeMillis());

        // If the values map doesn't have a timestamp for creation time, sets it
        // to be now.
        if (!values.containsKey("created")) {
            // Callers may supply their own creation time. Otherwise it is the insert time, in
            // milliseconds since the epoch.
            values.put("created", now);
        }

        // If the values map doesn't have a value for content, sets the value to
        // an empty string.
        if (!values.containsKey("content")) {
            // This guarantees "content" is always present, so the values are never empty. The
            // insert always sends at least "content" and "created".
            values.put("content", "");
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // SQLiteDatabase.insert returns -1 on failure instead of throwing.
        long rowId = db.insert("clipboard", "content", values);

        // If the insert succeeded, then the rowId exists.
        if (rowId > 0) {
            // Creates a URI with the clipboard ID pattern and the new row ID
            Uri clipUri = ContentUris.withAppendedId(
                    ClipboardStore.ClipboardColumns.contentUriSlash,
                    rowId);

            // Notifies observers registered against this provider that the data
            // changed.
            getContext().getContentResolver().notifyChange(clipUri, null);

            // The returned URI is the item URI built from the new row id. For example, row 7
            // yields ".../7".
            return clipUri;
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throws an
        // exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Handles a request to delete data. All data is verified by this method.
     *
     * @param uri
     *            the content URI to delete
     * @param where
     *            a WHERE clause for the delete, or null to delete all the rows
     *            in the table
     * @param whereArgs
     *            the values used to NULL specific columns in the WHERE clause
     * @return the number of rows deleted
     */
    @Override
    public final int delete(
            final Uri uri,
            final String where,
            final String[] whereArgs) {
        // Opens the database object in "write" mode.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String finalWhere;
        int count;

        switch (uriMatcher.match(uri)) {
            // On the table URI, a null where clause deletes every row.
            case CLIPBOARD:
                // If URI is for table, deletes the items specified by the
                // WHERE clause and given column argument values
                count = db.delete("clipboard",
                        where, whereArgs);
                break;

            case CLIPBOARD_ID:
                // if the URI is for a single row, creates a WHERE clause from
                // the incoming item ID
                finalWhere = "_id = " + uri.getPathSegments().get(1);

                // If there were additional where clauses, appends them to the WHERE clause
                if (where != null) {
                    // The caller's clause is parenthesised after the id condition; its whereArgs
                    // still bind to its placeholders.
                    finalWhere = finalWhere + " AND (" + where + ")";
                }

                // Deletes the item or items from the table
                count = db.delete(
                    "clipboard",
                    finalWhere,
                    whereArgs);
                break;

            default:
                // If the URI pattern does not match any type, throws an
                // exception
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies observers registered against this provider that the data changed
        getContext().getContentResolver().notifyChange(uri, null);
        // Observers are notified even when count is 0.
        return count;
    }

    /**
     * This provider never updates rows. Every update call throws.
     */
    @Override
    public final int update(
            final Uri uri,
            final ContentValues values,
            final String where,
            final String[] whereArgs) {
        throw new UnsupportedOperationException();
    }
}
