/*
 * Stores proxy settings in the MMKV store named by mmkvName: a proxy list string, the current
 * proxy string and a global-mode flag, each read and written through matching getter and setter
 * pairs.
 */
package sim.v.core.config

import com.aldavio.base.mmkv.IMMKVDelegate
import com.aldavio.base.mmkv.MMKVDelegate

object ProxyConfig : IMMKVDelegate() {

    /**
     * Reads return the default (empty string or false) until something is saved.
     */
    private var proxyListJson: String by MMKVDelegate(String::class, "")
    private var currentProxyJson: String by MMKVDelegate(String::class, "")
    private var currentIsGlobal: Boolean by MMKVDelegate(Boolean::class, false)

    fun saveProxyList(list: String) {
        proxyListJson = list
    }

    fun getProxyList(): String {
        return proxyListJson
    }

    fun saveCurrentProxy(proxy: String) {
        currentProxyJson = proxy
    }

    fun getCurrentProxy(): String {
        return currentProxyJson
    }

    fun setProxyModeRule(isGlobal: Boolean) {
        currentIsGlobal = isGlobal
    }

    fun getProxyModeRule(): Boolean {
        return currentIsGlobal
    }

    override fun mmkvName(): String {
        return "P4Ds"
    }
}
