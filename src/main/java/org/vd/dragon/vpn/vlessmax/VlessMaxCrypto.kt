/*
 * Shared crypto and encoding helpers: HMAC-SHA256, AES-GCM seal and open with a 128-bit tag and
 * additional authenticated data, unpadded URL-safe Base64 decoding, hex conversion and big-endian
 * 16-bit writes. Each call builds its own Mac or Cipher, so no state is shared between calls.
 */
package org.vd.dragon.vpn.vlessmax

import android.util.Base64
import java.io.ByteArrayOutputStream
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal fun hmac(key: ByteArray, data: ByteArray): ByteArray {
    return Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        doFinal(data)
    }
}

internal fun sealGcm(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, offset: Int, count: Int, aad: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    cipher.updateAAD(aad)
    return cipher.doFinal(plaintext, offset, count)
}

internal fun openGcm(key: ByteArray, nonce: ByteArray, ciphertextAndTag: ByteArray, aad: ByteArray): ByteArray {
    // A GCM ciphertext always ends with the 16-byte tag, so shorter input cannot be valid and is
    // rejected before a cipher is built.
    if (ciphertextAndTag.size < 16) throw VlessMaxException("AES-GCM 密文长度不足")
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    cipher.updateAAD(aad)
    return cipher.doFinal(ciphertextAndTag)
}

/**
 * Malformed input yields null instead of an exception, so callers must handle null.
 */
internal fun decodeBase64Url(value: String): ByteArray? {
    return try {
        Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    } catch (_: IllegalArgumentException) {
        null
    }
}

internal fun String.hexToBytes(): ByteArray? {
    // An odd length cannot split into byte pairs, so "a1f" gives null while "a1ff" gives the two
    // bytes 0xa1 and 0xff.
    if (length % 2 != 0) return null
    return try {
        ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    } catch (_: NumberFormatException) {
        null
    }
}

internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

internal fun ByteArrayOutputStream.writeUInt16(value: Int) {
    // The high byte is written first, so 0x1234 writes 0x12 then 0x34. Any bits above 16 are
    // dropped.
    write((value ushr 8) and 0xff)
    write(value and 0xff)
}
