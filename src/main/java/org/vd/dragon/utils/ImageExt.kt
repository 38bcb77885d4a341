/*
 * Writes images into the shared Pictures collection through MediaStore on Android 10 and later.
 * Each save inserts a pending row with insertMediaImage, opens an output stream on that row's Uri,
 * writes file bytes or a compressed bitmap, then clears the pending flag with finishPending. If
 * the write does not complete, the row is deleted, so callers get the Uri on success or null
 * otherwise.
 */
package org.vd.dragon.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

private const val TAG = "ImageExt"

private val ALBUM_DIR = Environment.DIRECTORY_PICTURES

/**
 * Returns null without creating a row when the file is missing or unreadable; the opened stream is
 * closed by use after the save returns.
 */
fun File.copyToAlbum(context: Context, fileName: String, relativePath: String?): Uri? {
    if (!canRead() || !exists()) {
        Log.w(TAG, "check: read file error: $this")
        return null
    }
    return inputStream().use { it.saveToAlbum(context, fileName, relativePath) }
}

fun InputStream.saveToAlbum(context: Context, fileName: String, relativePath: String?): Uri? {
    val resolver = context.contentResolver
    // A null insert, including every call below Android 10, ends the save before any stream is
    // opened.
    val uri = insertMediaImage(resolver, fileName, relativePath) ?: return null
    // Set only after the pending flag is cleared, so the finally block can tell a finished save
    // from one that threw or never opened its stream.
    var saved = false
    try {
        resolver.outputStream(uri)?.use { output ->
            use { input ->
                input.copyTo(output)
                resolver.finishPending(uri)
                saved = true
                // This returns from the function through the inline use lambdas, closing both
                // streams, and the finally block then sees saved as true.
                return uri
            }
        }
    } finally {
        // A row whose stream did not open or whose copy failed is removed, not left pending.
        if (!saved) resolver.delete(uri, null, null)
    }
    // Reached only when no output stream could be opened, after the row has been deleted.
    return null
}

fun Bitmap.saveToAlbum(
    context: Context,
    fileName: String,
    relativePath: String? = null,
    quality: Int = 75
): Uri? {
    val resolver = context.contentResolver
    val uri = insertMediaImage(resolver, fileName, relativePath) ?: return null
    var saved = false
    try {
        resolver.outputStream(uri)?.use {
            compress(fileName.getBitmapFormat(), quality, it)
            resolver.finishPending(uri)
            saved = true
            return uri
        }
    } finally {
        // A row whose stream did not open or whose compression failed is removed, not left pending.
        if (!saved) resolver.delete(uri, null, null)
    }
    return null
}

/**
 * A FileNotFoundException is logged and turned into null, which the callers treat as a failed
 * save; other exceptions propagate.
 */
private fun ContentResolver.outputStream(uri: Uri): OutputStream? = try {
    openOutputStream(uri)
} catch (e: FileNotFoundException) {
    Log.e(TAG, "save: open stream error: $e")
    null
}

private fun ContentResolver.finishPending(uri: Uri) {
    // Setting IS_PENDING to 0 makes the row visible to other apps.
    val finalValues = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
    update(uri, finalValues, null, null)
}

/**
 * Matching is case-insensitive, e.g. "Shot.JPEG" becomes "shot.jpeg" and selects JPEG; names with
 * no known extension fall back to PNG.
 */
private fun String.getBitmapFormat(): Bitmap.CompressFormat {
    val lowercaseName = lowercase()
    return when {
        lowercaseName.endsWith(".png") -> Bitmap.CompressFormat.PNG
        lowercaseName.endsWith(".jpg") || lowercaseName.endsWith(".jpeg") -> Bitmap.CompressFormat.JPEG
        lowercaseName.endsWith(".webp") -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Bitmap.CompressFormat.WEBP_LOSSLESS
            } else {
                Bitmap.CompressFormat.WEBP
            }
        }
        else -> Bitmap.CompressFormat.PNG
    }
}

/**
 * For unrecognised extensions the MIME type column is left unset.
 */
private fun getMimeType(fileName: String): String? {
    val name = fileName.lowercase()
    return when {
        name.endsWith(".png") -> "image/png"
        name.endsWith(".jpg") || name.endsWith(".jpeg") -> "image/jpeg"
        name.endsWith(".webp") -> "image/webp"
        name.endsWith(".gif") -> "image/gif"
        else -> null
    }
}

private fun insertMediaImage(
    resolver: ContentResolver,
    fileName: String,
    relativePath: String?
): Uri? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        Log.w(TAG, "save: requires Android 10+ scoped storage without legacy permissions")
        return null
    }
    val values = ContentValues()
    getMimeType(fileName)?.let { values.put(MediaStore.Images.ImageColumns.MIME_TYPE, it) }
    // MediaStore date columns hold seconds, so the millisecond clock is divided by 1000.
    val timestamp = System.currentTimeMillis() / 1000
    values.put(MediaStore.Images.ImageColumns.DATE_ADDED, timestamp)
    values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, timestamp)
    // With relativePath "Dragon" the row lands under Pictures/Dragon; null keeps it directly in
    // Pictures.
    val path = if (relativePath == null) ALBUM_DIR else {
        ALBUM_DIR + "/" + relativePath
    }
    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName)
    values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, path)
    // The row starts pending so it stays hidden until finishPending runs after the bytes are
    // written.
    values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1)
    val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    return resolver.insert(collection, values)
}
