package org.vd.dragon.vpn.vlessmax

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.UUID

internal object VlessMaxFingerprint {
    private const val PREFERENCES = "vlessmax"
    private const val KEY = "vlessmax.device.fingerprint.seed"
    private const val SEED_FILE = "vlessmax.device.fingerprint.seed"

    /**
     * The result is always 32 bytes and stays the same only while the stored seed is unchanged.
     */
    fun stable(context: Context): ByteArray {
        val seed = resolveSeed(context)
        return MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
    }

    fun installSeed(context: Context, seed: String) {
        // A blank seed is refused, since a stored empty seed would be replaced by a random one.
        require(seed.isNotBlank()) { "VLESSMAX fingerprint seed 不能为空" }
        val normalized = seed.trim()
        // The file is written before preferences, and resolveSeed reads the file first, so the
        // file value wins.
        seedFile(context).writeText(normalized, Charsets.UTF_8)
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, normalized)
            .commit()
    }

    // Prefers the seed file, then preferences, else a new random UUID; the file is rewritten in the latter cases.
    private fun resolveSeed(context: Context): String {
        // Read failures are swallowed so an unreadable file falls through to preferences.
        runCatching {
            seedFile(context).takeIf(File::isFile)?.readText(Charsets.UTF_8)?.trim()
        }.getOrNull()?.takeIf(String::isNotEmpty)?.let { return it }

        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        var seed = preferences.getString(KEY, null)
        if (seed.isNullOrEmpty()) {
            seed = UUID.randomUUID().toString().lowercase()
            preferences.edit().putString(KEY, seed).apply()
        }
        // Rewrites the file with the preferences or new value so later calls take the file path.
        seedFile(context).writeText(seed, Charsets.UTF_8)
        return seed
    }

    private fun seedFile(context: Context): File {
        return File(context.filesDir, SEED_FILE)
    }
}
