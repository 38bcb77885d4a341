package org.vd.dragon.proxy

import androidx.fragment.app.Fragment
import com.aldavio.base.base.BaseMultiAdapter
import org.vd.base.lib.language
import org.vd.dragon.checkUserLogin
import org.vd.dragon.config.UserConfig
import org.vd.dragon.data.ProxyListData
import org.vd.dragon.data.ProxyTitle
import org.vd.dragon.repository.RemoteRepository
import org.vd.dragon.router.NavRouter

/** The node list: section titles and nodes. */
class ProxyAdapter : BaseMultiAdapter() {
    /**
     * Each item class is bound to its holder; an item of any other class has no holder.
     */
    init {
        register(ProxyTitle::class.java, ProxyTitleHolder())
        register(ProxyListData::class.java, ProxyNodeHolder())
    }
}

fun proxyAdapterInit(): ProxyAdapter = ProxyAdapter()

/** The purchase prompt's done: an account goes to pay, a guest is asked to log in first. */
fun onDoneCallback(fragment: Fragment): () -> Unit = {
    if (checkUserLogin(fragment, language("您需要先登录，才能成为会员"))) {
        NavRouter.Pay.pay(fragment)
    }
}

/** The user's nodes from the server; empty when the call fails. */
internal suspend fun remoteListBlock(): List<ProxyListData> {
    // A failed call and an empty subscription both give an empty list, so callers cannot tell them
    // apart.
    var list: List<ProxyListData> = emptyList()
    RemoteRepository.callAPI { appSubscribe(UserConfig.token()) }.onSuccess { list = it.orEmpty() }
    return list
}
