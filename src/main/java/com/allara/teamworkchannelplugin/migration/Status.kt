/*
 * Integer status codes, from 0 for error through 3 for transmitting.
 */
package com.allara.teamworkchannelplugin.migration

object Status {
    const val error = 0
    const val normal = 1
    const val pending = 2
    const val transmitting = 3
}
