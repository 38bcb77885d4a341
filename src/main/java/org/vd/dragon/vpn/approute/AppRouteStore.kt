/*
 * Persists the user's direct-route packages as a JSON array string in a multi-process key-value
 * store named app_route. saveDirect trims the input and drops blanks, system packages and this
 * app's own package. It then dedupes and sorts the result, writes it and syncs to disk.
 * directPackages refreshes before parsing. Blank or malformed stored text reads as an empty set.
 */
package org.vd.dragon.vpn.approute

import com.aldavio.base.mmkv.IMMKVDelegate
import com.aldavio.base.mmkv.MMKVDelegate
import org.json.JSONArray
import org.vd.dragon.vpn.VPNManager

/** 只持久化用户选择的「直连应用」包名列表，系统预选不在此存储。 */
object AppRouteStore : IMMKVDelegate() {
    private var directJson by MMKVDelegate(String::class, "[]")

    fun directPackages(): Set<String> {
        refreshFromOtherProcess()
        return parse(directJson)
    }

    fun saveDirect(packages: Collection<String>) {
        val systemBlocked = AppRouteRules.allSystem()
        directJson = JSONArray(
            packages.asSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && it !in systemBlocked && it != VPNManager.ApplicationPackageName }
                .distinct()
                .sorted()
                .toList()
        ).toString()
        syncToDisk()
    }

    override fun mmkvName(): String = "app_route"

    override fun openMultiProcessMode(): Boolean = true

    /**
     * Any parse exception yields an empty set rather than propagating.
     */
    private fun parse(raw: String): Set<String> {
        if (raw.isBlank()) return emptySet()
        return try {
            val arr = JSONArray(raw)
            buildSet {
                for (i in 0 until arr.length()) {
                    val pkg = arr.optString(i).trim()
                    if (pkg.isNotEmpty()) add(pkg)
                }
            }
        } catch (_: Exception) {
            emptySet()
        }
    }
}
