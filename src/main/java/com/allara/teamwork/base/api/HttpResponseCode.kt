/*
 * Gives names to HTTP status numbers, from the 2xx success codes through the 4xx client errors to
 * the 500 and 512 server errors.
 */
package com.allara.teamwork.base.api

internal object HttpResponseCode {
    val OK = 200
    val CREATED = 201
    val ACCEPTED = 202
    val NO_RESPONSE_BODY = 204
    val BAD_REQUEST = 400
    val MISSING_CREDENTIAL = 401
    val INVALID_CREDENTIAL = 403
    val NOT_FOUND = 404
    val METHOD_NOT_ALLOWED = 405
    val SERVER_FATAL_ERROR = 500
    val SERVER_CUSTOM_ERROR = 512
}
