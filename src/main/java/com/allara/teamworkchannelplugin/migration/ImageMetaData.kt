/*
 * Holds a full image URL, a preview URL and a file size.
 */
package com.allara.teamworkchannelplugin.migration

class ImageMetaData(val fullImageUrl: String, val previewImageUrl: String, val fileSize: Int)
