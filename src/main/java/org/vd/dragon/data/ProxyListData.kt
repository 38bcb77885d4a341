/*
 * Describes one proxy server list entry; ad, delay and isSelect can change after creation, and
 * Gson reads port through FlexibleIntAdapter.
 */
package org.vd.dragon.data

import com.google.gson.annotations.JsonAdapter
import com.aldavio.base.base.MultiItem
import org.vd.base.lib.language

/**
 * 代理列表数据类
 */
data class ProxyListData(
    val groups: List<String> = emptyList(),
    val icon: String = "",
    val load: Int = 0,
    val name: String = "",
    @JsonAdapter(FlexibleIntAdapter::class)
    val port: Int = 0,
    val server: String? = null,
    val server_host: String? = null,
    val status: Boolean = false,
    val type: String = "",
    val url: String? = null,
    val uuid: String = "",
    val ref: String? = null,
    var ad: String = "",
    var delay: Int = 0,
    var isSelect: Boolean = false
) : MultiItem {

    /**
     * A null url yields an empty string, so callers need no null check.
     */
    fun displayUrl(): String = url ?: ""

    fun displayServer(): String = server ?: ""

    /**
     * A delay of 65535 or more shows the localized timeout text; a delay of 120 shows "120ms".
     */
    val delayText: String
        get() = if (delay >= 65535) language("超时") else "${delay}ms"
}
