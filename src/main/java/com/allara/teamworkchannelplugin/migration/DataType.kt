/*
 * Integer codes for the voice, image and text data kinds, numbered 0 to 2.
 */
package com.allara.teamworkchannelplugin.migration

object DataType {
    const val voice = 0
    const val image = 1
    const val text = 2
}
