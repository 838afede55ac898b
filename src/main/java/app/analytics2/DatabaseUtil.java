/*
 * Finds SQLite files in the app's databases, files and cache directories. It opens one of them at
 * a time for reading and writing, and turns its tables and free SQL results into JSON with
 * isSuccessful, errorMessage, tableInfos and rows keys. The one open handle is kept in the
 * database field. Methods that touch it return an empty or failed result until open succeeds, and
 * close releases it. Table and column names go through quoteIdentifier, while delete and update
 * values are bound as string arguments. Database errors are caught, logged under TAG and reported
 * through the return value.
 */
package app.analytics2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * SQLite 数据库操作工具类
 * 提供打开沙盒数据库、执行查询、返回数据的功能
 */
public final class DatabaseUtil {

    /**
     * Used only by getDatabaseFiles to locate the databases, files and cache directories.
     */
    @NonNull
    public final Context context;

    /**
     * Null until open succeeds and again after close; each reader copies it to a local and returns
     * early when it is null.
     */
    @Nullable
    public SQLiteDatabase database;

    /**
     * The path given to the last successful open, cleared together with database by close.
     */
    @Nullable
    public String databasePath;

    /**
     * Companion declares nothing but constructors, so this instance carries no state.
     */
    @NonNull
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    @NonNull
    public static final String TAG = "DatabaseUtil";

    /**
     * Matched case-insensitively against the end of each file name, so "App.DB" is found but
     * "app.db-wal" is not.
     */
    @NonNull
    public static final List<String> SUPPORTED_EXTENSIONS = CollectionsKt.listOf(new String[]{".db", ".sqlite", ".sqlite3"});

    public DatabaseUtil(@NonNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    // Builds a quoted "column" IS ? placeholder for the WHERE clause of a delete.
    public static final CharSequence deleteConditionColumn(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // IS rather than = lets a null value match a NULL column: {"deleted": null} binds null to
        // "deleted" IS ? and selects rows where that column is NULL.
        return quoteIdentifier(it) + " IS ?";
    }

    // Builds a quoted "column" IS ? placeholder for the WHERE clause of an update.
    public static final CharSequence updateConditionColumn(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // Uses the same IS form as deletes, so a null condition value in updateRecord also matches
        // NULL columns.
        return quoteIdentifier(it) + " IS ?";
    }

    // Builds a quoted "column" = ? placeholder for the SET clause of an update.
    public static final CharSequence updateSetColumn(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // In the SET list a bound null writes SQL NULL into that column.
        return quoteIdentifier(it) + " = ?";
    }

    // Wraps an identifier in double quotes, doubling any embedded double quotes.
    private static String quoteIdentifier(String name) {
        // Example: a"b becomes "a""b", so a name holding quotes or spaces is read as one
        // identifier and not as SQL text.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Nullable
    public final String getDbPath() {
        return this.databasePath;
    }

    /**
     * Maps file name to absolute path, scanning the databases directory, then filesDir, then
     * cacheDir. Later puts replace earlier ones, so a name found in more than one place keeps the
     * path from the last scan, for example cache over databases.
     */
    @NonNull
    public final Map<String, String> getDatabaseFiles() {
        Map<String, String> result = new LinkedHashMap<>();
        // The databases directory is taken as the parent of the path getDatabasePath builds for a
        // sample name, a file that need not exist.
        File dbDir = this.context.getDatabasePath("dummy").getParentFile();
        if (dbDir != null) {
            scanDatabaseFiles(dbDir, result);
        }
        File filesDir = this.context.getFilesDir();
        Intrinsics.checkNotNullExpressionValue(filesDir, "getFilesDir(...)");
        scanDatabaseFiles(filesDir, result);
        File cacheDir = this.context.getCacheDir();
        Intrinsics.checkNotNullExpressionValue(cacheDir, "getCacheDir(...)");
        scanDatabaseFiles(cacheDir, result);
        return result;
    }

    // Recursively collects files whose extension is one of SUPPORTED_EXTENSIONS, keyed by file name.
    public final void scanDatabaseFiles(File dir, Map<String, String> files) {
        // A missing path or one that is not a directory adds nothing and is not treated as an
        // error.
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }

        // walkTopDown visits dir itself and every nested subdirectory, so matching files at any
        // depth below the three roots are found.
        for (Iterator<File> iterator = FilesKt.walkTopDown(dir).iterator(); iterator.hasNext(); ) {
            File file = iterator.next();
            if (file.isFile()) {
                for (String ext : SUPPORTED_EXTENSIONS) {
                    String name = file.getName();
                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    if (StringsKt.endsWith(name, ext, true)) {
                        files.put(file.getName(), file.getAbsolutePath());
                        // One match is enough; the break stops testing the remaining extensions
                        // for this file.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null or empty path without touching the current handle. Otherwise close
     * runs first, and the new handle and path are stored only after openDatabase returns.
     * OPEN_READWRITE carries no create flag, so a path to a missing file fails instead of creating
     * a database.
     */
    public final boolean open(@Nullable String path) {
        if (path != null && path.length() != 0) {
            try {
                this.close();

                this.database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
                this.databasePath = path;
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Failed to open database: " + e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * When nothing is open this only clears the fields. If db.close throws, the error is logged
     * and both fields keep their old values because the assignments are skipped.
     */
    public final void close() {
        try {
            SQLiteDatabase db = this.database;
            if (db != null) {
                db.close();
            }

            this.database = null;
            this.databasePath = null;
        } catch (Exception e) {
            Log.e(TAG, "Failed to close database: " + e.getMessage());
        }

    }

    /**
     * Lists user tables sorted by name, leaving out SQLite's own sqlite_ tables. Returns an empty
     * list when no database is open; on an error during reading it keeps the names already
     * collected.
     */
    @NonNull
    public final List<String> getTableNames() {
        List<String> tables = new ArrayList<>();
        SQLiteDatabase db = this.database;
        if (db == null) {
            return tables;
        }

        try {
            String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name";
            Closeable closeable = (Closeable) db.rawQuery(sql, null);
            Throwable cause = null;

            try {
                Cursor it = (Cursor) closeable;

                while (it.moveToNext()) {
                    String name = it.getString(0);
                    Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
                    tables.add(name);
                }
            } catch (Throwable t) {
                cause = t;
                throw t;
            } finally {
                // closeFinally closes the cursor on both paths; when the body has already thrown,
                // a failure from close is attached to that exception instead of replacing it.
                CloseableKt.closeFinally(closeable, cause);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get tables: " + e.getMessage());
        }

        return tables;
    }

    /**
     * Each condition entry becomes "column" IS ? joined with AND, and values are bound in the same
     * map order. Example: {"id": 5} gives DELETE FROM "t" WHERE "id" IS ? with args ["5"]. Returns
     * true even when no row matched. An empty condition leaves nothing after WHERE, so the
     * statement fails and false is returned.
     */
    public final boolean deleteRecord(@NonNull String tableName, @NonNull Map<String, ? extends Object> condition) {
        Intrinsics.checkNotNullParameter(tableName, "tableName");
        Intrinsics.checkNotNullParameter(condition, "condition");
        SQLiteDatabase db = this.database;
        if (db == null) {
            return false;
        }

        try {
            // Placeholders come from the keys and arguments from the values of the same map, so
            // they line up only because both follow that map's iteration order.
            String whereClause = CollectionsKt.joinToString(condition.keySet(), " AND ", "", "", -1, "...", DatabaseUtil::deleteConditionColumn);
            Iterable<?> conditionValues = condition.values();
            Collection<String> whereArgList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(conditionValues, 10));

            for (Object value : conditionValues) {
                // Each value is bound as its toString text, so 5 becomes "5"; null stays null so
                // that IS ? can match NULL.
                whereArgList.add(value != null ? value.toString() : null);
            }

            String[] whereArgs = whereArgList.toArray(new String[0]);
            String deleteSql = "DELETE FROM " + quoteIdentifier(tableName) + " WHERE " + whereClause;
            // execSQL reports no changed-row count, so true means only that the statement ran.
            db.execSQL(deleteSql, (Object[]) whereArgs);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete record: " + e.getMessage());
            return false;
        }
    }

    /**
     * Example: data {"name": "a"} and condition {"id": 1} give UPDATE "t" SET "name" = ? WHERE
     * "id" IS ? with args ["a", "1"]. An empty data or condition map produces invalid SQL and
     * returns false.
     */
    public final boolean updateRecord(@NonNull String tableName, @NonNull Map<String, ? extends Object> data, @NonNull Map<String, ? extends Object> condition) {
        Intrinsics.checkNotNullParameter(tableName, "tableName");
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(condition, "condition");
        SQLiteDatabase db = this.database;
        if (db == null) {
            return false;
        }

        try {
            // SET entries follow data's iteration order and are joined with ", ", matching the
            // order of setArgList below.
            String setClause = CollectionsKt.joinToString(data.keySet(), ", ", "", "", -1, "...", DatabaseUtil::updateSetColumn);
            Iterable<?> dataValues = data.values();
            Collection<String> setArgList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dataValues, 10));

            for (Object value : dataValues) {
                setArgList.add(value != null ? value.toString() : null);
            }

            // setArgs is declared Object[] but built as a String[]; ArraysKt.plus copies the first
            // array, so the combined array keeps String[] as its runtime type and the cast below
            // succeeds.
            Object[] setArgs = setArgList.toArray(new String[0]);
            String whereClause = CollectionsKt.joinToString(condition.keySet(), " AND ", "", "", -1, "...", DatabaseUtil::updateConditionColumn);
            Iterable<?> conditionValues = condition.values();
            Collection<String> whereArgList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(conditionValues, 10));

            for (Object value : conditionValues) {
                whereArgList.add(value != null ? value.toString() : null);
            }

            // SET values are bound first, followed by the WHERE values
            String[] bindArgs = (String[]) ArraysKt.plus(setArgs, whereArgList.toArray(new String[0]));
            String updateSql = "UPDATE " + quoteIdentifier(tableName) + " SET " + setClause + " WHERE " + whereClause;
            db.execSQL(updateSql, (Object[]) bindArgs);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to update record: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs any SQL text against the open database. A statement treated as a select returns
     * tableInfos with one entry per result column and rows as arrays of cells. Anything else goes
     * through execSQL and returns only isSuccessful and isSelectQuery. Every isPrimary here is
     * false.
     */
    @NonNull
    public final JSONObject executeQuery(@NonNull String query) throws JSONException {
        Intrinsics.checkNotNullParameter(query, "query");
        JSONObject result = new JSONObject();
        SQLiteDatabase db = this.database;

        if (db == null) {
            result.put("isSuccessful", false);
            result.put("errorMessage", "Database not opened");
            return result;
        }

        try {
            String normalized = normalizeSql(query);
            if (StringsKt.startsWith(normalized, "SELECT", false)) {
                Cursor cursor = db.rawQuery(query, null);
                Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
                JSONArray rows = new JSONArray();
                JSONArray bindInfos = new JSONArray();
                Closeable closeable = (Closeable) cursor;
                Throwable cause = null;

                try {
                    Cursor c = (Cursor) closeable;
                    // Column titles are read before any row, so an empty result still lists its
                    // columns in tableInfos.
                    int columnCount = c.getColumnCount();

                    for (int i = 0; i < columnCount; ++i) {
                        JSONObject column = new JSONObject();
                        column.put("title", c.getColumnName(i));
                        column.put("isPrimary", false);
                        bindInfos.put(column);
                    }

                    while (c.moveToNext()) {
                        JSONArray row = new JSONArray();
                        int rowColumnCount = c.getColumnCount();

                        for (int i = 0; i < rowColumnCount; ++i) {
                            JSONObject cell = new JSONObject();
                            cell.put("title", c.getColumnName(i));
                            // For a NULL cell readCellValue returns null and JSONObject.put with
                            // null removes the key, so that cell has no value entry.
                            cell.put("value", this.readCellValue(c, i));
                            // dataType reflects the storage class of this cell rather than of the
                            // column, so one column may report integer in one row and string in
                            // another.
                            cell.put("dataType", this.columnTypeName(c.getType(i)));
                            cell.put("isPrimary", false);
                            row.put(cell);
                        }

                        rows.put(row);
                    }
                } catch (Throwable t) {
                    cause = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(closeable, cause);
                }

                result.put("tableInfos", bindInfos);
                result.put("rows", rows);
                result.put("isSuccessful", true);
                result.put("isSelectQuery", true);
            } else {
                db.execSQL(query);
                result.put("isSuccessful", true);
                result.put("isSelectQuery", false);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to execute query: " + e.getMessage());
            result.put("isSuccessful", false);
            // isSelectQuery is still reported on failure, using the same trimmed upper-case test;
            // if the exception has no message, put with null leaves errorMessage out.
            boolean isSelect = StringsKt.startsWith(this.normalizeSql(query), "SELECT", false);
            result.put("isSelectQuery", isSelect);
            result.put("errorMessage", e.getMessage());
        }

        return result;
    }

    /**
     * Returns every row of one table, with column metadata from getColumnInfo, a primary flag on
     * each cell and the row count under tableInfo as {"rowCount": n}. The helper calls catch their
     * own errors and return empty results. Only a failure of the SELECT itself makes isSuccessful
     * false. Cells here carry no dataType.
     */
    @NonNull
    public final JSONObject queryRecords(@NonNull String tableName) throws JSONException {
        Intrinsics.checkNotNullParameter(tableName, "tableName");
        JSONObject data = new JSONObject();
        SQLiteDatabase db = this.database;
        if (db == null) {
            data.put("isSuccessful", false);
            data.put("errorMessage", "Database not opened");
            return data;
        }

        try {
            JSONArray tableInfos = this.getColumnInfo(tableName);
            Set<String> primaryKeys = this.getPrimaryKeys(tableName);
            // Reads the whole table with no LIMIT, in the order SQLite returns the rows.
            Cursor cursor = db.rawQuery("SELECT * FROM " + quoteIdentifier(tableName), null);
            Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
            JSONArray rows = new JSONArray();
            Closeable closeable = (Closeable) cursor;
            Throwable cause = null;

            try {
                Cursor c = (Cursor) closeable;

                while (c.moveToNext()) {
                    JSONArray row = new JSONArray();
                    int columnCount = c.getColumnCount();

                    for (int i = 0; i < columnCount; ++i) {
                        JSONObject cell = new JSONObject();
                        cell.put("title", c.getColumnName(i));
                        cell.put("value", this.readCellValue(c, i));
                        cell.put("isPrimary", primaryKeys.contains(c.getColumnName(i)));
                        row.put(cell);
                    }

                    rows.put(row);
                }
            } catch (Throwable t) {
                cause = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }

            data.put("tableInfos", tableInfos);
            data.put("rows", rows);
            data.put("tableInfo", this.getRowCount(tableName));
            data.put("isSuccessful", true);
            data.put("isSelectQuery", true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get records: " + e.getMessage());
            data.put("isSuccessful", false);
            data.put("errorMessage", e.getMessage());
        }

        return data;
    }

    public final JSONArray getColumnInfo(String tableName) {
        JSONArray columns = new JSONArray();
        SQLiteDatabase db = this.database;
        if (db == null) {
            return columns;
        }

        try {
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + quoteIdentifier(tableName) + ")", null);
            Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
            Closeable closeable = (Closeable) cursor;
            Throwable cause = null;

            try {
                Cursor c = (Cursor) closeable;

                // table_info columns: 1 = name, 2 = type, 3 = notnull, 5 = pk
                while (c.moveToNext()) {
                    JSONObject col = new JSONObject();
                    col.put("title", c.getString(1));
                    col.put("type", c.getString(2));
                    col.put("notnull", c.getInt(3) == 1);
                    // pk is 0 for columns outside the key and the 1-based position within the key
                    // otherwise, so with PRIMARY KEY(a, b) both a and b count as primary.
                    col.put("isPrimary", c.getInt(5) > 0);
                    columns.put(col);
                }
            } catch (Throwable t) {
                cause = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get columns: " + e.getMessage());
        }

        return columns;
    }

    public final Set<String> getPrimaryKeys(String tableName) {
        Set<String> keys = new LinkedHashSet<>();
        SQLiteDatabase db = this.database;
        if (db == null) {
            return keys;
        }

        try {
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + quoteIdentifier(tableName) + ")", null);
            Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
            Closeable closeable = (Closeable) cursor;
            Throwable cause = null;

            try {
                Cursor c = (Cursor) closeable;

                while (c.moveToNext()) {
                    if (c.getInt(5) > 0) {
                        String name = c.getString(1);
                        Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
                        keys.add(name);
                    }
                }
            } catch (Throwable t) {
                cause = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get primary keys: " + e.getMessage());
        }

        return keys;
    }

    /**
     * Returns {"rowCount": n} from COUNT(*); the object stays empty when no database is open or
     * the count fails.
     */
    public final JSONObject getRowCount(String tableName) {
        JSONObject type = new JSONObject();
        SQLiteDatabase db = this.database;
        if (db == null) {
            return type;
        }

        try {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + quoteIdentifier(tableName), null);
            Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
            Closeable closeable = (Closeable) cursor;
            Throwable cause = null;

            try {
                Cursor c = (Cursor) closeable;
                if (c.moveToFirst()) {
                    type.put("rowCount", c.getLong(0));
                }
            } catch (Throwable t) {
                cause = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(closeable, cause);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get table info: " + e.getMessage());
        }

        return type;
    }

    // Type codes follow Cursor.FIELD_TYPE_*: 0 null, 1 integer, 2 float, 3 string, 4 blob
    public final Object readCellValue(Cursor cursor, int index) {
        // Integers come back as Long and floats as Double. A blob yields the text "[BLOB]" instead
        // of its bytes, and any other code falls back to getString.
        Object value;
        switch (cursor.getType(index)) {
            case 0:
                value = null;
                break;
            case 1:
                value = cursor.getLong(index);
                break;
            case 2:
                value = cursor.getDouble(index);
                break;
            case 3:
            default:
                value = cursor.getString(index);
                break;
            case 4:
                value = "[BLOB]";
        }

        return value;
    }

    /**
     * Names the same type codes for executeQuery's dataType field; codes outside 0 to 4 give
     * "unknown".
     */
    public final String columnTypeName(int type) {
        String name;
        switch (type) {
            case 0:
                name = "null";
                break;
            case 1:
                name = "integer";
                break;
            case 2:
                name = "float";
                break;
            case 3:
                name = "string";
                break;
            case 4:
                name = "blob";
                break;
            default:
                name = "unknown";
        }

        return name;
    }

    /**
     * Locale.ROOT keeps the upper-casing independent of the device language, so the SELECT test
     * behaves the same everywhere; "  select *" becomes "SELECT *".
     */
    public final String normalizeSql(String sql) {
        String upper = StringsKt.trim((CharSequence) sql).toString().toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upper, "toUpperCase(...)");
        return upper;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
