package org.vd.dragon.vpn.vlessmax

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal fun InputStream.readRequired(): Int {
    val value = read()
    if (value < 0) throw EOFException()
    return value
}

internal fun InputStream.readExact(length: Int): ByteArray {
    val result = ByteArray(length)
    var offset = 0
    while (offset < length) {
        // read may return fewer bytes than asked, so the loop continues until the buffer is full
        // or EOF throws.
        val next = read(result, offset, length - offset)
        if (next < 0) throw EOFException()
        offset += next
    }
    return result
}

internal fun InputStream.readUInt16(): Int {
    // The mask turns the signed short into 0..65535, so 0xffff reads as 65535, not -1.
    return ByteBuffer.wrap(readExact(2)).order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xffff
}

/**
 * Big-endian, the same as writeUInt16; the caller must ensure offset + 1 is in bounds.
 */
internal fun ByteArray.readUInt16(offset: Int): Int {
    return ((this[offset].toInt() and 0xff) shl 8) or (this[offset + 1].toInt() and 0xff)
}

internal fun recordDiagnostic(context: Context, error: Throwable?) {
    val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    // Only debuggable builds record anything.
    if (!debuggable) return
    val value = error?.let { current ->
        generateSequence(current) { it.cause }.joinToString(" <- ") { "${it.javaClass.simpleName}: ${it.message}" }
    } ?: "connected"
    Log.i("VLESSMAX", "diagnostic=$value")
    runCatching { File(context.filesDir, "vlessmax.debug.lastError").writeText(value, Charsets.UTF_8) }
    context.getSharedPreferences("vlessmax", Context.MODE_PRIVATE).edit()
        .putString("vlessmax.debug.lastError", value)
        .apply()
}
