/*
 * Reads per-session chat databases named "<id>_conversations.db", either from the app's database
 * directory or from a MigrationDBFolder under external storage, and turns the rows of every table
 * whose name starts with "msgs_history" into maps of message fields. lookupMessage enriches each
 * row map with a group flag and a chat session id parsed from the table name, plus a local voice
 * or image path built from storage type and status; image rows also get URLs, file size and
 * decoded dimensions. Parsed rows are returned as a list and, if a listener was set beforehand,
 * pushed to it one at a time as they are read. Other methods list session ids from file names,
 * copy databases to external storage, delete them and count messages across the history tables.
 */
package com.allara.teamworkchannelplugin.migration

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Pair
import com.allara.teamwork.base.Utils.DebugLogger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * The constructor context is the one lookupMessage uses to build internal file paths, even though
 * the public methods also take their own context argument.
 */
class MigrationHandler(val context: Context) {

    private val TAG = "MigrationHandler"
    /**
     * getMessageFromCursor reads these columns by position (0 to 14), so reordering, adding or
     * removing an entry here shifts every value it extracts.
     */
    private val allColumns = arrayOf(
        MessageHistoryColumn.SENDER_ID,
        MessageHistoryColumn.RECEIVER_ID,
        MessageHistoryColumn.MSG_ID,
        MessageHistoryColumn.DATA_TYPE,
        MessageHistoryColumn.MSG_TIME,
        MessageHistoryColumn.READ,
        MessageHistoryColumn.TARGET_RECEIVED,
        MessageHistoryColumn.LATITUDE,
        MessageHistoryColumn.LONGITUDE,
        MessageHistoryColumn.MSG_LENGTH,
        MessageHistoryColumn.META_DATA,
        MessageHistoryColumn.STORAGE_TYPE,
        MessageHistoryColumn.TEMP_FILE,
        MessageHistoryColumn.MSG_STATUS,
        MessageHistoryColumn.ID,
    )

    /**
     * Called once for each row that parsed successfully. In startMigration an exception from it
     * aborts the whole run; in openBackupDatabase it is caught per row, and that row is already in
     * the returned list.
     */
    interface OnMessageListener {
        @Throws(Exception::class)
        fun onMessage(map: HashMap<String, Any>)
    }

    // DEMO
    fun getSessionListFromDatabaseNamingDemo(context: Context, sessionTbId: Int): ArrayList<Int> {

        // Scans the MigrationDBFolder on external storage and collects the integer prefix of each
        // file whose name contains "_conversations.db", ignoring case. The requested id is moved
        // to the front, and no duplicates are removed.
        val result = ArrayList<Int>()

        try {
            val root = Environment.getExternalStorageDirectory()

            val fileName = "/MigrationDBFolder/"
            val file = File(root, fileName)
            if (file.exists()) {
                for (fileItem in file.listFiles()) {
                    try {
                        val name: String = fileItem.name
                        if (name.contains("_conversations.db", true)) {
                            val name: String = fileItem.name
                            // This is the first underscore, so "7_conversations.db" yields "7". A
                            // name like "back_up_7_conversations.db" yields "back"; toInt then
                            // throws, and that file is skipped by the inner catch.
                            val indexEnd: Int = name.indexOf("_")
                            val fileItemName: String = fileItem.name
                            val sessionNameTable: String = fileItemName.substring(0, indexEnd)

                            val sessionTb: Int = sessionNameTable.toInt()
                            if (sessionTb == sessionTbId) {
                                result.add(0, sessionTb) // make the current id on the first in the list

                            } else {
                                result.add(sessionTb)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            return result
        } catch (e: Exception) {
            e.printStackTrace()

            return result
        }
    }

    /**
     * Reads the live session database from the app's database directory in read-only mode. It
     * returns null when the file is missing, so callers can tell "no database" apart from an empty
     * list. Any failure is printed here and surfaces to the caller only as a plain Exception.
     */
    @Throws(Exception::class)
    fun startMigration(context: Context, sessionTbId: Int): ArrayList<Map<String, Any>>? {
        try {
            val dbName = "${sessionTbId}_conversations.db"

            // check if database existed
            if (!isDatabaseExist(context, dbName)) {
                DebugLogger.i(TAG, "database NOT exist!!!")
                return null
            }

            val result = ArrayList<Map<String, Any>>()

            // The database is opened before the inner try, so the finally block can always close
            // it together with both cursors.
            val db = SQLiteDatabase.openDatabase(context.getDatabasePath(dbName).path, null, SQLiteDatabase.OPEN_READONLY)
            var cursor: Cursor? = null
            var queryCursor: Cursor? = null
            try {
                // Message history is spread over several tables. Their names are listed from
                // sqlite_master so that only those starting with "msgs_history" get queried; each
                // table name is passed on because lookupMessage derives the chat type and session
                // id from it.
                cursor = db.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table'",
                    null
                )
                val tables: ArrayList<String> = ArrayList()
                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        tables.add(cursor.getString(cursor.getColumnIndex("name")))
                        cursor.moveToNext()
                    }
                }

                var msgsTables = tables.filter {
                    it.startsWith("msgs_history")
                }

                for (table in msgsTables) {
                    val query = db.query(table, allColumns, null, null, null, null, null)
                    // The previous table's cursor is closed before it is replaced, so at most one
                    // row cursor stays open; the finally block closes the last one.
                    queryCursor?.close()
                    queryCursor = query
                    if (query != null && query.moveToFirst()) {
                        do {
                            // A null result means the row could not be read or enriched; such rows
                            // are skipped instead of ending the loop.
                            val messageHashMap: HashMap<String, Any>? = getMessageFromCursor(query, sessionTbId, table)
                            messageHashMap?.let {
                                result.add(messageHashMap)
                                if (onMessageListener != null) {
                                    onMessageListener?.onMessage(messageHashMap)
                                }
                            }
                        } while (query.moveToNext())
                    }
                }

                return result
            } catch (ex: Exception) {
                ex.printStackTrace()
                throw Exception()
            } finally {
                cursor?.close()
                queryCursor?.close()
                db.close()
            }

        } catch (e: Exception) {
            throw e
        }
    }


    /**
     * Works like startMigration, but opens "<id>_conversations.db" from MigrationDBFolder on
     * external storage and returns null if that file is absent. Each row is wrapped in its own
     * try, so a bad row or a throwing listener is printed and the loop moves on to the next row.
     */
    @Throws(Exception::class)
    fun openBackupDatabase(context: Context, sessionTbId: Int): ArrayList<Map<String, Any>>? {
        val dbName = "${sessionTbId}_conversations.db"

        val root = Environment.getExternalStorageDirectory()

        val fileName = "/MigrationDBFolder/"
        val dbPath =  root.absolutePath + fileName
        val file = File(dbPath, dbName)

        if (!file.exists()) {
            return null
        }
        val result = ArrayList<Map<String, Any>>()
        val db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
        var cursor: Cursor? = null
        var queryCursor: Cursor? = null
        try {

            cursor = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table'",
                null
            )
            val tables: ArrayList<String> = ArrayList()
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    tables.add(cursor.getString(cursor.getColumnIndex("name")))
                    cursor.moveToNext()
                }
            }

            var msgsTables = tables.filter {
                it.startsWith("msgs_history")
            }

            for (table in msgsTables) {
                val query = db.query(table, allColumns, null, null, null, null, null)
                queryCursor?.close()
                queryCursor = query
                if (query != null && query.moveToFirst()) {
                    do {
                        try {
                            val messageHashMap: HashMap<String, Any>? = getMessageFromCursor(query, sessionTbId, table)
                            messageHashMap?.let {
                                result.add(messageHashMap)
                                onMessageListener?.onMessage(messageHashMap)
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    } while (query.moveToNext())
                }
            }

            return result
        } catch (ex: Exception) {
            ex.printStackTrace()
            throw Exception()
        } finally {
            cursor?.close()
            queryCursor?.close()
            db.close()
        }
    }

    /**
     * Lists session ids from the files in the app's database directory, found as the parent of the
     * "conversations.db" path. The requested id goes first. Example: files 3_conversations.db and
     * 5_conversations.db with sessionTbId 5 give [5, 3].
     */
    fun getSessionListFromDatabaseNaming(context: Context, sessionTbId: Int): ArrayList<Int> {

        val result = ArrayList<Int>()

        try {

            val file = context.getDatabasePath("conversations.db").parentFile
            if (file.exists()) {
                for (fileItem in file.listFiles()) {
                    try {
                        val name: String = fileItem.name
                        if (name.contains("_conversations.db", true)) {
                            val name: String = fileItem.name
                            val indexEnd: Int = name.indexOf("_")
                            val fileItemName: String = fileItem.name
                            val sessionNameTable: String = fileItemName.substring(0, indexEnd)

                            val sessionTb: Int = sessionNameTable.toInt()

                            // Companion files such as "5_conversations.db-journal" also contain
                            // "_conversations.db" and parse to 5, so this check keeps each id only
                            // once.
                            if (!result.contains(sessionTb)) {
                                if (sessionTb == sessionTbId) {
                                    result.add(0, sessionTb) // make the current id on the first in the list

                                } else {

                                    result.add(sessionTb)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            return result
        } catch (e: Exception) {
            e.printStackTrace()

            return result
        }
    }

    /**
     * Copies every session database found by getSessionListFromDatabaseNaming to the root of
     * external storage as "back_up_<name>". Nothing is copied when that storage is not writable.
     * Any error stops the remaining copies and is only printed.
     */
    fun cloneDatabase(context: Context, sessionTbId: Int) {
        val result = getSessionListFromDatabaseNaming(context, sessionTbId)
        try {
            val sd = Environment.getExternalStorageDirectory()
            val data = Environment.getDataDirectory()
            for (id in result) {
                var dbName = "${id}_conversations.db"
                if (sd.canWrite()) {

                    // File collapses the doubled separators, so this resolves to
                    // /data/data/<package>/databases/<name> under the data directory.
                    val currentDBPath = "//data//" + context.packageName + "//databases//$dbName"
                    val backupDBPath = "back_up_$dbName"

                    val currentDB = File(data, currentDBPath)
                    val backupDB = File(sd, backupDBPath)
                    if (currentDB.exists()) {
                        // Both channels are closed in nested finally blocks even if the transfer
                        // fails. FileOutputStream truncates an existing backup, and transferFrom
                        // copies the whole source starting at position 0.
                        val src = FileInputStream(currentDB).getChannel()
                        try {
                            val dst = FileOutputStream(backupDB).getChannel()
                            try {
                                dst.transferFrom(src, 0, src.size())
                            } finally {
                                dst.close()
                            }
                        } finally {
                            src.close()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removes one session's live database through Context.deleteDatabase. Afterwards
     * startMigration returns null for that id, and getTotalCountOfMessage returns 0.
     */
    fun deleteDatabase(context: Context, sessionTbId: Int) {
        val dbName = "${sessionTbId}_conversations.db"
        context.deleteDatabase(dbName)
    }

    /**
     * Children are deleted before their directory, because File.delete does not remove a non-empty
     * directory. Failed deletions are ignored.
     */
    fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            for (child in fileOrDirectory
                .listFiles()) deleteRecursive(child)
        }

        fileOrDirectory.delete()
    }

    /**
     * Counts messages in the live database. It returns 0 both when the file is missing and when
     * counting fails, and the database is closed in every case.
     */
    fun getTotalCountOfMessage(context: Context, sessionTbId: Int): Int {
        val dbName = "${sessionTbId}_conversations.db"
        // check if database existed
        if (!isDatabaseExist(context, dbName)) {
            return 0
        }

        val db = SQLiteDatabase.openDatabase(context.getDatabasePath(dbName).path, null, SQLiteDatabase.OPEN_READONLY)
        try {
            return getTotalCountOfMessageFromDatabase(db)
        } finally {
            db.close()
        }
    }

    /**
     * Same count as getTotalCountOfMessage, but read from the copy in MigrationDBFolder on
     * external storage.
     */
    fun getTotalCountOfMessageFromBackup(context: Context, tbId: Int): Int {
        val dbName = "${tbId}_conversations.db"
        val root = Environment.getExternalStorageDirectory()
        val subDir = "${root.absolutePath}/MigrationDBFolder/"
        val file = File(subDir, dbName)
        if (!file.exists()) {
            return 0
        }
        val db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
        try {
            return getTotalCountOfMessageFromDatabase(db)
        } finally {
            db.close()
        }
    }

    /**
     * Only one listener is kept, and each call replaces it. It must be set before startMigration
     * or openBackupDatabase to receive rows.
     */
    fun setOnMessageListener(onMessageListener: OnMessageListener) {
        this.onMessageListener = onMessageListener
    }

    /*------------------------------- START: helper methods----------------------------------------*/
    private var onMessageListener: OnMessageListener? = null

    /**
     * Reads the row by column position in the order of allColumns, stores the values under its own
     * key names and hands the map to lookupMessage. Any exception, including one from
     * lookupMessage, becomes a null return.
     */
    private fun getMessageFromCursor(resultCursor: Cursor, sessionTbId: Int, tableName: String): HashMap<String, Any>? {
        try {
            val senderId: Int = resultCursor.getInt(0)
            val receiverId: Int = resultCursor.getInt(1)
            val id: Long = resultCursor.getLong(2)
            val dataType: Int = resultCursor.getInt(3)
            val msgTime: Long = resultCursor.getLong(4)
            val read: Int = resultCursor.getInt(5)
            val target_received: Int = resultCursor.getInt(6)
            val latitude: Float = resultCursor.getFloat(7)
            val longitude: Float = resultCursor.getFloat(8)
            val msg_length: Float = resultCursor.getFloat(9)
            // string columns may be null and are stored as they are
            val meta_data = resultCursor.getString(10)
            val storage_type: Int = resultCursor.getInt(11)
            val temp_file = resultCursor.getString(12)
            val status: Int = resultCursor.getInt(13)
            val rowIndex: Long = resultCursor.getLong(14)

            val result = HashMap<String, Any>()

            result.put("senderId", senderId)
            result.put("receiverId", receiverId)
            result.put("id", id)
            result.put("dataType", dataType)
            result.put("msgTime", msgTime)
            result.put("isMsgRead", read)
            result.put("isMsgReceivedByFd", target_received)
            result.put("latitude", latitude)
            result.put("longitude", longitude)
            result.put("msgLength", msg_length)
            result.put("metaDataString", meta_data)
            result.put("storageType", storage_type)
            result.put("tempFile", temp_file)
            result.put("status", status)
            result.put("dbRowId", rowIndex)
            var print = ""
            for (item in result) {
                print += "${item.key}: ${item.value}, "
            }

            // This passes the class's context property, not a parameter of the caller.
            return lookupMessage(context, sessionTbId, tableName, result)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Takes the text after the last underscore of the table name. A "GP" prefix marks a group;
     * otherwise everything up to and including the first "P" is dropped. Examples:
     * "msgs_history_GP42" gives isGroup true and chatSessionTbId "42"; "msgs_history_P17" gives
     * "17". Without any "P", indexOf returns -1, so the whole suffix is kept. The id is stored as
     * a String.
     */
    @Throws(Exception::class)
    private fun lookupMessage(
        context: Context,
        sessionTbId: Int,
        tableName: String,
        result: HashMap<String, Any>
    ): HashMap<String, Any> {

        try {
            val index: Int = tableName.lastIndexOf("_")
            var table: String = tableName.substring(index + 1)
            var indexEnd = 0
            if (table.startsWith("GP")) {
                indexEnd = table.indexOf("GP") + 2
                result.put("isGroup", true)
            } else {
                indexEnd = table.indexOf("P") + 1
                result.put("isGroup", false)
            }
            // The prefixed suffix (for example "GP42"), not the stripped id, is what the path
            // builders below receive as the folder name.
            var chatSessionTable = table.substring(indexEnd)
            chatSessionTable?.let {
                result.put("chatSessionTbId", chatSessionTable)
            }
            // These values were stored as Int or Long in getMessageFromCursor, so converting back
            // through toString parses reliably.
            val messageId: String = result["id"].toString()
            val dataType = result["dataType"].toString().toInt()
            val storageType = result["storageType"].toString().toInt()
            val status = result["status"].toString().toInt()
            // Data type 0 is handled as voice and 1 as image. Any other type keeps the temp_file
            // value read from the database.
            if (dataType == 0) {
                // voice data path
                var voiceNamePath = ""
                voiceNamePath =
                    getVoicePath(context, sessionTbId, table, messageId, status, storageType)
                // This replaces the database's temp_file value; it becomes an empty string unless
                // the status is 1.
                result.put("tempFile", voiceNamePath)
            } else {
                // image data path
                if (dataType == 1) {
                    var imageNamePath = ""
                    imageNamePath =
                        getImagePath(context, sessionTbId, table, messageId, status, storageType)
                    result.put("tempFile", imageNamePath)
                    // get image urls and file size
                    result["metaDataString"]?.let {
                        val imageDetail = getImageUrl(it.toString())
                        imageDetail.fullImageUrl?.let {
                            result.put("fullImageUrl", imageDetail.fullImageUrl)
                        }
                        imageDetail.previewImageUrl?.let {
                            result.put("previewImageUrl", imageDetail.previewImageUrl)
                        }
                        imageDetail.fileSize?.let {
                            result.put("fileSize", imageDetail.fileSize)
                        }

                    }

                    // get image width, height
                    result["tempFile"]?.let {
                        if (it.toString().length > 0) {
                            val size = getBitmapDimensionByDecodingBounds(it.toString())
                            result.put("previewWidth", size.first)
                            result.put("previewHeight", size.second)
                        }
                    }
                }
            }
            return result
        } catch (ex: Exception) {
            ex.printStackTrace()
            throw Exception()
        }
    }

    /**
     * Returns a path only for status 1; otherwise it returns an empty string. Example: session 3,
     * folder "P17", message id 99 and storage type 1 give
     * <filesDir>/AccountData3/Voices/P17/99.ilbc.
     */
    private fun getVoicePath(
        context: Context,
        sessionTbId: Int,
        chatSessionTable: String,
        messageId: String,
        status: Int,
        storageType: Int
    ): String {
        var voiceNamePath = ""
        if (status == 1) {
            voiceNamePath = getVoiceFolder(context, sessionTbId, chatSessionTable, storageType) + File.separator + messageId + ".ilbc"
        }
        return voiceNamePath
    }

    /**
     * Storage type 0 places the folder under TalkBox in the directory from ExternalStorageHelper;
     * every other value uses the app's internal files directory.
     */
    private fun getVoiceFolder(
        context: Context,
        sessionTbId: Int,
        chatSessionTable: String,
        storageType: Int
    ): String {
        return if (storageType == 0) {
            var path = ExternalStorageHelper.getExternalStorageDirectory()
            path.getPath() + "/TalkBox/AccountData" + sessionTbId + "/Voices/" + chatSessionTable
        } else {
            context.filesDir.absolutePath + "/AccountData" + sessionTbId + "/Voices/" + chatSessionTable
        }
    }

    /**
     * Same rule as getVoicePath: an empty string unless the status is 1, and otherwise
     * "<folder>/<messageId>.jpg".
     */
    private fun getImagePath(
        context: Context,
        sessionTbId: Int,
        chatSessionTable: String,
        messageId: String,
        status: Int,
        storageType: Int
    ): String {
        var imageNamePath = ""
        if (status == 1) {
            imageNamePath = getImageFolder(context, sessionTbId, chatSessionTable, storageType) + File.separator + messageId + ".jpg"
        }
        return imageNamePath
    }

    /**
     * Mirrors getVoiceFolder, with "Images" in place of "Voices".
     */
    private fun getImageFolder(
        context: Context,
        sessionTbId: Int,
        chatSessionTable: String,
        storageType: Int
    ): String {
        return if (storageType == 0) {
            var path = ExternalStorageHelper.getExternalStorageDirectory()
            path.path + "/TalkBox/AccountData" + sessionTbId + "/Images/" + chatSessionTable
        } else {
            context.filesDir.absolutePath + "/AccountData" + sessionTbId + "/Images/" + chatSessionTable
        }
    }

    /**
     * Splits the meta data on ";" into the full URL, the preview URL and the file size. Example:
     * "a;b;120" gives ("a", "b", 120), and "a" gives ("a", "", 0). For an empty string, the single
     * empty element is dropped, so every field keeps its default. A size that is not numeric
     * becomes 0.
     */
    private fun getImageUrl(metaDataString: String): ImageMetaData {
        val fileMetaDataArray = metaDataString.split(";".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
        var fullImageUrl: String = ""
        var previewImageUrl: String = ""
        var fileSize: Int = 0
        if ((fileMetaDataArray.isNotEmpty())) {
            fullImageUrl = fileMetaDataArray[0]
        }
        if ((fileMetaDataArray.size > 1)) {
            previewImageUrl = fileMetaDataArray[1]
        }
        if ((fileMetaDataArray.size > 2)) {
            try {
                fileSize = fileMetaDataArray[2].toInt()
            } catch (ex: NumberFormatException) {
                fileSize = 0
            }
        }
        val imageMetaData = ImageMetaData(fullImageUrl, previewImageUrl, fileSize)
        return imageMetaData
    }

    private fun getBitmapDimensionByDecodingBounds(filePath: String): Pair<Int, Int> {
        // Obtain the image's width and height.
        val decodeOptions = BitmapFactory.Options()
        // With inJustDecodeBounds set, only the header is read and no pixel memory is allocated;
        // the dimensions come back in outWidth and outHeight.
        decodeOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, decodeOptions)
        val width = decodeOptions.outWidth
        val height = decodeOptions.outHeight
        return Pair.create(width, height)
    }

    /**
     * Checks only the app's database directory, never the external MigrationDBFolder.
     */
    private fun isDatabaseExist(context: Context, dbName: String): Boolean {
        val dbFile: File = context.getDatabasePath(dbName)
        return dbFile.exists()
    }

    /**
     * Column names of the msgs_history tables; the order of allColumns, not the order here,
     * decides the read positions.
     */
    object MessageHistoryColumn {
        const val SENDER_ID = "sender_id"
        const val RECEIVER_ID = "receiver_id"
        const val MSG_ID = "msg_id"
        const val DATA_TYPE = "data_type"
        const val MSG_TIME = "msg_time"
        const val READ = "read"
        const val TARGET_RECEIVED = "target_received"
        const val LATITUDE = "latitude"
        const val LONGITUDE = "longitude"
        const val MSG_LENGTH = "msg_length"
        const val META_DATA = "meta_data"
        const val STORAGE_TYPE = "storage_type"
        const val TEMP_FILE = "temp_file"
        const val MSG_STATUS = "msg_status"
        const val ID = "_id"
    }


    /**
     * Sums count(*) over every msgs_history table. Any error discards the partial sum and returns
     * 0. The caller owns the database and closes it.
     */
    private fun getTotalCountOfMessageFromDatabase(db: SQLiteDatabase): Int {
        var cursor: Cursor? = null
        var totalCountCursor: Cursor? = null
        try {
            cursor = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table'",
                null
            )

            val tables: ArrayList<String> = ArrayList()
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val tableName = cursor.getString(cursor.getColumnIndex("name"))
                    DebugLogger.i(TAG, "Table name: $tableName")
                    tables.add(tableName)
                    cursor.moveToNext()
                }
            }

            var msgsTables = tables.filter {
                it.startsWith("msgs_history")
            }

            var totalMsgCount = 0
            for (table in msgsTables) {
                totalCountCursor?.close()
                // The table name goes straight into the SQL text. It comes from sqlite_master and
                // has already passed the prefix filter.
                totalCountCursor = db.rawQuery("select count(*) from $table", null);
                if (totalCountCursor != null && totalCountCursor.moveToFirst()) {
                    var count = totalCountCursor.getInt(0)
                    totalMsgCount += count
                }
            }

            return totalMsgCount
        } catch (ex: Exception) {
            ex.printStackTrace()
            return 0
        } finally {
            cursor?.close()
            totalCountCursor?.close()
        }
    }
    /* -------------------------------END: helper methods-------------------------------------------*/
}
