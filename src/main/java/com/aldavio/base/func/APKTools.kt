package com.aldavio.base.func

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

object APKTools {
    /**
     * SHA-256 of the app's signing certificate in hex (64 characters); an unsigned package hashes
     * no bytes.
     */
    @Suppress("DEPRECATION")
    fun getSignature(context: Context): String {
        // With several signers, only the first certificate counts.
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val cert = info.signatures?.firstOrNull()?.toByteArray() ?: ByteArray(0)
        return MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02x".format(it) }
    }
}
