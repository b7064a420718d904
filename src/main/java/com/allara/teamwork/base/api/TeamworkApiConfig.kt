/*
 * Builds full endpoint URLs by joining relative API paths to one shared, mutable domain. Call
 * setApiDomain before getAPI so the domain has its scheme and trailing slash.
 */
package com.allara.teamwork.base.api

/**
 * TB Api communication config
 */
object TeamworkApiConfig {
    private const val HTTP_TAG = "http://"
    private const val HTTPS_TAG = "https://"
    private const val API_URL_TAG = "api/"
    /**
     * Each endpoint path is relative, starting with "api/" and no leading slash.
     */
    const val CONNECTOR_API = "${API_URL_TAG}connector"
    const val GET_MESSAGES_BY_IDS_API = "${API_URL_TAG}message/ids"
    var API_DOMAIN = ""
    const val RECALL_MESSAGE_API = "${API_URL_TAG}message/recall"
    const val RETRIEVE_MESSAGE_API = "${API_URL_TAG}message/retrieve"
    const val SEND_FILE_API = "${API_URL_TAG}message/sendFile"
    const val SEND_MESSAGE_API = "${API_URL_TAG}message/sendMsg"
    const val GET_MESSAGE_STATE = "${API_URL_TAG}message/msgState"
    const val TWO_FACTOR_VERIFICATION_METHOD_API = "${API_URL_TAG}login/verificationMethod"
    const val TWO_FACTOR_VERIFICATION_API = "${API_URL_TAG}login/verification"
    const val TNC_ACCEPT_API = "${API_URL_TAG}tnc/accept"

    var FORGOT_PASSWORD_URL =
        "teamwork/register#password/forget"

    /**
     * Get the complete API url by complete the [api] with TB URL
     */
    fun getAPI(api: String): String {
        return "${API_DOMAIN}$api"
    }


    /**
     * Set the api domain like www.abc.com
     */
    fun setApiDomain(_domain: String) {
        API_DOMAIN = if (!_domain.startsWith(HTTPS_TAG) && !_domain.startsWith(HTTP_TAG)) {
            "${HTTPS_TAG}$_domain"
        } else {
            _domain
        }
        // The trailing slash is needed because getAPI concatenates paths that have no leading
        // slash.
        if (!API_DOMAIN.endsWith("/")) API_DOMAIN += "/"
    }
}
