package org.vd.dragon.node

import android.content.Context
import org.vd.dragon.config.UserConfig
import org.vd.dragon.data.ProxyListData
import org.vd.dragon.repository.RemoteRepository

/**
 * Resolves a node's ref to its link through RemoteRepository.fetchNodeLink, keeping each user's
 * resolved links in a store (in memory until bind gives it a file).
 */
object NodeLinkGate {
    /**
     * Must match the version shown in AboutFragment.
     */
    private const val APP_VERSION = "1.4.1"

    /**
     * Entries held in memory before bind are not carried over to the file store.
     */
    private var store: NodeLinkStore = MemoryNodeLinkStore()
    private var bound = false
    private var resolver: NodeLinkResolver? = null

    /** Seconds from the last 429's Retry-After. */
    @Volatile
    var rateLimitRetryAfter: Int = 0

    /** Wall-clock milliseconds until which no resolve request is sent. */
    @Volatile
    var rateLimitedUntil: Long = 0L

    private val fetcher = object : NodeLinkFetcher {
        // The Authorization header comes from the common headers, so authData is not sent again.
        override suspend fun fetch(ref: String, authData: String) = RemoteRepository.fetchNodeLink(ref)
    }

    @Synchronized
    fun bind(context: Context) {
        // Binds once; later calls keep the first store, whatever context they pass.
        if (bound) return
        store = PersistentNodeLinkStore(context.applicationContext)
        bound = true
        // The old resolver holds the old store, so install must run again after bind.
        resolver = null
    }

    @Synchronized
    fun install() {
        // An existing resolver is kept; one made before bind is dropped by bind.
        if (resolver == null) resolver = NodeLinkResolver(fetcher, store)
    }

    /** Node links are on for this app version once installed. */
    fun enabled(): Boolean = resolver != null && NodeLinkVersion.enabled(APP_VERSION)

    fun shouldResolve(proxy: ProxyListData): Boolean = enabled() && !proxy.ref.isNullOrBlank()

    @JvmStatic
    fun canUseUrl(url: String?): Boolean = url != null && NodeLinkUrlSupport.isSupported(url)

    suspend fun resolve(proxy: ProxyListData, forceRefresh: Boolean): NodeLinkOutcome {
        // Not retryable: nothing changes until install is called.
        val resolver = resolver ?: return NodeLinkOutcome.Failed("not_installed", false)
        // A forced refresh skips the cached link.
        return resolver.resolve(userId(), proxy.ref.orEmpty(), UserConfig.auth(), allowCache = !forceRefresh)
    }

    fun retain(refs: List<String>) {
        // Blank refs are dropped before the set reaches the store.
        store.retain(userId(), refs.filter { it.isNotBlank() }.toSet())
    }

    /**
     * Auth is checked before the codes, and 429 before 422. The fallback reads, for reason "x"
     * with code 500, "节点获取失败(x 500)", or "节点获取失败(x)" with no code.
     */
    fun message(outcome: NodeLinkOutcome): String = when (outcome) {
        is NodeLinkOutcome.Ready -> ""
        is NodeLinkOutcome.Unavailable -> "节点暂不可用，请选择其他节点"
        is NodeLinkOutcome.Failed -> when {
            outcome.reason == "auth" -> "未登录"
            outcome.code == 429 -> "请求过于频繁，请稍后再试"
            outcome.code == 422 -> "节点已失效，请刷新节点列表后重试"
            outcome.reason == "dns" || outcome.reason == "net" -> "网络不可用"
            else -> "节点获取失败(${outcome.reason}${outcome.code?.let { " $it" }.orEmpty()})"
        }
    }

    private fun userId(): String = UserConfig.userInfo?.user_id.orEmpty()
}
