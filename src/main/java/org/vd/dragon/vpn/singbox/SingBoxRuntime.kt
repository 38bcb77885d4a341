/*
 * Manages one process-wide sing-box core for the VPN service: one-time library setup, starting a
 * command server from a generated config, reloading that config in place, and teardown. The
 * command server, platform, chosen TUN stack and stopping flag are shared state, written through
 * the synchronized entry points. start calls setup and stops any previous core first, then tries
 * each TUN stack until one passes the config check and starts. reload reuses the running server
 * and stack and returns false instead of throwing. The stopping flag separates a requested stop
 * from one the core starts itself, which onRemoteStop passes to the service.
 */
package org.vd.dragon.vpn.singbox

import android.net.VpnService
import android.util.Log
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import java.io.File
import org.json.JSONObject
import org.vd.dragon.vpn.XVPNService

object SingBoxRuntime {
    private const val TAG = "sing-box"
    private const val ASSET_DIR = "sing-box"

    // TUN stacks tried in order until one starts.
    private val STACK_CANDIDATES = listOf("mixed", "system", "gvisor")

    /**
     * It is set only after Libbox.setup returns, so a setup that throws is tried again on the next
     * call.
     */
    @Volatile
    private var setupDone = false
    /**
     * Non-null only while a core is running; written under the lock, but isRunning reads it
     * without the lock.
     */
    private var commandServer: CommandServer? = null
    private var platform: SingBoxPlatform? = null
    private var activeStack: String? = null

    /**
     * Set to true at the start of every stop and cleared only after a successful start, so
     * callbacks caused by our own shutdown are ignored.
     */
    @Volatile
    private var stopping = false

    @JvmStatic
    @Synchronized
    fun setup(service: VpnService) {
        if (setupDone) return
        // The layout is filesDir/sing-box/working and filesDir/sing-box/temp; directories that
        // already exist are left as they are.
        val base = File(service.filesDir, ASSET_DIR)
        val working = File(base, "working")
        val temp = File(base, "temp")
        working.mkdirs()
        temp.mkdirs()
        // Rule-set files are placed in the working directory before the library is set up.
        copyGeoAssets(service, working)
        runCatching { Libbox.touch() }
        val options = SetupOptions().apply {
            basePath = base.absolutePath
            workingPath = working.absolutePath
            tempPath = temp.absolutePath
            fixAndroidStack = true
            logMaxLines = 3_000
            crashReportSource = "dragon"
            appVersion = "130"
            appMarketingVersion = "1.4.1"
        }
        Libbox.setup(options)
        setupDone = true
        Log.i(TAG, "setup ${Libbox.version()} working=${working.absolutePath}")
    }

    @JvmStatic
    @Synchronized
    fun start(url: String, globalMode: Boolean, vlessMax: Boolean, service: XVPNService) {
        // setup returns at once after its first success; stopLocked then closes the old server and
        // TUN before a new one is opened.
        setup(service)
        stopLocked()
        val working = File(service.filesDir, "$ASSET_DIR/working")
        var lastError: Exception? = null
        for (stack in STACK_CANDIDATES) {
            // The config is rebuilt for each stack because the stack is an input: if "mixed"
            // fails, "system" gets a fresh config, platform and server.
            val json = SingBoxConfig.build(url, globalMode, working, vlessMax, stack)
            // Writing config.json is best effort, and a failed write does not stop the start.
            runCatching { File(working, "config.json").writeText(json) }
            Log.i(TAG, "outbound stack=$stack ${redactOutbound(json)}")
            val localPlatform = SingBoxPlatform(service)
            var server: CommandServer? = null
            try {
                // The config is validated before a server exists; an exception here goes to the
                // catch and the next stack.
                Libbox.checkConfig(json)
                server = CommandServer(SingBoxCommandHandler(), localPlatform)
                server.start()
                server.startOrReloadService(json, OverrideOptions())
                // Fields are assigned only after the service starts, so a failed attempt leaves
                // them null as stopLocked set them.
                commandServer = server
                platform = localPlatform
                activeStack = stack
                stopping = false
                Log.i(
                    TAG,
                    "started vlessMax=$vlessMax global=$globalMode stack=$stack " +
                        "tun=${localPlatform.tunFd != null} core=${Libbox.version()}",
                )
                return
            } catch (error: Exception) {
                lastError = error
                Log.w(TAG, "stack $stack failed", error)
                // Each cleanup step is wrapped on its own, so one that fails still lets the TUN be
                // closed.
                runCatching { server?.closeService() }
                runCatching { server?.close() }
                runCatching { localPlatform.closeTun() }
            }
        }
        // If all three stacks fail, the last stack's error is thrown; the fallback exception is
        // used only when no stack was tried.
        throw lastError ?: IllegalStateException("sing-box 启动失败")
    }

    @JvmStatic
    @Synchronized
    fun reload(url: String, globalMode: Boolean, vlessMax: Boolean, service: XVPNService): Boolean {
        // With no running core, nothing is built and the caller gets false.
        val server = commandServer ?: return false
        val stack = activeStack ?: return false
        val working = File(service.filesDir, "$ASSET_DIR/working")
        // The stack chosen at start is reused, so a reload never switches stacks.
        val json = SingBoxConfig.build(url, globalMode, working, vlessMax, stack)
        return try {
            Libbox.checkConfig(json)
            server.startOrReloadService(json, OverrideOptions())
            // The file on disk is updated only after the reload succeeds.
            runCatching { File(working, "config.json").writeText(json) }
            Log.i(TAG, "reloaded outbound stack=$stack vlessMax=$vlessMax")
            true
        } catch (error: Exception) {
            Log.w(TAG, "reload failed; caller may perform a full restart", error)
            false
        }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        stopLocked()
    }

    /**
     * Both a server and an open TUN descriptor are required to count as running.
     */
    @JvmStatic
    fun isRunning(): Boolean = commandServer != null && platform?.tunFd != null

    @JvmStatic
    fun onRemoteStop() {
        // This is forwarded to the service only when the stop was not requested through
        // stopLocked.
        if (!stopping) platform?.service?.onCoreStopped()
    }

    /**
     * Callers must hold the object's lock. The server field is cleared before closing,
     * closeService runs before close, and failures are logged rather than thrown; stopping stays
     * true afterwards.
     */
    private fun stopLocked() {
        stopping = true
        val server = commandServer
        commandServer = null
        server?.let {
            runCatching { it.closeService() }.onFailure {
                Log.e(TAG, "close service failed", it)
            }
            runCatching { it.close() }.onFailure {
                Log.e(TAG, "close command server failed", it)
            }
        }
        platform?.closeTun()
        platform = null
        activeStack = null
    }

    /**
     * The first outbound is logged with uuid and password removed; a parse error, no outbounds or
     * an empty array gives "unavailable".
     */
    private fun redactOutbound(config: String): String =
        runCatching {
            val root = JSONObject(config)
            val outbound = root.getJSONArray("outbounds").getJSONObject(0)
            outbound.remove("uuid")
            outbound.remove("password")
            outbound.toString()
        }.getOrDefault("unavailable")

    private fun copyGeoAssets(service: VpnService, working: File) {
        // Keys are file names in the working directory and values are asset names; only the
        // geolocation entry differs, "!cn" versus "not-cn".
        for ((target, source) in mapOf(
            "geosite-cn.srs" to "geosite-cn.srs",
            "geosite-geolocation-!cn.srs" to "geosite-geolocation-not-cn.srs",
            "geoip-cn.srs" to "geoip-cn.srs",
        )) {
            val output = File(working, target)
            val assetPath = "$ASSET_DIR/$source"
            // The probe opens and closes the asset; a missing asset is skipped without a log line.
            val exists = runCatching {
                service.assets.open(assetPath).use { true }
            }.getOrDefault(false)
            
            // Only a missing or empty file is copied, so an existing non-empty file is kept; a
            // failed copy deletes the partial file so a later call can retry.
            if (exists && (!output.isFile || output.length() <= 0L)) {
                runCatching {
                    service.assets.open(assetPath).use { input ->
                        output.outputStream().use { input.copyTo(it) }
                    }
                }.onFailure {
                    Log.w(TAG, "copy $source failed", it)
                    output.delete()
                }
            }
        }
    }
}
