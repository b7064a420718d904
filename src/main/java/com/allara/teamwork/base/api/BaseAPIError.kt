/*
 * Holds an API error's message, numeric code, extended message, value and optional JSON details,
 * and can render them as an indented JSON string for logging.
 */
package com.allara.teamwork.base.api

import org.json.JSONException
import org.json.JSONObject

internal open class BaseAPIError(
    val message: String,
    val messageCode: Int,
    val extMessage: String,
    val value: String,
    val extraInfo: JSONObject?) {

    companion object {
        fun toLogInfo(error: BaseAPIError): String {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("message", error.message)
                jsonObject.put("messageCode", error.messageCode)
                jsonObject.put("extMessage", error.extMessage)
                jsonObject.put("value", error.value)
                // A null extraInfo is written as the text NULL, so the key is always present.
                jsonObject.put("extraInfo", if (error.extraInfo != null) error.extraInfo.toString() else "NULL")

                return jsonObject.toString(3)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Returned only if building the JSON throws.
            return ""
        }
    }
}
