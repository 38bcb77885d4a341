/*
 * Keeps a list of proxies of type T and the current proxy in step between the ProxyConfig cache,
 * LiveData for the UI and the VPN client. fetchProxyList reads the cached list and the cached
 * current proxy, has the subclass load the full list, and picks the current proxy in proxySelect.
 * It then applies that proxy, saves and posts the list, and starts a delay test that writes the
 * results back and posts the list again. findSelectedProxy matches the saved proxy by ref, then by
 * name, server and port, then by name alone, then by URL. isLang and selectIndex are set in
 * fetchProxyList and read in proxySelect later in the same fetch.
 */
package org.vd.dragon.vpn

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import java.net.URLDecoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.vd.dragon.config.UserConfig
import org.vd.dragon.node.NodeLinkGate
import sim.v.core.config.ProxyConfig
import sim.v.core.data.ProxyMode
import sim.v.core.libs.XRayProxyTest

/**
 * Subclasses supply the mapper, the full list load and the way lists are posted; everything else
 * here works on T only through proxyMapper.
 */
abstract class BaseProxyViewModel<T> : ViewModel() {

    /**
     * All reading and writing of T goes through this mapper: JSON conversion, ref, name, server,
     * port and URL access, and the selected and delay flags.
     */
    protected abstract val proxyMapper: OnProxyMapper<T>

    // 当前选择的代理LiveData，用于通知View层更新UI
    val currentProxyLiveData = MutableLiveData<T>()

    // 代理模式LiveData，用于通知View层更新代理模式UI
    val currentProxyModeLiveData = MutableLiveData<Boolean>()

    // 当语言需要修改后，重新加载代理，将选择上一次手动的服务器
    var isLang = false
    /**
     * Written only when isLang is set and the cached current proxy is found in the cached list, so
     * an older value can remain from an earlier fetch.
     */
    var selectIndex = 0

    /**
     * 更新代理服务器列表的核心方法
     * 功能包括：
     * - 获取最新代理列表（从远程和缓存）
     * - 选择当前代理
     * - 保存代理列表和当前选择的代理
     * - 通知View层更新UI
     * - 测试代理延迟
     * 
     * @param isChangeLang 是否因语言变更而调用（影响优选逻辑）
     */
    fun fetchProxyList(isChangeLang: Boolean = false) = viewModelScope.launch {
        // 获取当前缓存中的代理列表
        val proxyList = proxyMapper.toProxyList(ProxyConfig.getProxyList())
        // 获取缓存中的当前选择代理，用于更新后目标代理选择
        val cacheSelectedProxy = ProxyConfig.getCurrentProxy()
        // 标记是否因语言变更触发，影响优选逻辑
        isLang = isChangeLang
        // 语言变更时，查找同一节点在更新后列表中的位置
        if (isLang) {
            // If the cached current proxy does not parse, selectIndex keeps whatever value it had
            // before.
            proxyMapper.toProxy(cacheSelectedProxy)?.let {
                val index = proxyList.indexOfFirst { cacheProxy ->
                    // 通过 ref/唯一值判断相同节点
                    proxyMapper.onEqual(it, cacheProxy)
                }
                // indexOfFirst gives -1 when no cached entry matches, and -1 leaves selectIndex
                // unchanged.
                if (index >= 0) {
                    // 记录节点的索引位置，用于更新后列表找到同一节点
                    selectIndex = index
                }
            }
        }
        // 加载远程列表
        val newList = loadAllProxy(proxyList)
        // 更新缓存和优选，纠正当前代理
        val savedList = proxySaveAndSelect(newList)
        // An empty result is not written, so a failed load keeps the cached list; the empty list
        // is still posted and passed to the delay test.
        if (savedList.isNotEmpty()) {
            // 保存最新代理列表到缓存
            ProxyConfig.saveProxyList(proxyMapper.listToJson(savedList))
            // 保留当前列表中所有节点的 ref
            NodeLinkGate.retain(savedList.map { proxyMapper.getRef(it) })
        }
        // 通知UI更新代理列表
        postProxies(savedList)
        // 测试所有代理的延迟
        testDelay(savedList)
    }

    /**
     * 加载所有代理的抽象方法
     * 由子类实现，负责从缓存或网络获取代理列表
     * 
     * @param cacheProxyList 缓存中的代理列表，用于合并更新
     * @return 完整的代理列表
     */
    protected abstract suspend fun loadAllProxy(cacheProxyList: List<T>): List<T>

    /**
     * 发布代理列表数据的抽象方法
     * 通知View层更新UI显示
     * 
     * @param proxies 要显示的代理列表
     */
    protected abstract fun postProxies(proxies: List<T>)

    /**
     * 判断设置当前选中的代理是否匹配
     * 1.通过 ref 来判断是否匹配；
     * 2.通过 name, server 和 port 来判断是否匹配；
     * 3.通过 name 来判断是否匹配；
     * 4.最后通过 url 来判断是否匹配。
     */
    private fun findSelectedProxy(proxyList: List<T>, selectedProxy: T): T? {
        // Each step runs only if the one before found nothing, and the first list match of a step
        // wins.
        val ref = proxyMapper.getRef(selectedProxy)
        if (ref.isNotBlank()) {
            val byRef = proxyList.firstOrNull { proxyMapper.getRef(it) == ref }
            if (byRef != null) {
                android.util.Log.i("ProxyVM", "findSelectedProxy matched by ref: ${ref.take(16)}")
                return byRef
            }
        }
        // ref 不匹配时按 name/server/port 匹配
        android.util.Log.i("ProxyVM", "findSelectedProxy ref mismatch: saved=${ref.take(16)}, trying name/server/port")
        val savedName = proxyMapper.getName(selectedProxy)
        val savedServer = proxyMapper.getServer(selectedProxy)
        val savedPort = proxyMapper.getPort(selectedProxy)
        android.util.Log.i("ProxyVM", "findSelectedProxy saved name=$savedName server=$savedServer port=$savedPort")
        val byIdentity = proxyList.firstOrNull {
            val matched = proxyMapper.getName(it) == savedName &&
                    proxyMapper.getServer(it) == savedServer &&
                    proxyMapper.getPort(it) == savedPort
            if (matched) {
                android.util.Log.i("ProxyVM", "findSelectedProxy matched candidate name=${proxyMapper.getName(it)} server=${proxyMapper.getServer(it)} port=${proxyMapper.getPort(it)} newRef=${proxyMapper.getRef(it).take(16)}")
            }
            matched
        }
        if (byIdentity != null) {
            android.util.Log.i("ProxyVM", "findSelectedProxy matched by name/server/port: name=$savedName newRef=${proxyMapper.getRef(byIdentity).take(16)}")
            return byIdentity
        }
        // A blank saved name is skipped so that entries with empty names are not all treated as
        // matches.
        if (savedName.isNotBlank()) {
            val byName = proxyList.firstOrNull { proxyMapper.getName(it) == savedName }
            if (byName != null) {
                android.util.Log.i("ProxyVM", "findSelectedProxy matched by name only: name=$savedName newRef=${proxyMapper.getRef(byName).take(16)}")
                return byName
            }
        }
        // The URL is the last check; if it is blank or no entry has it, null is returned.
        val url = proxyMapper.getUrl(selectedProxy)
        if (url.isNotBlank()) {
            return proxyList.firstOrNull { proxyMapper.getUrl(it) == url }
        }
        return null
    }

    /**
     * 测试所有代理延迟
     * 将延迟结果写回代理，保存列表并通知UI
     * 
     * @param proxyList 需要测试延迟的代理列表
     */
    private fun testDelay(proxyList: List<T>) = viewModelScope.launch {
        // When no delay test is needed, the list saved in fetchProxyList is not written or posted a
        // second time.
        if (!proxyMapper.needTestDelay()) {
            // This returns before anything is tested, saved or posted.
            return@launch
        }
        // Links each test key back to its proxy object so results can be written to the same
        // instances that are in proxyList.
        val proxyMap = linkedMapOf<Any, T>()
        // 测试代理延迟
        val map = XRayProxyTest.testDelay(proxyList.mapIndexedNotNull { index, proxy ->
            VPNParser.parse(proxyMapper.getUrl(proxy))?.let {
                // Entries are keyed by the list position and the decoded remark, or the mapper
                // name when the remark is missing, so proxies with the same name each get their
                // own delay result.
                val name = "$index " + (it["remark"]?.toString()?.let { URLDecoder.decode(it, "UTF-8") } ?: proxyMapper.getName(proxy))
                // Parsed fields take priority, and the mapper values are used only when the parsed
                // link lacks them.
                val address = it["address"]?.toString() ?: proxyMapper.getServer(proxy)
                val port = it["port"]?.toString()?.toInt() ?: proxyMapper.getPort(proxy)
                // For example, the first entry with remark Tokyo gets the key 0 Tokyo.
                proxyMap[name] = proxy
                return@mapIndexedNotNull Triple(name, address, port)
            }
            // Proxies whose URL VPNParser cannot parse are left out of the test and keep their
            // earlier delay value.
            null
        })
        // onDelay changes the proxies held in proxyList, so the save below stores the new delays;
        // result keys with no entry in proxyMap are ignored.
        map.forEach {
            proxyMap[it.key]?.let { proxy -> proxyMapper.onDelay(proxy, it.value) }
        }
        // An empty list is not written, the same rule as in fetchProxyList.
        if (proxyList.isNotEmpty()) {
            // 更新缓存中的代理列表（延迟已更新）
            ProxyConfig.saveProxyList(proxyMapper.listToJson(proxyList))
        }
        // 通知UI显示测试结果
        postProxies(proxyList)
    }

    /**
     * When no list is passed, the refs come from the cached list.
     */
    private fun applyCurrentProxy(proxy: T, proxyList: List<T> = proxyMapper.toProxyList(ProxyConfig.getProxyList())) {
        ProxyConfig.saveCurrentProxy(proxyMapper.proxyToJson(proxy))
        currentProxyLiveData.postValue(proxy)
        // 通知VPN层切换代理
        if (UserConfig.isLogin() && NodeLinkGate.enabled()) {
            val ref = proxyMapper.getRef(proxy)
            if (ref.isNotBlank()) {
                // The refs come from the list the proxy was picked from: in fetchProxyList the new
                // list, which is not saved yet, otherwise the cached one. So the selected node's
                // ref is retained before the VPN is told to switch.
                val allRefs = proxyList
                    .map { proxyMapper.getRef(it) }
                NodeLinkGate.retain(allRefs)
                XVPNProxyClient.onProxySelected()
                return
            }
        }
        // This is reached when there is no login, the gate is off or the ref is blank.
        XVPNProxyClient.changeUrl(proxyMapper.getUrl(proxy))
    }

    /**
     * Clears every selected flag, sets it on at most one proxy, saves that proxy as current and
     * returns it, or returns null.
     */
    private fun proxySelect(proxyList: List<T>): T? {
        if (proxyList.isEmpty()) {
            // 代理列表为空，返回null
            return null
        }

        // 执行优选，重置全部优选标志为false
        proxyList.forEach { proxyMapper.onSelected(it, false) }

        // 获取当前缓存中的代理，用于更新当前代理选择
        val cacheSelectedProxy = proxyMapper.toProxy(ProxyConfig.getCurrentProxy())
        // When nothing is cached, the first entry is used only for these logged values.
        val cacheRef = proxyMapper.getRef(cacheSelectedProxy ?: proxyList.first())
        val cacheName = proxyMapper.getName(cacheSelectedProxy ?: proxyList.first())
        android.util.Log.i("ProxyVM", "proxySelect savedRef=${cacheRef.take(16)} savedName=$cacheName listSize=${proxyList.size} firstRef=${proxyMapper.getRef(proxyList.first()).take(16)} firstName=${proxyMapper.getName(proxyList.first())}")
        // isLang is cleared here, so the language path runs for one selection only.
        if (isLang) {
            // 重重置状态为false，后续走正常选择
            isLang = false
            // 获取当前 select 标记位置
            val proxyOne = (cacheSelectedProxy?.let { findSelectedProxy(proxyList, it) } ?: proxyList.getOrNull(selectIndex.coerceIn(0, proxyList.lastIndex))) ?: return null
            // 标记为选中代理
            proxyMapper.onSelected(proxyOne, true)
            // 保存当前选择的代理到缓存
            ProxyConfig.saveCurrentProxy(proxyMapper.proxyToJson(proxyOne))
            return proxyOne
        } else if (cacheSelectedProxy != null) {
            // If the cached proxy is not in the new list, null is returned, every selected flag
            // stays false and the caller applies the cached proxy instead.
            val proxyOne = findSelectedProxy(proxyList, cacheSelectedProxy) ?: return null
            // 标记为选中状态
            proxyMapper.onSelected(proxyOne, true)
            // 保存当前选择的代理到缓存
            ProxyConfig.saveCurrentProxy(proxyMapper.proxyToJson(proxyOne))
            return proxyOne
        } else {
            // 如果没有当前选择的代理，则选择第一个代理
            val proxyOne = proxyList.firstOrNull() ?: return null
            // 标记第一个代理为选中状态
            proxyMapper.onSelected(proxyOne, true)
            // 保存当前选择的代理到缓存
            ProxyConfig.saveCurrentProxy(proxyMapper.proxyToJson(proxyOne))
            return proxyOne
        }
    }

    /**
     * The list is returned unchanged; only its selected flags may differ.
     */
    private fun proxySaveAndSelect(proxyList: List<T>): List<T> {
        // 选择并保存代理
        val proxyOne = proxySelect(proxyList)
        if (proxyOne != null) {
            applyCurrentProxy(proxyOne, proxyList)
        } else {
            // 如果本次优选失败，使用之前保存的代理
            val proxyOne = proxyMapper.toProxy(ProxyConfig.getCurrentProxy())
            if (proxyOne != null) {
                applyCurrentProxy(proxyOne)
            }
        }
        // Saving and posting are done by the caller.
        return proxyList
    }

    /**
     * 获取代理模式数据的LiveData
     * 返回智能模式和全局模式的选择状态
     * 
     * @param itemMapper 模式项映射函数，允许调用方自定义模式显示方式
     * @return 包含代理模式列表的LiveData
     */
    fun fetchProxyMode(itemMapper: (ProxyMode) -> ProxyMode) = liveData {
        // 获取当前缓存中的代理模式规则（true为全局模式，false为智能模式）
        val rule = ProxyConfig.getProxyModeRule()
        // 创建智能模式和全局模式选项
        val data = listOf(
            ProxyMode(0, "智能模式", !rule), // 智能模式选中状态为规则模式取反
            ProxyMode(0, "全局模式", rule)  // 全局模式选中状态即规则模式本身
        ).map {
            // 应用自定义映射函数
            itemMapper(it)
        }
        // 发送模式数据到LiveData
        emit(data)
    }

    /**
     * 初始化时首次加载服务器列表
     */
    fun firstLoad() {
        // This marks the selection on the cached list and posts it without reloading, and
        // proxySelect may update the cached current proxy.
        ProxyConfig.getProxyList().let {
            val proxyList = proxyMapper.toProxyList(it).takeIf { list -> list.isNotEmpty() }
            if (proxyList != null) {
                // 优选服务器
                proxySelect(proxyList)
                // 发布数据
                postProxies(proxyList)
            }
        }
        // The current proxy is read after proxySelect, so the value it just saved is applied;
        // setSelectProxy then saves and posts the list again.
        ProxyConfig.getCurrentProxy().let {
            proxyMapper.toProxy(it)?.let { proxyOne ->
                setSelectProxy(proxyOne)
            }
        }
        // The stored mode is sent to the VPN client again and posted to the UI.
        setSelectMode(ProxyConfig.getProxyModeRule())
    }

    /**
     * 设置代理模式（智能/全局）
     * 通知VPN层并更新UI
     * 
     * @param isGlobal 是否选择全局模式
     */
    fun setSelectMode(isGlobal: Boolean) {
        // 通知VPN层切换代理模式
        XVPNProxyClient.setGlobalMode(isGlobal)
        // 保存模式设置到缓存
        ProxyConfig.setProxyModeRule(isGlobal)
        // 通知UI更新模式列表
        currentProxyModeLiveData.postValue(isGlobal)
    }

    /**
     * 设置代理
     * 由UI点击选择的时候触发的，需要更新优选列表的状态
     *
     * @param proxyOne 要选择的代理
     */
    fun setSelectProxy(proxyOne: T) {
        // The proxy is applied before the cached list is changed, so the refs retained in
        // applyCurrentProxy come from the list as it was before this call.
        applyCurrentProxy(proxyOne)
        // 同步更新优选列表中的选中状态
        ProxyConfig.getProxyList().let {
            val proxyList = proxyMapper.toProxyList(it).takeIf { list -> list.isNotEmpty() }
            if (proxyList != null) {
                // 重置所有代理的选中状态
                proxyList.forEach {
                    proxyMapper.onSelected(it, false)
                }
                // 找到对应服务器将其设置为选中状态
                findSelectedProxy(proxyList, proxyOne)?.also {
                    // The match uses findSelectedProxy rules, so a proxy with a new ref can still
                    // be marked by name, server and port.
                    proxyMapper.onSelected(it, true)
                }
                // The list is saved with the new flags only when the cached list is not empty.
                ProxyConfig.saveProxyList(proxyMapper.listToJson(proxyList))
                postProxies(proxyList)
            }
        }
    }

}
