/*
 * Holds one migrated login, an id, username and password, fixed at construction.
 */
package com.allara.teamworkchannelplugin.migration

class AppSession(tbId: Int, username: String, password: String) {
    val tbId: Int
    val username: String
    val password: String

    init {
        this.tbId = tbId
        this.username = username
        this.password = password
    }
}
