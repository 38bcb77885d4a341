/*
 * Encodes text into a QR bitmap on the Default dispatcher, paints each module black or white, and
 * draws a logo scaled into the centre when the resource decodes.
 */
package org.vd.dragon.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ZXingUtil {
    /**
     * A QR code of [content], [width] x [height] px, with the [logoRes] image over its middle fifth;
     * null for empty content. High error correction keeps it readable under the logo.
     */
    suspend fun createQRCode(context: Context, content: String, width: Int, height: Int, logoRes: Int): Bitmap? =
        withContext(Dispatchers.Default) {
            if (content.isEmpty()) return@withContext null
            // MARGIN 1 leaves a quiet zone one module wide around the code.
            val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H, EncodeHintType.MARGIN to 1)
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
            // The pixels are row-major: index i is x = i % width, y = i / width, so with width
            // 200, i = 401 is (1, 2).
            val pixels = IntArray(width * height) { i -> if (matrix.get(i % width, i / width)) Color.BLACK else Color.WHITE }
            // The bitmap made from pixels is immutable, so a mutable copy is taken for the Canvas
            // to draw on.
            val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
            // If the resource does not decode, the plain code is returned.
            BitmapFactory.decodeResource(context.resources, logoRes)?.let { logo ->
                val w = width / 5
                val h = height / 5
                // For 500 x 500 the logo is 100 x 100 at (200, 200).
                val left = (width - w) / 2
                val top = (height - h) / 2
                Canvas(bitmap).drawBitmap(logo, null, Rect(left, top, left + w, top + h), null)
            }
            bitmap
        }
}
