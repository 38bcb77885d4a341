/*
 * Loads translation packages into AppLanguage at startup and refreshes them in the background from
 * a remote endpoint. bootstrap applies the bundled package, then the stored active package if its
 * version is not older, and then starts update on an IO coroutine. update holds a mutex while it
 * fetches remote metadata, checks the schema and compares versions, then downloads, installs
 * through the store and applies the result. applyDocument records each applied version in
 * activeVersion, and update checks that value first.
 */
package org.vd.dragon.language

import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.vd.base.lib.AppLanguage
import org.vd.dragon.config.AppConfig
import org.vd.dragon.net.ApiHttp

object LanguagePackageRuntime {
    private const val TAG = "LanguagePackage"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    /**
     * This stays empty until applyDocument runs. While it is empty, update takes the current
     * version from the store instead.
     */
    private val activeVersion = AtomicReference("")

    @Volatile
    var onPackageApplied: (() -> Unit)? = null

    fun bootstrap(context: Context) {
        val app = context.applicationContext
        val store = LanguagePackageStore(app)
        val bundled = store.loadBundled(app)
        if (bundled != null) {
            applyDocument(bundled)
        }
        val active = store.loadActive()
        // The active package is applied second, so it replaces the bundled one when compareVersion
        // reports it as equal or newer. An older active package is ignored.
        if (active != null && (bundled == null || LanguagePackage.compareVersion(active.packageVersion, bundled.packageVersion) >= 0)) {
            applyDocument(active)
        }
        AppLanguage.updateLang(AppConfig.currentLang())
        schedule(app)
    }

    fun schedule(context: Context) {
        val app = context.applicationContext
        scope.launch {
            // runCatching logs any failure here rather than letting it reach the scope.
            runCatching { update(app) }
                .onFailure { Log.w(TAG, "language package update failed: ${it.message}") }
        }
    }

    suspend fun update(context: Context): Boolean {
        // Only one update runs at a time, so overlapping schedule calls cannot install the same
        // package twice.
        return mutex.withLock {
            val app = context.applicationContext
            val store = LanguagePackageStore(app)
            val client = LanguagePackageClient(
                origin = "https://api.langpack.example/",
                client = ApiHttp.newClient(app) {
                    followRedirects(false)
                    followSslRedirects(false)
                },
            )
            // With two attempts, one failure waits 1000 ms and then retries. If both attempts
            // fail, the result is null and update returns false.
            val remote = retry(attempts = 2) {
                when (val result = client.query()) {
                    is LanguagePackageResult.Ok -> result.value
                    is LanguagePackageResult.Err -> throw IllegalStateException(result.reason)
                }
            } ?: return@withLock false
            if (remote.schemaVersion > LanguagePackage.SUPPORTED_SCHEMA_VERSION) {
                Log.w(TAG, "skip remote package schema=${remote.schemaVersion}")
                return@withLock false
            }
            // The current version is looked up in order: in memory, then the store's active
            // record, then the bundled package.
            var currentVersion = activeVersion.get()
            if (currentVersion.isBlank()) {
                currentVersion = store.activeVersion().orEmpty()
            }
            if (currentVersion.isBlank()) {
                currentVersion = store.loadBundled(context)?.packageVersion.orEmpty()
            }
            // The remote version must be strictly newer, so an equal version is skipped. If no
            // current version is found, any remote version is accepted.
            if (currentVersion.isNotBlank() && LanguagePackage.compareVersion(remote.version, currentVersion) <= 0) {
                return@withLock false
            }
            val downloadUrl = when (val result = LanguagePackage.resolveDownloadUrl("https://api.langpack.example/", remote.url)) {
                is LanguagePackageResult.Ok -> result.value
                is LanguagePackageResult.Err -> {
                    Log.w(TAG, result.reason)
                    return@withLock false
                }
            }
            val bytes = retry(attempts = 2) {
                when (val result = client.download(downloadUrl)) {
                    is LanguagePackageResult.Ok -> result.value
                    is LanguagePackageResult.Err -> throw IllegalStateException(result.reason)
                }
            } ?: return@withLock false
            // When the install succeeds, the new package is applied and the language is refreshed
            // before listeners are notified.
            return@withLock when (val result = store.install(bytes, remote)) {
                is LanguagePackageResult.Ok -> {
                    applyDocument(result.value)
                    AppLanguage.updateLang(AppConfig.currentLang())
                    onPackageApplied?.invoke()
                    true
                }
                is LanguagePackageResult.Err -> {
                    Log.w(TAG, "install failed: ${result.reason}")
                    false
                }
            }
        }
    }

    internal fun applyDocument(document: LanguagePackageDocument) {
        AppLanguage.applyPackage(
            translations = document.translations,
            defaultLoc = document.defaultLocale,
            locales = document.supportedLocales,
        )
        activeVersion.set(document.packageVersion)
    }

    // Runs block up to the given number of attempts, doubling the pause after each failure; null if all fail.
    private suspend fun <T> retry(attempts: Int, block: () -> T): T? {
        // Pauses go 1000 ms, then 2000 ms, and so on, and no pause follows the last attempt. If
        // attempts is zero or less, block never runs and the result is null.
        var delayMs = 1000L
        repeat(attempts) { index ->
            try {
                return block()
            } catch (e: Exception) {
                Log.w(TAG, "attempt ${index + 1} failed: ${e.message}")
                if (index == attempts - 1) return null
                delay(delayMs)
                delayMs *= 2
            }
        }
        return null
    }
}
