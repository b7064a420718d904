/*
 * Wraps a possibly null BaseAPIError in a throwable Exception; the one-argument constructor
 * supplies a default message.
 */
package com.allara.teamwork.base.api

internal class TBAPIError(apiError: BaseAPIError?, message: String) : Exception(message) {
    var apiError: BaseAPIError? = null

    constructor(apiError: BaseAPIError?) : this(apiError, message = "TB API Error") {}

    init {
        this.apiError = apiError
    }
}
