package com.allara.teamwork.base.connection

/**
 * Connection Error, with that you can know the reason why something error for a TBConnection
 */
class TBConnectionError : Exception {
    /**
     * Get the internal TB Connection error code
     */
    var errorCode: Int = 0
        /**
         * Set only by the constructors.
         */
        private set


    /**
     * The Error message
     */
    var errorMessage: String? = null
        private set

    /**
     * Create an Connection Error with the Connection internal Error Code
     * @param errorCode
     */
    constructor(errorCode: Int) : super() {
        // super() gets no message, so Exception.message stays null, and errorMessage is null too.
        this.errorCode = errorCode
    }

    /**
     * Create an Connection Error with the Connection internal Error Code and a descript, like error status
     * @param errorCode
     * @param message
     */
    constructor(errorCode: Int, message: String?) : super() {
        // The text goes only to errorMessage, never to Exception.message.
        this.errorCode = errorCode
        this.errorMessage = message
    }

    /**
     * Create an Connection Error with just an simple description, like error status
     * @param message the descript of this error
     */
    constructor(message: String) : super() {
        // errorCode stays 0, which matches none of the codes below.
        this.errorMessage = message
    }

    companion object {
        const val NETWORK_UNAVAILABLE = 100
        const val GET_CONNECTION_LIST_ERROR = 101
        const val UNRECOGNIZED_BYTES_RECEIVED = 102
        const val SOCKET_READ_ERROR = 104
        const val SOCKET_WRITE_ERROR = 105
        const val HANDSHAKE_ERROR = 106
        const val HANDSHAKE_TIMEOUT = 107
        const val CONNECTION_NOT_OPEN = 108


        const val SESSION_INVALIDATE = 20311
        const val SESSION_PASSWORD_CHANGED = 20312
        const val SESSION_USER_SUSPENDED = 20313
        const val SESSION_USER_DELETED = 20314
        const val SESSION_DEVICE_WIPED = 20315
        const val SESSION_DEVICE_UNLINKED = 20316
        const val SESSION_DEVICE_BLOCKED = 20317

        private const val serialVersionUID = 1L
    }
}
