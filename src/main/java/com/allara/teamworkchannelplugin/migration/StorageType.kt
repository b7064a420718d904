/*
 * Integer codes for SD card storage (0) and internal storage (1).
 */
package com.allara.teamworkchannelplugin.migration

object StorageType {
    const val sdcard = 0
    const val internal = 1
}
