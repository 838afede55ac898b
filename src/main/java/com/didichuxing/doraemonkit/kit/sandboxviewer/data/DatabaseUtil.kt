/*
 * Finds SQLite files in the app's databases, files and cache directories, opens one at a time, and
 * returns its tables, rows and query results as JSON objects. All methods share one SQLiteDatabase
 * handle and its path. openDatabase must succeed first; until then the table, query, update and
 * delete calls return false, an empty list or an object with isSuccessful set to false.
 * closeDatabase clears both fields, and openDatabase calls it before opening another file. Table
 * and column names are wrapped by quoteIdentifier, and cell values are passed as bound text
 * arguments.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 数据库工具类
 */
class DatabaseUtil(private val context: Context) {

    companion object {
        private const val TAG = "DatabaseUtil"
        /**
         * scanDirectory matches these against the end of the file name and ignores case, so
         * "App.DB" also counts.
         */
        private val DB_EXTENSIONS = listOf(".db", ".sqlite", ".sqlite3")
    }

    /**
     * Null until openDatabase succeeds and null again after closeDatabase; each public query
     * method checks it before doing any work.
     */
    private var database: SQLiteDatabase? = null
    private var currentDbPath: String? = null

    /**
     * 获取游标值
     */
    private fun getCursorValue(cursor: Cursor, index: Int): Any? {
        // Turns each SQLite storage class into a value that JSON can hold: integers become Long
        // and floats become Double, while blobs are never read and show the placeholder "[BLOB]".
        return when (cursor.getType(index)) {
            Cursor.FIELD_TYPE_NULL -> null
            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
            Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
            Cursor.FIELD_TYPE_BLOB -> "[BLOB]"
            else -> cursor.getString(index)
        }
    }

    /**
     * 获取数据类型名称
     */
    private fun getDataTypeName(type: Int): String {
        // Labels the storage class of this one cell, so rows in the same column can differ; a NULL
        // cell gives "null" even in an integer column.
        return when (type) {
            Cursor.FIELD_TYPE_NULL -> "null"
            Cursor.FIELD_TYPE_INTEGER -> "integer"
            Cursor.FIELD_TYPE_FLOAT -> "float"
            Cursor.FIELD_TYPE_STRING -> "string"
            Cursor.FIELD_TYPE_BLOB -> "blob"
            else -> "unknown"
        }
    }

    /**
     * 获取表的主键
     */
    private fun getPrimaryKeys(tableName: String): Set<String> {
        val primaryKeys = mutableSetOf<String>()
        try {
            database?.rawQuery("PRAGMA table_info(${quoteIdentifier(tableName)})", null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    // 使用列索引来获取值
                    val pkValue = cursor.getInt(5) // pk 是第6个字段（索引为5）
                    if (pkValue > 0) {
                        primaryKeys.add(cursor.getString(1)) // name 是第2个字段（索引为1）
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get primary keys: ${e.message}")
        }
        return primaryKeys
    }

    /**
     * 获取表的列信息
     */
    private fun getTableColumns(tableName: String): JSONArray {
        val columns = JSONArray()
        try {
            // Each column becomes an object with title, type, notnull and isPrimary; on error the
            // failure is logged and the columns collected so far are returned.
            database?.rawQuery("PRAGMA table_info(${quoteIdentifier(tableName)})", null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val columnInfo = JSONObject().apply {
                        put("title", cursor.getString(1))  // name 是第2个字段（索引为1）
                        put("type", cursor.getString(2))   // type 是第3个字段（索引为2）
                        put("notnull", cursor.getInt(3) == 1)  // notnull 是第4个字段（索引为3）
                        put("isPrimary", cursor.getInt(5) > 0)  // pk 是第6个字段（索引为5）
                    }
                    columns.put(columnInfo)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get columns: ${e.message}")
        }
        return columns
    }

    /**
     * 获取表的基本信息
     */
    private fun getTableInfo(tableName: String): JSONObject {
        val tableInfo = JSONObject()
        try {
            // Only rowCount is filled in; if the count fails, the object stays empty and the
            // caller goes on.
            database?.rawQuery("SELECT COUNT(*) FROM ${quoteIdentifier(tableName)}", null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    tableInfo.put("rowCount", cursor.getLong(0))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get table info: ${e.message}")
        }
        return tableInfo
    }

    /**
     * 扫描目录以查找数据库文件
     */
    private fun scanDirectory(dir: File, result: MutableMap<String, String>) {
        // A root that is missing or is not a directory is skipped without error.
        if (!dir.exists() || !dir.isDirectory) {
            return
        }

        // walk() goes top-down into every subdirectory. Keys are bare file names, so two files
        // named app.db in different folders share one key and the one found later replaces the
        // earlier path.
        dir.walk().forEach { file ->
            if (file.isFile && DB_EXTENSIONS.any { file.name.endsWith(it, ignoreCase = true) }) {
                result[file.name] = file.absolutePath
            }
        }
    }

    /**
     * 返回去除首尾空白并转为大写的查询语句
     */
    private fun trimmedQuery(query: String): String {
        // Used only in the catch block of executeQuery to work out isSelectQuery.
        return query.trim().uppercase()
    }

    /**
     * 将标识符用双引号包裹，并转义其中的双引号
     */
    private fun quoteIdentifier(name: String): String {
        // Example: my"tab becomes "my""tab", so a name with quotes or spaces is still read as one
        // identifier.
        return "\"" + name.replace("\"", "\"\"") + "\""
    }

    /**
     * 关闭当前数据库连接
     */
    fun closeDatabase() {
        // The fields are cleared only if close() does not throw; if it does, they keep the old
        // handle and path.
        try {
            database?.close()
            database = null
            currentDbPath = null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to close database: ${e.message}")
        }
    }

    /**
     * 删除表中的一条记录
     */
    fun deleteRecord(tableName: String, condition: Map<String, Any?>): Boolean {
        val db = database ?: return false

        return try {
            // IS is used instead of = so that a null value matches NULL cells. For example, the
            // condition {id=5, note=null} gives "id" IS ? AND "note" IS ? with args ["5", null].
            val whereClause = condition.keys.joinToString(" AND ") { "${quoteIdentifier(it)} IS ?" }
            val whereArgs = condition.values.map { it?.toString() }.toTypedArray()

            // A return of true means no exception was thrown, not that a row was removed; when no
            // row matches, the method still returns true.
            db.execSQL(
                "DELETE FROM ${quoteIdentifier(tableName)} WHERE $whereClause",
                whereArgs
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete record: ${e.message}")
            false
        }
    }

    /**
     * 执行查询
     */
    fun executeQuery(query: String): JSONObject {
        val result = JSONObject()
        val db = database

        if (db == null) {
            result.put("isSuccessful", false)
            result.put("errorMessage", "Database not opened")
            return result
        }

        try {
            // Only text that starts with SELECT after trimming goes through rawQuery and returns
            // rows; every other statement goes to execSQL and reports no rows.
            if (query.trim().uppercase().startsWith("SELECT")) {
                db.rawQuery(query, null).use { cursor ->
                    val rows = JSONArray()

                    // 获取列信息
                    val columns = JSONArray()
                    // Headers come from the cursor, so aliases and expressions appear as written.
                    // isPrimary is fixed at false because the result is not tied to one table.
                    for (i in 0 until cursor.columnCount) {
                        columns.put(JSONObject().apply {
                            put("title", cursor.getColumnName(i))
                            put("isPrimary", false)
                        })
                    }

                    // 处理每一行数据
                    while (cursor.moveToNext()) {
                        val row = JSONArray()
                        for (i in 0 until cursor.columnCount) {
                            row.put(JSONObject().apply {
                                put("title", cursor.getColumnName(i))
                                put("value", getCursorValue(cursor, i))
                                put("dataType", getDataTypeName(cursor.getType(i)))
                                put("isPrimary", false)
                            })
                        }
                        rows.put(row)
                    }

                    result.put("tableInfos", columns)
                    result.put("rows", rows)
                    result.put("isSuccessful", true)
                    result.put("isSelectQuery", true)
                }
            } else {
                db.execSQL(query)
                result.put("isSuccessful", true)
                result.put("isSelectQuery", false)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to execute query: ${e.message}")
            result.put("isSuccessful", false)
            // The SELECT check is done again through trimmedQuery, so the caller still learns
            // which kind of statement failed.
            result.put("isSelectQuery", trimmedQuery(query).startsWith("SELECT"))
            result.put("errorMessage", e.message)
        }

        return result
    }

    /**
     * 获取应用下的所有数据库文件路径
     */
    fun getAllDatabasePaths(): Map<String, String> {
        val dbMap = mutableMapOf<String, String>()

        // 1. 扫描标准的databases目录
        context.getDatabasePath("dummy").parentFile?.let { dbDir ->
            scanDirectory(dbDir, dbMap)
        }

        // 2. 扫描files目录
        scanDirectory(context.filesDir, dbMap)

        // 3. 扫描缓存目录
        scanDirectory(context.cacheDir, dbMap)

        return dbMap
    }

    /**
     * 获取所有表名
     */
    fun getAllTables(): List<String> {
        val tables = mutableListOf<String>()
        val db = database ?: return tables

        try {
            // The NOT LIKE filter hides SQLite's internal tables, and ORDER BY gives a stable
            // alphabetical list.
            db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    tables.add(cursor.getString(0))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get tables: ${e.message}")
        }

        return tables
    }

    /**
     * 获取当前数据库路径
     */
    fun getCurrentDbPath(): String? {
        return currentDbPath
    }

    /**
     * 获取表格数据
     */
    fun getTableRecords(tableName: String): JSONObject {
        val result = JSONObject()
        val db = database

        if (db == null) {
            result.put("isSuccessful", false)
            result.put("errorMessage", "Database not opened")
            return result
        }

        try {
            // 获取表的列信息和主键信息
            val columns = getTableColumns(tableName)
            val primaryKeys = getPrimaryKeys(tableName)
            
            // 获取所有行数据
            val rows = JSONArray()
            // Every row of the table is loaded into the JSON result at once, with no limit or
            // paging.
            db.rawQuery("SELECT * FROM ${quoteIdentifier(tableName)}", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val row = JSONArray()
                    for (i in 0 until cursor.columnCount) {
                        row.put(JSONObject().apply {
                            put("title", cursor.getColumnName(i))
                            put("value", getCursorValue(cursor, i))
                            put("isPrimary", primaryKeys.contains(cursor.getColumnName(i)))
                        })
                    }
                    rows.put(row)
                }
            }

            result.put("tableInfos", columns)
            result.put("rows", rows)
            // A separate COUNT(*) query adds rowCount under tableInfo.
            result.put("tableInfo", getTableInfo(tableName))
            result.put("isSuccessful", true)
            result.put("isSelectQuery", true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get records: ${e.message}")
            result.put("isSuccessful", false)
            result.put("errorMessage", e.message)
        }

        return result
    }

    /**
     * 打开数据库
     */
    fun openDatabase(path: String?): Boolean {
        // A null or empty path returns false and leaves the current database open.
        if (path.isNullOrEmpty()) {
            return false
        }

        return try {
            // 关闭当前打开的数据库
            closeDatabase()
            
            // 打开新数据库
            database = SQLiteDatabase.openDatabase(
                path,
                null,
                SQLiteDatabase.OPEN_READWRITE
            )
            currentDbPath = path
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open database: ${e.message}")
            false
        }
    }

    /**
     * 更新表格记录
     */
    fun updateRecord(
        tableName: String,
        data: Map<String, Any?>,
        condition: Map<String, Any?>
    ): Boolean {
        val db = database ?: return false

        return try {
            // With an empty data map, SET is followed by nothing, the SQL fails and the method
            // returns false.
            val setClause = data.keys.joinToString(", ") { "${quoteIdentifier(it)} = ?" }
            val whereClause = condition.keys.joinToString(" AND ") { "${quoteIdentifier(it)} IS ?" }
            // Arguments are the data values followed by the condition values, matching the order
            // of the ? placeholders (SET first, then WHERE). For example, data {a=1} and condition
            // {id=5} give UPDATE "t" SET "a" = ? WHERE "id" IS ? with args ["1", "5"]. Every value
            // is bound as text through toString().
            val args = (data.values + condition.values).map { it?.toString() }.toTypedArray()

            db.execSQL(
                "UPDATE ${quoteIdentifier(tableName)} SET $setClause WHERE $whereClause",
                args
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update record: ${e.message}")
            false
        }
    }
}
