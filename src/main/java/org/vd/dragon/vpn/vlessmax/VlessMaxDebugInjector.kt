/*
 * Starts a VLESSMAX tunnel from a key=value env file, only in debuggable builds. The broadcast
 * handler and maybeAutoConnect both hand the work to a new thread that calls connectFromEnvFile.
 * That method reads the file through parseEnv, may install a fingerprint seed and requires VPN
 * consent to be granted already. It then asks the shared VPNManager to start the tunnel and logs
 * the result with the credential redacted.
 */
package org.vd.dragon.vpn.vlessmax

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.VpnService
import android.util.Log
import java.io.File
import org.vd.dragon.vpn.VPNManager

/**
 * 调试广播注入：收到 [ACTION] 广播后读取 env 文件并启动 VLESSMAX 隧道。
 *
 * 默认读取应用私有目录 `filesDir/vlessmax-node.env`，也可通过 extra `env_path` 指定。
 * 仅在可调试构建中生效。
 */
class VlessMaxDebugInjector : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION) return
        val app = context.applicationContext
        val envPath = intent?.getStringExtra("env_path")
        val envFile = if (!envPath.isNullOrBlank()) {
            File(envPath)
        } else {
            File(app.filesDir, ENV_FILE)
        }

        // 转到后台线程执行，完成后结束 goAsync。
        val pending = goAsync()
        Thread {
            try {
                connectFromEnvFile(app, envFile)
            } catch (error: Throwable) {
                Log.e(TAG, "debug connect failed", error)
            } finally {
                pending.finish()
            }
        }.start()
    }

    companion object {
        const val ACTION = "org.vd.dragon.DEBUG_VLESSMAX_CONNECT"
        private const val ENV_FILE = "vlessmax-node.env"
        private const val TAG = "VLESSMAX"

        /**
         * Checks debuggability and the default file first, then waits 2.5 seconds on a background
         * thread before connecting. There is no broadcast to finish here.
         */
        fun maybeAutoConnect(context: Context) {
            if (!isDebuggable(context)) return
            val envFile = File(context.filesDir, ENV_FILE)
            if (!envFile.isFile) return
            Thread {
                try {
                    Thread.sleep(2500)
                    connectFromEnvFile(context.applicationContext, envFile)
                } catch (error: Throwable) {
                    Log.e(TAG, "auto connect failed", error)
                }
            }.start()
        }

        /**
         * Returns false at the first failed precondition and otherwise returns the value from
         * startTunnel.
         */
        fun connectFromEnvFile(context: Context, envFile: File): Boolean {
            if (!isDebuggable(context)) {
                Log.w(TAG, "debug injector ignored on non-debuggable build")
                return false
            }
            if (!envFile.isFile) {
                Log.e(TAG, "env file missing")
                return false
            }
            val env = parseEnv(envFile.readText(Charsets.UTF_8))
            val credential = env["VLESSMAX_CREDENTIAL_URI"]
            if (credential.isNullOrEmpty() || !credential.startsWith("vlessmax://", ignoreCase = true)) {
                Log.e(TAG, "env missing valid VLESSMAX_CREDENTIAL_URI")
                return false
            }

            env["VLESSMAX_DEVICE_FINGERPRINT_SEED"]?.takeIf { it.isNotBlank() }?.let {
                VlessMaxFingerprint.installSeed(context, it)
            }

            // A non-null result from prepare means user consent is still needed, and this
            // background path cannot ask for it.
            if (VpnService.prepare(context) != null) {
                Log.e(TAG, "VPN permission not granted; approve VPN once then retry broadcast")
                return false
            }

            val vpn = VPNManager.sharedManager()
            vpn.setApplicationContext(context.applicationContext)

            val status = vpn.getCurrentStatus()
            Log.i(TAG, "force starting VLESSMAX debug tunnel, previousStatus=$status")
            val started = vpn.startTunnel(credential, true)
            // The 800 ms pause lets the logged status show the state shortly after the start
            // request. An interrupt restores the thread's interrupt flag instead of losing it.
            try {
                Thread.sleep(800)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            Log.i(
                TAG,
                "debug connect requested node=${env["VLESSMAX_NODE_ID"] ?: "unknown"} " +
                    "started=$started status=${vpn.getCurrentStatus()} uri=${VlessMaxCredential.redact(credential)}"
            )
            return started
        }

        private fun isDebuggable(context: Context): Boolean =
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        /**
         * Lines are trimmed, and blank or '#' lines are skipped. Only the first '=' splits, and
         * the key and value are not trimmed again or unquoted, so KEY = v stores the key 'KEY '. A
         * later duplicate key wins.
         */
        private fun parseEnv(raw: String): Map<String, String> {
            val out = linkedMapOf<String, String>()
            raw.lineSequence().forEach { line ->
                val trimmed = line.trim()
                if (trimmed.isEmpty() || trimmed.startsWith("#")) return@forEach
                val idx = trimmed.indexOf('=')
                if (idx < 0) return@forEach
                out[trimmed.substring(0, idx)] = trimmed.substring(idx + 1)
            }
            return out
        }
    }
}
