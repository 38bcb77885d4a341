/*
 * Holds the packages that always bypass the tunnel and merges them with user choices. systemBypass
 * adds the vendor list only when its flag is set, while allSystem always unions both lists for
 * filtering.
 */
package org.vd.dragon.vpn.approute

object AppRouteRules {
    val SYSTEM_COMMON = listOf(
        "com.android.captiveportallogin",
        "com.android.networkstack",
        "com.google.android.networkstack",
    )

    val SYSTEM_XIAOMI = listOf(
        "com.miui.securitycenter",
        "com.miui.daemon",
        "com.xiaomi.networkboost",
        "com.miui.networkassistant",
    )

    fun systemBypass(xiaomi: Boolean): List<String> =
        if (xiaomi) SYSTEM_COMMON + SYSTEM_XIAOMI else SYSTEM_COMMON

    fun allSystem(): Set<String> = (SYSTEM_COMMON + SYSTEM_XIAOMI).toSet()

    /**
     * Puts system entries first, then user entries. Each is trimmed, and blanks, selfPackage and
     * repeats are dropped; system [a] with user [" a", "b"] gives [a, b].
     */
    fun excludePackages(
        system: List<String>,
        userDirect: Collection<String>,
        selfPackage: String,
    ): List<String> {
        val out = ArrayList<String>(system.size + userDirect.size)
        val seen = HashSet<String>()
        fun add(pkg: String) {
            val p = pkg.trim()
            if (p.isEmpty() || p == selfPackage || !seen.add(p)) return
            out.add(p)
        }
        system.forEach(::add)
        userDirect.forEach(::add)
        return out
    }
}
