/*
 * Wraps the album-saving extensions in a Boolean API that defaults to a Dragon subfolder of
 * Pictures and returns false below Android 10.
 */
package org.vd.dragon.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Build

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageUtil {
    fun saveImageFile2Gallery(
        context: Context,
        file: File,
        relativePath: String = "Dragon"
    ): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        // The file's own name becomes the display name, so its extension decides the MIME type.
        return file.copyToAlbum(context, file.name, relativePath) != null
    }

    /**
     * bitmap save to gallery
     */
    suspend fun saveBitmap2Gallery(
        context: Context,
        bitmap: Bitmap,
        relativePath: String = "Dragon"
    ): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        // Compression and writing run on the IO dispatcher; any exception is caught by runCatching
        // and reported as false.
        return withContext(Dispatchers.IO) {
            runCatching {
                // The timestamped .jpg name makes getBitmapFormat pick JPEG at the default quality
                // of 75.
                bitmap.saveToAlbum(context, "dragon_${System.currentTimeMillis()}.jpg", relativePath)
                    ?.let {
                        true
                    } ?: kotlin.run {
                    false
                }
            }.getOrElse { false }
        }
    }

}
