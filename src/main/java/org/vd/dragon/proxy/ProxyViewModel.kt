/*
 * Keeps the proxy node lists for the home screen and the grouped list screen, building on a base
 * view model that loads, maps and stores proxies. Loaded proxies reach postProxies, which builds a
 * grouped list with free and paid section titles. It reposts the raw list to homeProxyNodeList
 * only when a shown field changed. Picking a node from either screen first posts it to
 * changeProxyPlayAd; a later success call stores the selection through the base class, and a
 * failure call reposts the current proxy's index. A file-level mapper converts proxies to and from
 * JSON with Gson, and its onEqual decides identity for index lookups.
 */
package org.vd.dragon.proxy

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.aldavio.base.base.MultiItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.vd.base.lib.language
import org.vd.dragon.R
import org.vd.dragon.data.ProxyListData
import org.vd.dragon.data.ProxyTitle
import org.vd.dragon.node.NodeLinkGate
import org.vd.dragon.vpn.BaseProxyViewModel
import org.vd.dragon.vpn.OnProxyMapper
import sim.v.core.config.ProxyConfig

class ProxyViewModel : BaseProxyViewModel<ProxyListData>() {

    val proxyNodeList = MutableLiveData<List<MultiItem>>()
    val homeProxyNodeList = MutableLiveData<List<ProxyListData>>()
    val proxyIndex = MutableLiveData<Int>()

    // 代填充视频观看的代理
    val changeProxyPlayAd = MutableLiveData<ProxyListData>()

    override fun postProxies(proxies: List<ProxyListData>) {
        val list = onParseList(proxies)
        proxyNodeList.postValue(list)
        if (shouldRefreshHomeBanner(proxies)) {
            homeProxyNodeList.postValue(proxies)
        }
    }

    /**
     * Returns true when there is no list yet, when the sizes differ, or when any pair at the same
     * position differs in ref, url, name, icon, server or port. Delay and isSelect are not
     * compared, so a change only to them does not repost the home list.
     */
    private fun shouldRefreshHomeBanner(proxies: List<ProxyListData>): Boolean {
        val current = homeProxyNodeList.value ?: return true
        if (current.size != proxies.size) {
            return true
        }
        return current.zip(proxies).any { (old, new) ->
            old.ref != new.ref ||
                old.url != new.url ||
                old.name != new.name ||
                old.icon != new.icon ||
                old.server != new.server ||
                old.port != new.port
        }
    }

    /**
     * Mutates the input items: free-group items get the ad prompt and all others get an empty
     * string. Example: [paid A, free B, paid C] becomes [free title, B, paid title, A, C]. With no
     * free items the free title is left out, but the paid title is always added, even when there
     * are no paid items.
     */
    private fun onParseList(list: List<ProxyListData>): List<MultiItem> {
        val linkList = arrayListOf<MultiItem>()

        list.filter {
            it.groups.contains("free")
        }.forEach {
            it.ad = language("观看广告后一键连接")
        }

        list.filter {
            !it.groups.contains("free")
        }.forEach {
            it.ad = ""
        }

        val freeList = list.filter {
            it.groups.contains("free")
        }

        if (freeList.isNotEmpty()) {
            linkList.clear()
            linkList.add(ProxyTitle(language("免费节点")))
            linkList.addAll(freeList)
        }
        linkList.add(ProxyTitle(language("付费节点"), R.drawable.vip_icon))

        val payList = list.filter {
            !it.groups.contains("free")
        }
        linkList.addAll(payList)
        return linkList


    }


    override val proxyMapper: OnProxyMapper<ProxyListData>
        get() = onProxyListDataMapper

    override suspend fun loadAllProxy(cacheProxyList: List<ProxyListData>): List<ProxyListData> {
        // 先尝试网络加载最新节点；如果为空，再回退到缓存节点。
        return getRemoteList().takeIf { it.isNotEmpty() }
            ?: cacheProxyList.takeIf { it.isNotEmpty() }
            ?: emptyList()

    }

    /**
     * Runs remoteListBlock on the IO dispatcher, so that work stays off the caller's dispatcher.
     */
    private suspend fun getRemoteList(): List<ProxyListData> {
        return withContext(Dispatchers.IO) {
            remoteListBlock()
        }
    }

    /**
     * Clears isSelect on every stored proxy, then picks the first free-group proxy, or else the
     * first entry. It persists that proxy as current together with the updated list, then
     * publishes it, its index and both lists. An empty stored list instead clears the current
     * proxy and both lists.
     */
    fun resetAfterLogout() {
        val list = proxyMapper.toProxyList(ProxyConfig.getProxyList())
        if (list.isEmpty()) {
            currentProxyLiveData.postValue(null)
            homeProxyNodeList.postValue(emptyList())
            proxyNodeList.postValue(emptyList())
            return
        }

        list.forEach { item ->
            proxyMapper.onSelected(proxy = item, select = false)
        }

        val defaultProxy = list.firstOrNull {
            it.groups.contains("free")
        } ?: list.first()

        proxyMapper.onSelected(proxy = defaultProxy, select = true)
        ProxyConfig.saveCurrentProxy(proxyMapper.proxyToJson(defaultProxy))
        ProxyConfig.saveProxyList(proxyMapper.listToJson(list))
        currentProxyLiveData.postValue(defaultProxy)
        proxyIndex.postValue(list.indexOf(defaultProxy))
        postProxies(list)
        Log.i("ProxyVM", "reset selection after logout: ${defaultProxy.name}")
    }

    /**
     * The selection is not changed here; it changes only through homeChangeProxySuccess.
     */
    fun homeChangeProxy(proxy: ProxyListData) {
        changeProxyPlayAd.postValue(proxy)
    }

    fun homeChangeProxySuccess(proxy: ProxyListData) {
        super.setSelectProxy(proxy)
    }

    /**
     * Nothing is posted when there is no current proxy or when it is not found in the home list.
     */
    fun homeChangeProxyFailed() {
        val proxyIndex = getProxyIndex(getCurrentProxy() ?: return)
        if (proxyIndex >= 0){
            this.proxyIndex.postValue(proxyIndex)
        }
    }

    fun listSelectProxy(proxy: ProxyListData) {
        changeProxyPlayAd.postValue(proxy)
    }

    /**
     * Unlike homeChangeProxySuccess, this also posts the new index, and skips it when the proxy is
     * absent from the home list.
     */
    fun listSelectProxySuccess(proxy: ProxyListData) {
        super.setSelectProxy(proxy)
        // 如果当前节点是列表中的节点.
        val proxyIndex = getProxyIndex(proxy)
        Log.d("ProxyViewModel", "listSelectProxy:$proxyIndex uuid=" + proxy.uuid)
        if (proxyIndex != -1) {
            this.proxyIndex.postValue(proxyIndex)
        }
    }

    private fun getCurrentProxy(): ProxyListData? {
        return currentProxyLiveData.value
    }

    /**
     * Searches homeProxyNodeList rather than the grouped list, so indices follow the raw order.
     * The result is -1 when that list is null or nothing matches onEqual.
     */
    private fun getProxyIndex(proxy: ProxyListData): Int {
        return (homeProxyNodeList.value
            ?: emptyList()
                ).indexOfFirst {
            onProxyListDataMapper.onEqual(
                proxy, it
            )
        }
    }
}


private val onProxyListDataMapper = object : OnProxyMapper<ProxyListData> {
    private val gson: Gson by lazy {
        GsonBuilder().create()
    }

    override fun toProxy(proxy: String): ProxyListData? {
        return gson.fromJson(proxy, ProxyListData::class.java)
    }

    override fun getName(proxy: ProxyListData): String {
        return proxy.name
    }

    override fun getRef(proxy: ProxyListData): String {
        // A null ref is reported as an empty string.
        return proxy.ref ?: ""
    }

    override fun getUrl(proxy: ProxyListData): String {
        return proxy.displayUrl()
    }

    override fun getServer(proxy: ProxyListData): String {
        return proxy.displayServer()
    }

    override fun getPort(proxy: ProxyListData): Int {
        return proxy.port
    }

    // The delay is narrowed with toInt, so values outside the Int range wrap.
    override fun onDelay(proxy: ProxyListData, delay: Long) {
        proxy.delay = delay.toInt()
    }

    override fun onSelected(proxy: ProxyListData, select: Boolean) {
        proxy.isSelect = select
    }

    override fun toProxyList(proxy: String): List<ProxyListData> {
        val type = object : TypeToken<List<ProxyListData>>() {}.type
        // Malformed JSON or a null parse result yields an empty list instead of throwing.
        return kotlin.runCatching<List<ProxyListData>> {
            gson.fromJson<List<ProxyListData>?>(proxy, type) ?: emptyList()
        }.getOrElse { emptyList() }
    }

    override fun listToJson(proxyList: List<ProxyListData>): String {
        return gson.toJson(proxyList)
    }

    override fun proxyToJson(proxy: ProxyListData): String {
        return gson.toJson(proxy)
    }

    // If either ref is non-blank, the refs alone decide, so "a" against null is unequal. With both
    // refs blank, a shared non-blank display URL matches. Otherwise name, display server and port
    // must all match. Example: refs "" and null, both URLs blank, same name, server and port gives
    // equal.
    override fun onEqual(proxy1: ProxyListData, proxy2: ProxyListData): Boolean {
        if (proxy1.ref.orEmpty().isBlank() && proxy2.ref.orEmpty().isBlank()) {
            if (proxy1.displayUrl().isNotBlank() && proxy1.displayUrl() == proxy2.displayUrl()) {
                return true
            }
            return proxy1.name == proxy2.name &&
                proxy1.displayServer() == proxy2.displayServer() &&
                proxy1.port == proxy2.port
        }
        return proxy1.ref == proxy2.ref
    }

    // Delay tests are requested only while NodeLinkGate is not enabled.
    override fun needTestDelay(): Boolean {
        return !NodeLinkGate.enabled()
    }
}
