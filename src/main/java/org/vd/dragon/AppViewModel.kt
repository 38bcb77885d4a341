/*
 * Keeps protocol configs fetched from the remote repository in a concurrent map that two coroutine
 * entry points share. getConfig fetches once, guarded by a flag that is cleared on failure;
 * invokeConfig fetches only while the map is empty, then passes the first stored config to a
 * callback on the main thread. Both run in viewModelScope, so they stop when the ViewModel is
 * cleared.
 */
package org.vd.dragon

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.vd.dragon.data.ProtocolConfig
import org.vd.dragon.repository.RemoteRepository

class AppViewModel : ViewModel() {
    val functionCalled = MutableLiveData<Boolean?>()

    internal val authProtocol = ConcurrentHashMap<String, ProtocolConfig>()
    internal val configLoaded = AtomicBoolean(false)

    /**
     * 获取一次线上配置。重复调用为 no-op；失败时复位状态允许下次重试。
     */
    fun getConfig(): Job = viewModelScope.launch {
        if (configLoaded.get()) return@launch
        configLoaded.set(true)
        RemoteRepository.callAPI { protocolConfig() }
            .onSuccess { configs -> configs?.let { authProtocol.putAll(it) } }
            .onFailed {
                // Clearing the flag lets the next getConfig call fetch again.
                configLoaded.set(false)
            }
    }

    /**
     * 拉取（或读缓存）线上协议配置后，在主线程回调 [invoke]。
     */
    fun invokeConfig(invoke: (ProtocolConfig) -> Unit): Job = viewModelScope.launch {
        // If the fetch fails or returns null, the map stays empty, firstOrNull yields null and
        // invoke is not called.
        if (authProtocol.isEmpty()) {
            RemoteRepository.callAPI { protocolConfig() }
                .onSuccess { configs -> configs?.let { authProtocol.putAll(it) } }
        }
        // 在主线程回调
        withContext(Dispatchers.Main) { authProtocol.values.firstOrNull()?.let(invoke) }
    }
}
