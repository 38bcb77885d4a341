/*
 * Turns a base64url frame holding an encrypted node description into a NodeLinkOutcome. parseFrame
 * checks the frame's length and version byte, compares its request id with an optional header, and
 * checks its expiry. It then derives a per-request AES key from authData, the salt, the request id
 * and ref, and opens the AES-GCM payload with associated data bound to those same fields. The
 * decrypted JSON must repeat the request id and ref before it yields Ready, Unavailable or a
 * Failed reason.
 */
package org.vd.dragon.node

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object NodeLinkCodec {
    /**
     * Prefixed to both the key-derivation info and the GCM associated data, so both the key and
     * the tag depend on it.
     */
    private val CONTEXT = byteArrayOf('D'.code.toByte(), 'U'.code.toByte(), 2)
    /**
     * Grace period after expiresAt: with expiresAt 1000, a nowSeconds of 1120 still passes and
     * 1121 fails.
     */
    private const val CLOCK_SKEW_SECONDS = 120L

    // version + request id + expiry + salt + nonce + tag + at least one ciphertext byte
    private const val MIN_FRAME = 1 + 16 + 8 + 32 + 12 + 16 + 1

    /**
     * Returns null for blank text or text the URL-safe decoder rejects, so callers get one failure
     * value instead of an exception.
     */
    fun decodeBase64Url(value: String): ByteArray? {
        if (value.isBlank()) return null
        return runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull()
    }

    /**
     * Hex of the last three SHA-256 bytes of the UTF-8 text, always six lowercase characters.
     */
    fun digestTail(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return digest.takeLast(3).joinToString("") { "%02x".format(it) }
    }

    /**
     * Failures carry the header's request id until the frame's own id is decoded, and the frame's
     * id after that; every failure here is marked not retryable.
     */
    fun parseFrame(
        data: String,
        requestIdHeader: String?,
        ref: String,
        authData: String,
        nowSeconds: Long,
        supportedUrl: (String) -> Boolean,
    ): NodeLinkOutcome {
        val frame = decodeBase64Url(data)
            ?: return NodeLinkOutcome.Failed("b64", retryable = false, requestId = requestIdHeader)
        if (frame.size < MIN_FRAME) {
            return NodeLinkOutcome.Failed("frame_len", retryable = false, requestId = requestIdHeader)
        }
        if (frame[0] != 2.toByte()) {
            return NodeLinkOutcome.Failed("frame_ver", retryable = false, requestId = requestIdHeader)
        }

        // Bytes 1..16 are the raw request id; the raw bytes feed the key and the AAD, while the
        // UUID string is used for comparisons.
        val requestIdRaw = frame.copyOfRange(1, 17)
        val requestId = uuid(requestIdRaw)
        // The header is compared only when it is present and non-blank, after trimming and
        // lowercasing to match uuid's lowercase hex.
        val headerRequestId = requestIdHeader?.trim()?.lowercase().orEmpty()
        if (headerRequestId.isNotBlank() && requestId != headerRequestId) {
            return NodeLinkOutcome.Failed("request_id", retryable = false, requestId = requestId)
        }

        // Bytes 17..24 hold the expiry as a big-endian 64-bit value in the same unit as
        // nowSeconds.
        val expiresAt = readU64(frame, 17)
        if (nowSeconds > expiresAt + CLOCK_SKEW_SECONDS) {
            return NodeLinkOutcome.Failed("expired", retryable = false, requestId = requestId)
        }

        // After the expiry come a 32-byte salt at 25 and a 12-byte nonce at 57; the last 16 bytes
        // are the GCM tag and the bytes between are the ciphertext.
        val salt = frame.copyOfRange(25, 57)
        val nonce = frame.copyOfRange(57, 69)
        val tag = frame.copyOfRange(frame.size - 16, frame.size)
        val ciphertext = frame.copyOfRange(69, frame.size - 16)
        if (ciphertext.isEmpty()) {
            return NodeLinkOutcome.Failed("cipher", retryable = false, requestId = requestId)
        }

        val key = deriveKey(authData.toByteArray(), salt, requestIdRaw, ref.toByteArray())
        // Changing the id, expiry or ref changes the AAD, so authentication fails and the result
        // is gcm.
        val plain = decrypt(key, nonce, ciphertext, tag, buildAad(requestIdRaw, expiresAt, ref))
            ?: return NodeLinkOutcome.Failed("gcm", retryable = false, requestId = requestId)
        return parsePlaintext(String(plain), requestId, ref, supportedUrl)
    }

    private fun parsePlaintext(
        json: String,
        requestId: String,
        ref: String,
        supportedUrl: (String) -> Boolean,
    ): NodeLinkOutcome {
        val root = runCatching { JsonParser().parse(json).asJsonObject }.getOrNull()
            ?: return NodeLinkOutcome.Failed("plain_json", retryable = false, requestId = requestId)
        // The decrypted body must repeat the request id, case-insensitively, and the exact ref; a
        // missing key counts as a mismatch.
        val plainRequestId = root.nullableString("request_id")?.lowercase()
        val plainRef = root.nullableString("ref")
        if (plainRequestId != requestId || plainRef != ref) {
            return NodeLinkOutcome.Failed("plain_id", retryable = false, requestId = requestId)
        }

        val name = root.nullableString("name")
        val host = root.nullableString("server")
        val port = root.nullableString("port")
        val url = root.nullableString("url")
        // Either server, port and url are all absent or null, which means Unavailable, or all are
        // non-empty; an empty server with the others absent fails as plain_mix.
        val unavailableFields = listOf(host, port, url).all { it == null }
        val allPresent = listOf(host, port, url).all { !it.isNullOrEmpty() }
        if (!unavailableFields && !allPresent) {
            return NodeLinkOutcome.Failed("plain_mix", retryable = false, requestId = requestId)
        }
        if (unavailableFields) return NodeLinkOutcome.Unavailable(requestId)
        if (name.isNullOrEmpty()) {
            return NodeLinkOutcome.Failed("plain_name", retryable = false, requestId = requestId)
        }
        // Port must parse to 1..65535, so "0" or "443x" fail, while the record keeps the original
        // string.
        val portInt = port!!.toIntOrNull()
        if (portInt == null || portInt !in 1..65535) {
            return NodeLinkOutcome.Failed("plain_port", retryable = false, requestId = requestId)
        }
        if (!supportedUrl(url!!)) {
            return NodeLinkOutcome.Failed("plain_url", retryable = false, requestId = requestId)
        }
        // savedAt is the wall-clock time in milliseconds at decode.
        return NodeLinkOutcome.Ready(
            NodeLinkRecord(
                ref = ref,
                name = name,
                server = host!!,
                port = port,
                url = url,
                savedAt = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * HKDF-SHA256 shape: extract with the salt as the HMAC key, then one expand block with info
     * CONTEXT + request id + ref and counter 1, giving 32 bytes for AES-256.
     */
    internal fun deriveKey(ikm: ByteArray, salt: ByteArray, requestIdRaw: ByteArray, refBytes: ByteArray): ByteArray {
        val prk = hmac(salt, ikm)
        return hmac(prk, CONTEXT + requestIdRaw + refBytes + byteArrayOf(1))
    }

    /**
     * Java's GCM expects the tag appended to the ciphertext; a bad tag throws and becomes null,
     * and an empty plaintext is also treated as failure.
     */
    private fun decrypt(key: ByteArray, iv: ByteArray, ciphertext: ByteArray, tag: ByteArray, aad: ByteArray): ByteArray? {
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            cipher.updateAAD(aad)
            cipher.doFinal(ciphertext + tag)
        }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    private fun buildAad(requestIdRaw: ByteArray, expiresAt: Long, ref: String): ByteArray {
        return CONTEXT + requestIdRaw + u64(expiresAt) + ref.toByteArray()
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        return Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }
    }

    /**
     * Shifts in eight bytes big-endian, masking each to 0..255; bytes 00 00 00 00 00 00 01 2C give
     * 300.
     */
    private fun readU64(bytes: ByteArray, offset: Int): Long {
        var value = 0L
        repeat(8) { index ->
            value = (value shl 8) or (bytes[offset + index].toLong() and 0xffL)
        }
        return value
    }

    private fun u64(value: Long): ByteArray {
        return ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(value).array()
    }

    /**
     * Expects 16 bytes, whose 32 lowercase hex characters are split 8-4-4-4-12.
     */
    internal fun uuid(bytes: ByteArray): String {
        val hex = bytes.joinToString("") { "%02x".format(it) }
        return buildString {
            append(hex, 0, 8).append('-')
            append(hex, 8, 12).append('-')
            append(hex, 12, 16).append('-')
            append(hex, 16, 20).append('-')
            append(hex, 20, 32)
        }
    }

    /**
     * Returns null for a missing key, JSON null, an object or an array; numbers come back as text,
     * so a port of 443 reads as "443".
     */
    private fun JsonObject.nullableString(name: String): String? {
        val value = get(name) ?: return null
        if (value.isJsonNull) return null
        if (!value.isJsonPrimitive) return null
        return value.asString
    }
}
