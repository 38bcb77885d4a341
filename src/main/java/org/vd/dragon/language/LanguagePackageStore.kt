/*
 * Keeps a directory of downloaded language package files plus a pointer file naming the active
 * version, and reads or installs them. Reads go from the pointer to the versioned file, then
 * through LanguagePackage parse and validate, and any failure yields null. An install validates
 * the bytes, writes and re-checks a temp copy, renames it into place, then rewrites the pointer
 * and prunes. The pointer is written only after the package file is in place, so a failed install
 * leaves the previous active version readable.
 */
package org.vd.dragon.language

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/**
 * Filesystem storage for installed language packages. The active version is a single pointer file
 * `active_version` containing the version string. Only the active file and the newest other version
 * are retained.
 */
internal class LanguagePackageStore(private val dir: File) {

    /**
     * The data directory is the DIR_NAME subfolder of the application's filesDir, resolved via
     * applicationContext.
     */
    constructor(context: Context) : this(File(context.applicationContext.filesDir, LanguagePackage.DIR_NAME))

    /** Loaded + validated active document, or null. */
    fun loadActive(): LanguagePackageDocument? {
        val v = activeVersion() ?: return null
        return loadVersion(v)
    }

    fun activeVersion(): String? {
        val f = File(dir, LanguagePackage.ACTIVE_VERSION_FILE)
        if (!f.isFile) return null
        // A read failure, or a file holding only whitespace, counts as no active version.
        return runCatching { f.readText(Charsets.UTF_8).trim() }.getOrNull()?.ifBlank { null }
    }

    fun loadVersion(version: String): LanguagePackageDocument? {
        val f = File(dir, LanguagePackage.fileName(version))
        if (!f.isFile) return null
        val text = runCatching { f.readText(Charsets.UTF_8) }.getOrNull() ?: return null
        // Missing file, unreadable text, parse error and validation error all collapse to null, so
        // callers cannot tell them apart.
        val doc = (LanguagePackage.parseDocument(text) as? LanguagePackageResult.Ok)?.value
            ?: return null
        return (LanguagePackage.validate(doc) as? LanguagePackageResult.Ok)?.value
    }

    /** Loads and validates the package bundled in the app assets. */
    fun loadBundled(context: Context): LanguagePackageDocument? {
        val text = runCatching {
            context.applicationContext.assets.open(LanguagePackage.ASSET_PATH)
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull() ?: return null
        val doc = (LanguagePackage.parseDocument(text) as? LanguagePackageResult.Ok)?.value ?: return null
        return (LanguagePackage.validate(doc) as? LanguagePackageResult.Ok)?.value
    }

    /**
     * Validate the downloaded bytes against [expected], then install: write to a temp file, re-read and
     * re-validate, rename into place, then atomically flip `active_version`.
     */
    fun install(bytes: ByteArray, expected: LanguagePackageMeta): LanguagePackageResult<LanguagePackageDocument> {
        dir.mkdirs()
        val text = runCatching { bytes.toString(Charsets.UTF_8) }.getOrNull()
            ?: return LanguagePackageResult.Err("invalid utf-8")
        val doc = when (val r = LanguagePackage.parseDocument(text)) {
            is LanguagePackageResult.Err -> return r
            is LanguagePackageResult.Ok -> r.value
        }
        // The Ok value from validation is dropped; the parsed doc is kept and only the pass or
        // fail result matters here.
        when (val v = LanguagePackage.validate(doc, expected)) {
            is LanguagePackageResult.Err -> return v
            else -> Unit
        }
        val version = doc.packageVersion
        val target = File(dir, LanguagePackage.fileName(version))
        // The leftover temp file from a crashed install is removed by prune, which deletes every
        // .tmp file after the next successful install.
        val tmp = File(dir, target.name + ".tmp")
        try {
            // Syncing the descriptor forces the bytes to disk before the rename publishes them.
            FileOutputStream(tmp).use { it.write(bytes); it.flush(); it.fd.sync() }
            // Re-validate the written copy before publishing it.
            val reread = tmp.readText(Charsets.UTF_8)
            val reDoc = when (val r = LanguagePackage.parseDocument(reread)) {
                is LanguagePackageResult.Err -> {
                    tmp.delete()
                    return r
                }
                is LanguagePackageResult.Ok -> r.value
            }
            val reValid = LanguagePackage.validate(reDoc, expected)
            if (reValid is LanguagePackageResult.Err) {
                tmp.delete()
                return reValid
            }
            // When the plain rename fails, the old target is deleted and the rename retried;
            // between those two steps no file exists under the target name.
            if (!tmp.renameTo(target)) {
                if (!(target.delete() && tmp.renameTo(target))) {
                    tmp.delete()
                    return LanguagePackageResult.Err("failed to publish package file")
                }
            }
            // If the pointer update fails, the new package file stays on disk but the pointer
            // still names the previous version.
            if (!writeActiveVersion(version)) return LanguagePackageResult.Err("failed to update active version")
            prune(version)
            return LanguagePackageResult.Ok(reDoc)
        } catch (e: Exception) {
            tmp.delete()
            return LanguagePackageResult.Err(e.message ?: "install failed")
        }
    }

    private fun writeActiveVersion(version: String): Boolean {
        val f = File(dir, LanguagePackage.ACTIVE_VERSION_FILE)
        val tmp = File(dir, "active_version.tmp")
        return try {
            FileOutputStream(tmp).use { it.write(version.toByteArray(Charsets.UTF_8)); it.flush(); it.fd.sync() }
            // Uses the same fallback as the package rename: plain rename first, then delete and
            // retry.
            tmp.renameTo(f) || (f.delete() && tmp.renameTo(f))
        } catch (e: Throwable) { false }
    }

    /** Keep active + newest other version; drop older packages and any stray tmp files. */
    private fun prune(active: String) {
        val keep = mutableSetOf(active)
        // The version is taken from each translations-*.json file name, the active one is
        // excluded, and the file that compareVersion ranks highest is kept as the single fallback.
        val newest = dir.listFiles()
            ?.mapNotNull { f ->
                val name = f.name
                if (name.startsWith("translations-") && name.endsWith(".json"))
                    name.removePrefix("translations-").removeSuffix(".json") else null
            }
            ?.filter { it != active }
            ?.maxWithOrNull { a, b -> LanguagePackage.compareVersion(a, b) }
        if (newest != null) keep.add(newest)
        dir.listFiles()?.forEach { f ->
            val name = f.name
            when {
                // This catches both the package temp file and active_version.tmp.
                name.endsWith(".tmp") -> f.delete()
                name.startsWith("translations-") && name.endsWith(".json") -> {
                    val v = name.removePrefix("translations-").removeSuffix(".json")
                    if (v !in keep) f.delete()
                }
            }
        }
    }
}
