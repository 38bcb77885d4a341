/*
 * Wraps a shared VPN manager so the app can start, stop, switch and watch one tunnel, turning the
 * selected proxy into a connect URL through NodeLinkGate when that gate says resolving is needed.
 * The selected proxy is read again from ProxyConfig as JSON on each use. init must run first,
 * because it registers this object as the manager's status callback. Status changes then go to one
 * listener and can trigger one automatic reconnect, governed by the userStop and allowRecover
 * flags. Switching and recovery run on an IO scope whose SupervisorJob keeps one failed launch
 * from cancelling the others.
 */
package org.vd.dragon.vpn

import android.content.Context
import android.net.VpnService
import android.util.Log

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.aldavio.base.util.launchActivityForResult

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.vd.dragon.config.UserConfig
import org.vd.dragon.data.ProxyListData
import org.vd.dragon.node.NodeLinkGate
import org.vd.dragon.node.NodeLinkOutcome
import org.vd.dragon.vpn.vlessmax.VlessMaxCredential

import sim.v.core.config.ProxyConfig

object XVPNProxyClient : Callback {

    private const val TAG = "XVPNProxyClient"
    private val statusLiveData = MutableLiveData<Int>()
    val messageLiveData = MutableLiveData<String>()
    /**
     * Only one listener is held; each observeConnectionStatus call replaces the previous one.
     */
    private var connectionStatusListener: ((Int) -> Unit)? = null
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set by stopTunnel and cleared by start; while it is true, recovery after a disconnect and
     * the forced retry of a failed start are both skipped.
     */
    private val userStop = AtomicBoolean(false)
    /**
     * Armed by connectWithResolve and cleared on Connected or by stopTunnel; compareAndSet in the
     * status callback lets one arming cause at most one recovery.
     */
    private val allowRecover = AtomicBoolean(false)
    /**
     * Ref of the last proxy that resolved successfully in onProxySelected, used to skip a repeat
     * switch to the same node.
     */
    private var lastResolvedRef: String? = null
    private val gson by lazy { Gson() }

    /**
     * Set only after every setup step succeeds, so a failed init leaves it false and the next call
     * repeats the whole sequence.
     */
    private var hasInitialized = false

    fun init(context: Context, isGlobal: Boolean) {
        if (hasInitialized) return

        try {
            val logDir = context.externalCacheDirs[0].path
            Log.i("Sandbox Path", logDir)
            val appContext = context.applicationContext
            val instance = VPNManager.sharedManager()
            // Any exception from these steps is logged and leaves the client uninitialized.
            instance.setVPNConnectionStatusCallback(this)
            instance.setApplicationContext(appContext)
            instance.setLogDir(logDir)
            instance.setGlobalMode(isGlobal)
            // one hour from now
            instance.setTimeout(System.currentTimeMillis() + 3600000)
            // The gate is bound to the application context, not the caller's context, before
            // install is called.
            NodeLinkGate.bind(appContext)
            NodeLinkGate.install()
            hasInitialized = true
        } catch (e: Exception) {
            Log.e(TAG, "VPN初始化失败", e)
        }
    }

    /**
     * Pushes the current status right away so the listener need not wait for the next change; if
     * reading the status fails, the listener stays registered without an initial value.
     */
    fun observeConnectionStatus(listener: (Int) -> Unit) {
        connectionStatusListener = listener
        try {
            val status = VPNManager.sharedManager().currentStatus
            listener(status)
        } catch (_: Exception) {
        }
    }

    fun startTunnel(url: String): Boolean = startTunnel(url, false)

    /**
     * Returns the manager's result; on an exception it reports Disconnected to the listener and
     * returns false instead of throwing.
     */
    fun startTunnel(url: String, forceRestart: Boolean): Boolean {
        return try {
            Log.d(TAG, "正在启动VPN隧道: ${VlessMaxCredential.redact(url)}")
            VPNManager.sharedManager().startTunnel(url, forceRestart)
        } catch (e: Exception) {
            Log.e(TAG, "启动VPN隧道失败", e)
            connectionStatusListener?.invoke(Callback.K_Disconnected)
            false
        }
    }

    fun stopTunnel(): Boolean {
        return try {
            // Both flags are set before the manager stops, so the Disconnected status that follows
            // does not start a recovery.
            userStop.set(true)
            allowRecover.set(false)
            Log.d(
                TAG,
                "正在停止VPN隧道\n" + Throwable().stackTraceToString().take(800),
            )
            VPNManager.sharedManager().stopTunnel()
        } catch (e: Exception) {
            Log.e(TAG, "停止VPN隧道失败", e)
            false
        }
    }

    fun changeUrl(newUrl: String) {
        try {
            val manager = VPNManager.sharedManager()
            // Switching to the URL already in use does nothing; otherwise currentURI is updated
            // before changeURL is called.
            if (manager.currentURI == newUrl) {
                return
            }
            Log.d(TAG, "正在切换VPN节点: ${VlessMaxCredential.redact(newUrl)}")
            manager.currentURI = newUrl
            manager.changeURL(newUrl)
        } catch (e: Exception) {
            Log.e(TAG, "切换VPN节点失败", e)
        }
    }

    fun resetResolveState() {
        lastResolvedRef = null
        Log.d(TAG, "resetResolveState (lastResolvedRef cleared)")
    }

    /**
     * Runs only when logged in and connected. A blank ref never matches lastResolvedRef, so such
     * proxies are always switched again.
     */
    fun onProxySelected() {
        if (!UserConfig.isLogin()) return
        if (!isConnected()) return
        val proxy = currentProxy() ?: return
        val ref = proxy.ref.orEmpty()
        if (ref.isNotBlank() && ref == lastResolvedRef) {
            Log.d(TAG, "onProxySelected skipped (same ref)")
            return
        }
        ioScope.launch {
            if (!UserConfig.isLogin()) return@launch
            // Null when the gate rejects the list URL, which sends every later branch to its error
            // message.
            val listUrl = proxy.displayUrl().takeIf { NodeLinkGate.canUseUrl(it) }
            if (!NodeLinkGate.shouldResolve(proxy)) {
                if (listUrl.isNullOrBlank()) {
                    Log.w(TAG, "switch skipped empty url")
                    messageLiveData.postValue("切换失败：节点地址无效")
                } else {
                    changeUrl(listUrl)
                }
                return@launch
            }
            val outcome = NodeLinkGate.resolve(proxy, forceRefresh = true)
            // Login is checked again because the user may have logged out during the suspending
            // resolve.
            if (!UserConfig.isLogin()) return@launch
            when (outcome) {
                is NodeLinkOutcome.Ready -> {
                    // The ref is remembered only on Ready, so any failure lets the next selection
                    // try again.
                    lastResolvedRef = ref
                    changeUrl(outcome.record.url)
                }

                else -> {
                    // Only Failed outcomes carry a code; any other outcome leaves it null and
                    // falls through to the generic message. A usable list URL always wins over the
                    // error messages.
                    val code = (outcome as? NodeLinkOutcome.Failed)?.code
                    if (!listUrl.isNullOrBlank()) {
                        Log.w(TAG, "resolve failed, use list url ${NodeLinkGate.message(outcome)}")
                        changeUrl(listUrl)
                    } else if (code == 429) {
                        // The wait shown is never below 10 seconds; a retry-after of 3 becomes 10.
                        val waitSec = NodeLinkGate.rateLimitRetryAfter.coerceAtLeast(10)
                        Log.w(TAG, "switch skipped (429 rate limited), wait ${waitSec}s")
                        messageLiveData.postValue("节点准备中，请${waitSec}秒后再次切换")
                    } else if (code == 422) {
                        Log.w(TAG, "switch skipped (422 ref invalid), node may be offline")
                        messageLiveData.postValue("节点已失效，请刷新节点列表后重试")
                    } else {
                        Log.w(TAG, "switch skipped ${NodeLinkGate.message(outcome)}")
                        messageLiveData.postValue("切换失败：${NodeLinkGate.message(outcome)}")
                    }
                }
            }
        }
    }

    override fun connectionStatusDidChange(status: Int) {
        Log.d(TAG, "VPN状态变化: $status")
        // The listener is told before recovery is considered. Only one Disconnected per arming
        // causes a recovery.
        connectionStatusListener?.invoke(status)
        when (status) {
            Callback.K_Connected -> allowRecover.set(false)
            Callback.K_Disconnected -> if (allowRecover.compareAndSet(true, false)) recoverAfterDisconnect()
        }
    }

    override fun onPingResponse(rtt: Int, uri: String) = Unit

    fun getCurrentStatus(): Int {
        return try {
            VPNManager.sharedManager().currentStatus
        } catch (e: Exception) {
            Log.e(TAG, "获取VPN状态失败", e)
            Callback.K_Disconnected
        }
    }

    fun setGlobalMode(isGlobal: Boolean): Boolean {
        return VPNManager.sharedManager().setGlobalMode(isGlobal)
    }

    fun isConnected(): Boolean = getCurrentStatus() == Callback.K_Connected

    private suspend fun toggleVPN(activity: FragmentActivity): Pair<Boolean, String> {
        val status = VPNManager.sharedManager().currentStatus
        Log.d(
            TAG,
            "toggleVPN called, currentStatus=$status\n" +
                Throwable().stackTraceToString().take(600),
        )
        // Connecting refuses the toggle, Connected stops the tunnel, and any other status starts
        // it.
        when (status) {
            Callback.K_Connecting -> return false to "连接中"
            Callback.K_Connected -> {
                val ok = stopTunnel()
                return ok to "关闭失败"
            }
        }
        return start(activity)
    }

    private suspend fun start(activity: FragmentActivity): Pair<Boolean, String> {
        // Clears an earlier user stop so recovery and the start retry work again for this session.
        userStop.set(false)
        val proxy = currentProxy() ?: return false to "未选择节点"
        // VpnService.prepare returns an intent only when the user must still grant VPN permission;
        // any result other than RESULT_OK aborts.
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            val result = activity.launchActivityForResult(
                ActivityResultContracts.StartActivityForResult(),
                intent,
            )
            if (result.resultCode != android.app.Activity.RESULT_OK) return false to "启动失败"
        }
        return connectWithResolve(proxy, recoverAfterFail = true)
    }

    /**
     * Returns success plus a message that is meaningful only on failure. It may call itself once
     * for a 422 retry.
     */
    private suspend fun connectWithResolve(
        proxy: ProxyListData,
        recoverAfterFail: Boolean,
        forceRestart: Boolean = false,
        retriedAfterRefresh: Boolean = false,
    ): Pair<Boolean, String> {
        if (!UserConfig.isLogin()) return false to "未登录"
        Log.i(
            TAG,
            "connectWithResolve proxy=${proxy.name} ref=${proxy.ref?.take(12)} " +
                "url=${proxy.displayUrl().take(30)} shouldResolve=${NodeLinkGate.shouldResolve(proxy)} " +
                "retried=$retriedAfterRefresh " +
                "auth=${UserConfig.auth().isNotEmpty()} token=${UserConfig.token().isNotEmpty()}",
        )
        val now = System.currentTimeMillis()
        if (now < NodeLinkGate.rateLimitedUntil) {
            // Whole seconds, at least 1: 4500 ms left gives 4, 300 ms left gives 0, which becomes
            // 1.
            val waitSec = ((NodeLinkGate.rateLimitedUntil - now) / 1000).coerceAtLeast(1)
            Log.w(TAG, "rate limited, wait ${waitSec}s")
            return false to "请求过于频繁，请${waitSec}秒后再试"
        }
        val url = if (!NodeLinkGate.shouldResolve(proxy)) {
            // When resolving is not needed but the gate is enabled, the list URL is refused;
            // otherwise a blank list URL fails.
            if (NodeLinkGate.enabled()) return false to "未选择节点"
            proxy.displayUrl().ifBlank { return false to "未选择节点" }
        } else {
            when (val outcome = NodeLinkGate.resolve(proxy, forceRefresh = true)) {
                is NodeLinkOutcome.Ready -> outcome.record.url
                else -> {
                    val listUrl = proxy.displayUrl()
                    if (NodeLinkGate.canUseUrl(listUrl)) {
                        Log.w(TAG, "resolve fallback ${NodeLinkGate.message(outcome)}")
                        listUrl
                    } else {
                        val code = (outcome as? NodeLinkOutcome.Failed)?.code
                        if (code == 429) {
                            val waitSec = NodeLinkGate.rateLimitRetryAfter.coerceAtLeast(10)
                            Log.w(TAG, "resolve 429, cooldown ${waitSec}s (from server Retry-After)")
                            // Stores the cooldown so the check at the top rejects later attempts
                            // until it passes; a retry-after of 30 blocks for 30000 ms.
                            NodeLinkGate.rateLimitedUntil = System.currentTimeMillis() + waitSec * 1000L
                            return false to "请求过于频繁，请${waitSec}秒后再试"
                        }
                        // Retries once with a freshly read proxy, and only if its ref changed;
                        // retriedAfterRefresh true stops any further recursion.
                        if (code == 422 && !retriedAfterRefresh) {
                            Log.w(TAG, "resolve 422, retry with fresh proxy")
                            val fresh = currentProxy()
                            if (fresh != null && fresh.ref != proxy.ref) {
                                return connectWithResolve(
                                    fresh,
                                    recoverAfterFail = recoverAfterFail,
                                    forceRestart = forceRestart,
                                    retriedAfterRefresh = true,
                                )
                            }
                            if (!UserConfig.isLogin()) return false to "未登录"
                            return false to "节点已失效，请刷新节点列表后重试"
                        }
                        Log.w(
                            TAG,
                            "resolve failed ${NodeLinkGate.message(outcome)} stage=${(outcome as? NodeLinkOutcome.Failed)?.reason ?: "na"}",
                        )
                        return false to NodeLinkGate.message(outcome)
                    }
                }
            }
        }
        // Recovery is armed before the start, so a disconnect during or after it can trigger one
        // reconnect.
        allowRecover.set(recoverAfterFail)
        val ok = startTunnel(url, forceRestart)
        // A failed start is retried once with forceRestart set unless the user has stopped
        // meanwhile; the message is the start-failure text either way.
        if (!ok && recoverAfterFail && !userStop.get()) {
            Log.w(TAG, "tunnel start failed, retry same url with forceRestart")
            val retryOk = startTunnel(url, forceRestart = true)
            return retryOk to "启动失败"
        }
        return ok to "启动失败"
    }

    /**
     * Applies only to proxies that need resolving. It passes recoverAfterFail false, which leaves
     * recovery unarmed and skips the retry, so recoveries cannot chain.
     */
    private fun recoverAfterDisconnect() {
        if (userStop.get() || !UserConfig.isLogin()) return
        val proxy = currentProxy() ?: return
        if (!NodeLinkGate.shouldResolve(proxy)) return
        ioScope.launch { connectWithResolve(proxy, recoverAfterFail = false, forceRestart = true) }
    }

    /**
     * A missing or malformed stored proxy gives null instead of an exception.
     */
    private fun currentProxy(): ProxyListData? = runCatching {
        gson.fromJson(ProxyConfig.getCurrentProxy(), ProxyListData::class.java)
    }.getOrNull()

    suspend fun toggle(activity: FragmentActivity): Pair<Boolean, String> {
        val result = toggleVPN(activity)
        // Any failed toggle posts Disconnected to statusLiveData, including a refusal while
        // connecting.
        if (!result.first) statusLiveData.postValue(Callback.K_Disconnected)
        return result
    }
}
