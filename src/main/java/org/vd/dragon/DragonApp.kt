/*
 * Sets up the application process: it opens key-value storage named "kv" and then registers three
 * synchronous start-up steps. The network step configures the HTTP client with a timeout, logging
 * and common headers. The app step fills in a device id and binds the node gate. The language step
 * initialises language settings. HTTP log lines pass through redactHttpLog before they are
 * written.
 */
package org.vd.dragon

import android.app.Application
import com.aldavio.base.mmkv.initMMKV
import com.aldavio.base.util.SimDevices
import com.aldavio.net.Simnet
import com.aldavio.net.func.CommonHeaderInterceptor
import com.aldavio.startup.Initializer
import com.aldavio.startup.StartupBuilder
import com.aldavio.startup.startup
import com.aldavio.startup.syncStartup
import okhttp3.logging.HttpLoggingInterceptor
import org.vd.dragon.config.AppConfig
import org.vd.dragon.config.UserConfig
import org.vd.dragon.language.LanguageConfig
import org.vd.dragon.net.ApiHttp
import org.vd.dragon.node.NodeLinkGate
import sim.v.core.MMKVInitializer

/**
 * Runs in every process: opens MMKV, then the network, app and language start-up steps in order.
 */
class DragonApp : Application() {
    override fun onCreate() {
        super.onCreate()
        initMMKV(this, MMKVInitializer(this, "kv"))
        startup(this) {
            net()
            appInit()
            language()
        }
    }
}

internal fun StartupBuilder.net(): Initializer = syncStartup { context ->
    val netLog by lazy { ApiHttp.netLogFactory() }
    ApiHttp.releaseProcessNetwork(context)
    // The value is read and then discarded, so only the getter's side effects matter here.
    AppConfig.ip
    Simnet.initialize(baseUrl = "https://api.vendor.example/") {
        timeoutSeconds = 10
        // Logging is at body level, so each message is masked first: "ref":"x1" becomes
        // "ref":"***", and the same happens to data values and the Authorization header value.
        okhttpBuilder = {
            ApiHttp.configure(this, context)
            addNetworkInterceptor(
                HttpLoggingInterceptor { msg ->
                    netLog.d(redactHttpLog(msg))
                }.setLevel(HttpLoggingInterceptor.Level.BODY),
            )
            addInterceptor(
                CommonHeaderInterceptor {
                    // The lang, Authorization and deviceToken values are read from config each
                    // time this lambda runs.
                    mutableMapOf(
                        "app" to "android",
                        "version" to "1.4.1",
                        "lang" to AppConfig.currentLang(),
                        "Authorization" to UserConfig.auth(),
                        "deviceToken" to AppConfig.deviceToken,
                    )
                }
            )
        }
    }
}

internal fun StartupBuilder.appInit(): Initializer = syncStartup { context ->
    if (AppConfig.deviceId.isEmpty()) {
        // The empty check keeps any stored id, so the Android id is written only once.
        AppConfig.deviceId = SimDevices.androidId(context)
    }
    NodeLinkGate.bind(context)
    NodeLinkGate.install()
}

internal fun StartupBuilder.language(): Initializer = syncStartup { context ->
    LanguageConfig.init(context)
}

// 日志脱敏：隐藏授权头及 ref、data 字段的值
private fun redactHttpLog(message: String): String =
    message
        .replace(Regex("(?i)Authorization:\\s*\\S+"), "Authorization: ***")
        .replace(Regex("\"ref\"\\s*:\\s*\"[^\"]+\""), "\"ref\":\"***\"")
        .replace(Regex("\"data\"\\s*:\\s*\"[^\"]+\""), "\"data\":\"***\"")
