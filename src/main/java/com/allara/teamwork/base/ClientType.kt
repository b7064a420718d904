/*
 * Maps each client platform to a distinct integer code, 0 through 18, as compile-time constants
 * that are inlined wherever an integer client kind is needed.
 */
package com.allara.teamwork.base

internal object ClientType {
    const val IPHONE = 0
    const val ANDROID = 1
    const val WINDOWS_PHONE = 2
    const val BLACKBERRY = 3
    const val SYMBIAN = 4
    const val OTHERS = 5
    const val MEEGO = 6
    const val WEB_OS = 7
    const val WEB = 8
    const val STYLEUP = 9
    const val MAC = 10
    const val WINDOWS_DESKTOP = 11
    const val METRO = 12
    const val ANDROID_TABLET = 13
    const val IPAD = 14
    const val ADMIN = 15
    const val WEB_COMET = 16
    const val MAC_COMET = 17
    const val WINDOWS_DESKTOP_COMET = 18
}
