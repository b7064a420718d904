package com.allara.teamwork.base.api

import android.net.Uri
import com.allara.teamwork.base.Utils.DebugLogger
import com.allara.teamwork.base.Utils.HttpConnectionHelper
import com.allara.teamwork.base.Utils.LOGTAG
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Calls the TB API. A reply is the JSON envelope
 * {"success":…, "timeStamp":…, "data":{…}, "error":{"message", "messageCode", "extMessage", "value", "extraInfo"}};
 * the whole envelope becomes BaseAPIResponse.data, so callers read their fields under "data".
 */
internal object TBApiHelper {

    /** POSTs the form params with the headers; null when the server cannot be reached or answers no JSON. */
    fun apiPOST(url: String, params: Map<String, String>, headers: Map<String, String>): BaseAPIResponse? {
        var connection: HttpURLConnection? = null
        try {
            connection = HttpConnectionHelper.getHttpConnectionFromURL(URL(url))
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }

            val builder = Uri.Builder()
            params.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
            val body = builder.build().encodedQuery ?: ""
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val code = connection.responseCode
            val stream = if (code == HttpResponseCode.OK || code == HttpResponseCode.CREATED || code == HttpResponseCode.ACCEPTED)
                connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return parseResponse(code, text)
        } catch (e: Exception) {
            DebugLogger.e(LOGTAG.TeamworkApiHelper, "apiPOST $url failed: ${e.message}")
            return null
        } finally {
            connection?.disconnect()
        }
    }

    fun parseResponse(httpCode: Int, text: String): BaseAPIResponse? {
        if (text.isEmpty()) {
            return if (httpCode == HttpResponseCode.NO_RESPONSE_BODY) BaseAPIResponse(true, 0, null, null) else null
        }
        val json = JSONObject(text)
        val errorJson = json.optJSONObject("error")
        val error = if (errorJson == null) null else BaseAPIError(
            errorJson.optString("message"),
            errorJson.optInt("messageCode"),
            errorJson.optString("extMessage"),
            errorJson.optString("value"),
            errorJson.optJSONObject("extraInfo")
        )
        if (error != null) {
            DebugLogger.w(LOGTAG.TeamworkApiHelper, BaseAPIError.toLogInfo(error))
        }
        val success = json.optBoolean("success") && httpCode < HttpResponseCode.BAD_REQUEST
        return BaseAPIResponse(success, json.optLong("timeStamp"), json, error)
    }
}
