/*
 * Bundles one API call's outcome: success flag, timestamp, optional JSON data and optional error.
 */
package com.allara.teamwork.base.api

import org.json.JSONObject

internal class BaseAPIResponse(
    val isSuccess: Boolean,
    val timeStamp: Long,
    val data: JSONObject?,
    val error: BaseAPIError?
)
