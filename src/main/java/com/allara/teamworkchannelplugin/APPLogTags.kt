/*
 * Holds the log tag strings used by the Teamwork channel plugin.
 */
package com.allara.teamworkchannelplugin

object APPLogTags {
    const val TeamworkApplication = "TeamworkApplication"
    const val TeamworkChannelPlugin = "TeamworkChannelPlugin"
}
