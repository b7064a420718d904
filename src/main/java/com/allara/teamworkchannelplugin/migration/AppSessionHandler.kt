/*
 * Reads a login left by an older app in a private shared preferences file and passes it on for
 * migration. getOldAppSession reads the id, username and stored password, and decodes the password
 * through decryptPassword. getMigrationUserInfo turns that session into a map.
 * isOldAppSessionExist checks the id alone, and cleanupOldAppSession empties the file.
 */
package com.allara.teamworkchannelplugin.migration

import android.content.Context

object AppSessionHandler {
    private const val TAG = "AppSessionHandler"

    private const val TBID = "TbId"
    private const val USERNAME = "Username"
    private const val PASSWORD = "Password"

    private const val oldAllaRaData = "TalkBoxData"

    private val PASSWORD_ENCRYPTION_KEY = "TaLKBOxPWK".toByteArray()

    // Bit-reverses each input byte and XORs it with the repeating key.
    private fun decodeXOR(input: ByteArray, key: ByteArray): ByteArray {
        val out = ByteArray(input.size)
        var i = 0
        // Walks the input one key-length block at a time. With a 10-byte key and 23 input bytes,
        // blocks start at 0, 10 and 20, so byte 22 uses key[2].
        while (i <= input.size) {
            var j = 0
            while (j < key.size) {
                if (i + j >= input.size) {
                    break
                }

                // toByte keeps only the low 8 bits, so a sign-extended key value cannot change the
                // output byte.
                out[i + j] = ((input[i + j]).toInt().reverseInt() xor key[j].toInt()).toByte()
                j++
            }
            i += key.size
        }

        return out
    }

    private fun decryptPassword(encryptedPassword: String): String {
        val encryptedBytes = Hex.decodeHex(encryptedPassword)
        return ByteConverter.byteToUTF8String(decodeXOR(encryptedBytes, PASSWORD_ENCRYPTION_KEY))
    }

    private fun Int.reverseInt(): Int {
        var number = this
        var result = 0
        // Only the low 8 bits are read, so a byte of -1 gives 255, and 6 (00000110) becomes 96
        // (01100000).
        for (i in 7 downTo 0) {
            if (number and 1 == 1) {
                result = result or (1 shl i)
            }
            number = number shr 1
        }
        return result
    }

    fun cleanupOldAppSession(context: Context) {
        val prefs = context.getSharedPreferences(oldAllaRaData, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Removes every key in the file, and apply writes the change in the background.
        editor.clear()
        editor.apply()
    }

    fun isOldAppSessionExist(context: Context): Boolean {
        val prefs = context.getSharedPreferences(oldAllaRaData, Context.MODE_PRIVATE)
        val tbId = prefs.getInt(TBID, 0)
        val username = prefs.getString(USERNAME, "")
        val password = prefs.getString(PASSWORD, "")

        decryptPassword(password!!)

        // A missing or zero TbId counts as no old session.
        return tbId != 0
    }

    fun getOldAppSession(context: Context): AppSession? {
        val prefs = context.getSharedPreferences(oldAllaRaData, Context.MODE_PRIVATE)
        val tbId = prefs.getInt(TBID, 0)
        val username = prefs.getString(USERNAME, "")
        val password = prefs.getString(PASSWORD, "")

        // Missing entries fall back to TbId 0 and empty strings, so a session is built even when
        // the file is empty.
        val appSession = AppSession(tbId, username!!, decryptPassword(password!!))
        return appSession
    }

    fun getMigrationUserInfo(context: Context): Map<String, Any?> {
        val oldAppSession = getOldAppSession(context)
        val data: MutableMap<String, Any?> = HashMap()
        data["tbId"] = oldAppSession?.tbId
        data["username"] = oldAppSession?.username
        data["password"] = oldAppSession?.password
        return data
    }

    /**
     * Returns a fixed demo login under the same keys as getMigrationUserInfo; the context is not
     * read.
     */
    fun getDemoMigrationUserInfo(context: Context): Map<String, Any> {
        val tbId = 9565954
        val username = "demouser01"
        val password = "<DEMO_PASSWORD>"

        val data: MutableMap<String, Any> = HashMap()
        data["tbId"] = tbId
        data["username"] = username
        data["password"] = password
        return data
    }
}
