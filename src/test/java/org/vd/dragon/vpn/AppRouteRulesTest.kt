/*
 * Checks AppRouteRules' list building: systemBypass appends SYSTEM_XIAOMI to SYSTEM_COMMON only
 * when asked, and excludePackages puts direct apps after the system list.
 */
package org.vd.dragon.vpn

import org.junit.Assert.assertEquals
import org.junit.Test
import org.vd.dragon.vpn.approute.AppRouteRules

/** The tun's excluded packages: the system bypass first, then the user's direct apps. */
class AppRouteRulesTest {
    @Test
    fun excludedPackagesPutTheSystemFirstAndDropBlanksRepeatsAndSelf() {
        val system = AppRouteRules.systemBypass(xiaomi = false)
        assertEquals(AppRouteRules.SYSTEM_COMMON, system)
        assertEquals(AppRouteRules.SYSTEM_COMMON + AppRouteRules.SYSTEM_XIAOMI, AppRouteRules.systemBypass(xiaomi = true))

        // After trimming, the two whatsapp entries are repeats. The blank entry, the app's own
        // package and com.android.networkstack, which the result shows already sits in system, are
        // all dropped.
        val direct = listOf(" com.whatsapp ", "", "org.vd.dragon", "com.android.networkstack", "com.whatsapp", "com.android.chrome")
        assertEquals(
            system + listOf("com.whatsapp", "com.android.chrome"),
            AppRouteRules.excludePackages(system, direct, "org.vd.dragon"),
        )
    }
}
