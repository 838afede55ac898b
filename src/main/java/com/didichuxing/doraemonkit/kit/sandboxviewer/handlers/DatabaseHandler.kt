/*
 * Serves the sandbox viewer's database and SharedPreferences requests over NanoHTTPD, turning
 * request parameters into JSON responses. Database names sent by the client are mapped to file
 * paths through a cached name-to-path map. That map is filled from DatabaseUtil at construction
 * and again whenever the database list is requested. The query, table, record, delete and update
 * handlers open the named database on one shared DatabaseUtil, run one operation and close it
 * before building the response. Parameter and open failures go out through errorResponse as a JSON
 * error with status 500, and results go out as JSON with status 200.
 */
package com.didichuxing.doraemonkit.kit.sandboxviewer.handlers

import android.content.Context
import android.util.Log
import com.didichuxing.doraemonkit.kit.sandboxviewer.data.DatabaseUtil
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status.INTERNAL_ERROR
import fi.iki.elonen.NanoHTTPD.Response.Status.OK
import fi.iki.elonen.NanoHTTPD.newChunkedResponse
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.io.File
import java.io.FileInputStream
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/*
 * NanoHTTPD 数据库管理处理器
 */
class DatabaseHandler(private val context: Context) {
    
    /**
     * Shared by the database handlers; on their normal path each one pairs openDatabase with
     * closeDatabase on this instance rather than keeping a database open between requests.
     */
    private val databaseUtil = DatabaseUtil(context)
    /**
     * Maps the names clients send in the database parameter to file paths. Only
     * refreshDatabasePaths replaces it, so the other handlers see the map as of construction or
     * the last handleDatabaseList call.
     */
    private var databasePaths: Map<String, String> = emptyMap()
    
    companion object {
        private const val TAG = "DatabaseHandler"
    }
    
    /**
     * Fills the map up front, so requests that name a database work even if the client never asked
     * for the list first.
     */
    init {
        refreshDatabasePaths()
    }
    
    /**
     * Runs the client's query text against the named database and returns DatabaseUtil's result
     * serialized as JSON. Example: database=app.db and query=SELECT%20*%20FROM%20user decode to
     * "app.db" and "SELECT * FROM user" before the lookup and the query.
     */
    fun handleQuery(params: Map<String, String>): Response {
        val dbName = params["database"]?.let { URLDecoder.decode(it, "UTF-8") }
            ?: return errorResponse("Missing database parameter")
        val query = params["query"]?.let { URLDecoder.decode(it, "UTF-8") }
            ?: return errorResponse("Missing query parameter")
        
        // A database that appears on disk after the last refresh gives "Database not found" here
        // until the list is fetched again.
        val dbPath = databasePaths[dbName] ?: return errorResponse("Database not found: $dbName")
        
        if (!databaseUtil.openDatabase(dbPath)) {
            return errorResponse("Failed to open database: $dbName")
        }
        
        val result = databaseUtil.executeQuery(query)
        databaseUtil.closeDatabase()
        
        return jsonResponse(result.toString())
    }
    
    fun handleDatabaseList(): Response {
        // Refreshing first makes the list reflect the databases present now, and later lookups by
        // name use the same map. Only the names are sent, under "rows".
        refreshDatabasePaths()
        val json = JSONObject().apply {
            put("rows", JSONArray(databasePaths.keys.toList()))
        }
        return jsonResponse(json.toString())
    }
    
    /**
     * Returns the table names from getAllTables under "rows", the same shape as the database list.
     */
    fun handleTableList(params: Map<String, String>): Response {
        val dbName = params["database"]?.let { URLDecoder.decode(it, "UTF-8") }
            ?: return errorResponse("Missing database parameter")
        
        val dbPath = databasePaths[dbName] ?: return errorResponse("Database not found: $dbName")
        
        if (!databaseUtil.openDatabase(dbPath)) {
            return errorResponse("Failed to open database: $dbName")
        }
        
        val tables = databaseUtil.getAllTables()
        databaseUtil.closeDatabase()
        
        val json = JSONObject().apply {
            put("rows", JSONArray(tables))
        }
        return jsonResponse(json.toString())
    }
    
    /**
     * Returns DatabaseUtil's records for one table as JSON; the table name is used exactly as
     * given in tableName after decoding.
     */
    fun handleAllTableRecords(params: Map<String, String>): Response {
        val dbName = params["database"]?.let { URLDecoder.decode(it, "UTF-8") }
            ?: return errorResponse("Missing database parameter")
        val tableName = params["tableName"]?.let { URLDecoder.decode(it, "UTF-8") }
            ?: return errorResponse("Missing tableName parameter")
        
        val dbPath = databasePaths[dbName] ?: return errorResponse("Database not found: $dbName")
        
        if (!databaseUtil.openDatabase(dbPath)) {
            return errorResponse("Failed to open database: $dbName")
        }
        
        val tableRecords = databaseUtil.getTableRecords(tableName)
        databaseUtil.closeDatabase()
        
        return jsonResponse(tableRecords.toString())
    }
    
    /**
     * Deletes the row identified by the primary-key entries of deleteData and reports the outcome
     * as {"isSuccessful": ...}. deleteData is a JSON array of objects with title, value and an
     * optional isPrimary flag.
     */
    fun handleDeleteRecord(params: Map<String, String>): Response {
        val dbName = params["database"]?.let { URLDecoder.decode(it, "UTF-8") }
            ?: return errorResponse("Missing database parameter")
        val tableName = params["tableName"]?.let { URLDecoder.decode(it, "UTF-8") }
            ?: return errorResponse("Missing tableName parameter")
        val deleteData = params["deleteData"]?.let { URLDecoder.decode(it, "UTF-8") }
            ?: return errorResponse("Missing deleteData parameter")
        
        val dbPath = databasePaths[dbName] ?: return errorResponse("Database not found: $dbName")
        
        if (!databaseUtil.openDatabase(dbPath)) {
            return errorResponse("Failed to open database: $dbName")
        }
        
        try {
            // Malformed JSON, or an entry without a title, throws here or in the loop and lands in
            // the catch below.
            val jsonArray = JSONArray(deleteData)
            val primaryFields = mutableMapOf<String, Any>()
            
            // Only entries flagged isPrimary are kept. Example:
            // [{"title":"id","value":7,"isPrimary":true},{"title":"name","value":"a"}] yields
            // primaryFields {id=7}, and name is ignored.
            for (i in 0 until jsonArray.length()) {
                val fieldTitle = jsonArray.getJSONObject(i)
                    .getString("title")
                val value = jsonArray.getJSONObject(i).opt("value")
                if (jsonArray.getJSONObject(i).optBoolean("isPrimary", false)) {
                    primaryFields[fieldTitle] = value
                }
            }
            
            val success = databaseUtil.deleteRecord(tableName, primaryFields)
            databaseUtil.closeDatabase()
            
            val result = JSONObject().apply {
                put("isSuccessful", success)
            }
            return jsonResponse(result.toString())
            
        } catch (e: Exception) {
            // Closes the database on the failure path too, because the open above succeeded before
            // the try began.
            databaseUtil.closeDatabase()
            Log.e(TAG, "Delete error: ${e.message}")
            return errorResponse("Failed to delete record: ${e.message}")
        }
    }
    
    /**
     * Splits updatedData the same way as a delete, but keeps both halves: primary entries pick the
     * row and all other entries become the new column values.
     */
    fun handleUpdateRecord(params: Map<String, String>): Response {
        val dbName = params["database"]?.let { URLDecoder.decode(it, "UTF-8") }
            ?: return errorResponse("Missing database parameter")
        val tableName = params["tableName"]?.let { URLDecoder.decode(it, "UTF-8") }
            ?: return errorResponse("Missing tableName parameter")
        val updatedData = params["updatedData"]?.let { URLDecoder.decode(it, "UTF-8") }
            ?: return errorResponse("Missing updatedData parameter")
        
        val dbPath = databasePaths[dbName] ?: return errorResponse("Database not found: $dbName")
        
        if (!databaseUtil.openDatabase(dbPath)) {
            return errorResponse("Failed to open database: $dbName")
        }
        
        try {
            val jsonArray = JSONArray(updatedData)
            val updatedFields = mutableMapOf<String, Any>()
            val primaryFields = mutableMapOf<String, Any>()
            
            for (i in 0 until jsonArray.length()) {
                val fieldTitle = jsonArray.getJSONObject(i)
                    .getString("title")
                val value = jsonArray.getJSONObject(i).opt("value")
                // Example:
                // [{"title":"id","value":7,"isPrimary":true},{"title":"name","value":"b"}] gives
                // primaryFields {id=7} and updatedFields {name=b}.
                if (jsonArray.getJSONObject(i).optBoolean("isPrimary", false)) {
                    primaryFields[fieldTitle] = value
                } else {
                    updatedFields[fieldTitle] = value
                }
            }
            
            val success = databaseUtil.updateRecord(tableName, updatedFields, primaryFields)
            databaseUtil.closeDatabase()
            
            val result = JSONObject().apply {
                put("isSuccessful", success)
            }
            return jsonResponse(result.toString())
            
        } catch (e: Exception) {
            databaseUtil.closeDatabase()
            Log.e(TAG, "Update error: ${e.message}")
            return errorResponse("Failed to update record: ${e.message}")
        }
    }
    
    /**
     * Sends the database file itself instead of opening it through DatabaseUtil, so only the path
     * lookup and an existence check happen first.
     */
    fun handleDownloadDb(params: Map<String, String>): Response {
        val dbName = params["database"]?.let { URLDecoder.decode(it, "UTF-8") }
            ?: return errorResponse("Missing database parameter")
        
        val dbPath = databasePaths[dbName] ?: return errorResponse("Database not found: $dbName")
        
        val dbFile = File(dbPath)
        if (!dbFile.exists()) {
            return errorResponse("Database file not found: $dbPath")
        }
        
        try {
            // The stream is handed to the response to be read while sending, so it is not closed
            // here.
            val inputStream = FileInputStream(dbFile)
            val response = newChunkedResponse(Response.Status.OK, "application/octet-stream", inputStream)
            // The client saves the file under the name it requested, which is the map key rather
            // than the file's name on disk.
            response.addHeader("Content-Disposition", "attachment; filename=\"$dbName\"")
            response.addHeader("Content-Length", dbFile.length().toString())
            return response
        } catch (e: Exception) {
            Log.e(TAG, "Download error: ${e.message}")
            return errorResponse("Failed to download database: ${e.message}")
        }
    }
    
    /**
     * Lists the SharedPreferences files found in the app's shared_prefs directory, grouped by file
     * under "prefs". Each key is given with its value as text and the class name of that value.
     */
    fun handleGetUserDefault(): Response {
        val result = JSONObject()
        val allPreferences = JSONArray()
        
        try {
            // shared_prefs sits next to files inside the app's data directory, hence the parent of
            // filesDir.
            val prefsDir = File(context.filesDir.parent, "shared_prefs")
            
            if (prefsDir.exists() && prefsDir.isDirectory) {
                val prefFiles = prefsDir.listFiles()
                    ?.filter { it.name.endsWith(".xml") }
                    ?: emptyList()
                
                for (file in prefFiles) {
                    val prefName = file.name.removeSuffix(".xml")
                    // The name without ".xml" refers to the same preferences file, so prefs.all
                    // returns what that file stores.
                    val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                    
                    val prefObj = JSONObject().apply {
                        put("name", prefName)
                        val entries = JSONArray()
                        
                        prefs.all.forEach { (key, value) ->
                            val entry = JSONObject().apply {
                                put("key", key)
                                // Values are stringified. An Int 5 gives value "5" and type
                                // "Integer", and a null value gives "null" for both.
                                put("value", value?.toString() ?: "null")
                                put("type", value?.javaClass?.simpleName ?: "null")
                            }
                            entries.put(entry)
                        }
                        
                        put("entries", entries)
                    }
                    allPreferences.put(prefObj)
                }
            }
        } catch (e: Exception) {
            // On failure the error is added, but the response is still 200 and still carries the
            // files read before the exception.
            Log.e(TAG, "Failed to get SharedPreferences: ${e.message}")
            result.put("error", e.message)
        }
        
        result.put("prefs", allPreferences)
        return jsonResponse(result.toString())
    }
    
    /**
     * Replaces the whole map, so names whose databases are gone drop out as well.
     */
    private fun refreshDatabasePaths() {
        databasePaths = databaseUtil.getAllDatabasePaths()
    }
    
    /**
     * Status 200 with a fixed-length JSON body, used for all successful JSON replies in this
     * class.
     */
    private fun jsonResponse(json: String): Response {
        return newFixedLengthResponse(OK, "application/json", json)
    }
    
    private fun errorResponse(message: String): Response {
        // Building the body through JSONObject escapes quotes in the message. Every error,
        // including a missing parameter, goes out as 500.
        val json = JSONObject(mapOf("error" to message)).toString()
        return newFixedLengthResponse(INTERNAL_ERROR, "application/json", json)
    }
}
