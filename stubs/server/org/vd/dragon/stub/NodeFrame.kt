// Stand-in for the app's API server: seals a node's link into the version-2 frame that
// client/appSubscribeUrl answers with (read by node/NodeLinkCodec.kt, which gives the layout).
package org.vd.dragon.stub

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object NodeFrame {
    private val CONTEXT = byteArrayOf(0x44, 0x55, 0x02)
    private const val LIFETIME_SECONDS = 300L
    private val random = SecureRandom()

    /**
     * Returns the request id (the X-Request-ID header) and the base64url frame. [fields] are the node's
     * name, server, port and url; null seals the "unavailable" answer, which carries none of them.
     */
    fun seal(authData: String, ref: String, fields: Map<String, Any>?): Pair<String, String> {
        val id = bytes(16)
        val salt = bytes(32)
        val nonce = bytes(12)
        val expiresAt = System.currentTimeMillis() / 1000 + LIFETIME_SECONDS
        val requestId = ByteBuffer.wrap(id).let { UUID(it.long, it.long) }.toString()
        val refBytes = ref.toByteArray()
        // Extract with the salt, then one expand block (counter 1) bound to the request id and ref.
        val key = hmac(hmac(salt, authData.toByteArray()), CONTEXT + id + refBytes + byteArrayOf(1))
        val plain = mapOf("request_id" to requestId, "ref" to ref) + fields.orEmpty()
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(CONTEXT + id + u64(expiresAt) + refBytes)
            doFinal(gson.toJson(plain).toByteArray()) // ciphertext followed by the 16-byte tag
        }
        val frame = byteArrayOf(2) + id + u64(expiresAt) + salt + nonce + sealed
        return requestId to Base64.getUrlEncoder().withoutPadding().encodeToString(frame)
    }

    private fun bytes(n: Int) = ByteArray(n).also(random::nextBytes)

    private fun u64(value: Long) = ByteBuffer.allocate(8).putLong(value).array()

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }
}
