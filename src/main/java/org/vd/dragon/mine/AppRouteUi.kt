/*
 * Holds the route screen state; the defaults describe a loading screen with the VPN-only filter
 * on, no rows and zero counts.
 */
package org.vd.dragon.mine

data class AppRouteUi(
    val loading: Boolean = true,
    val permissionBlocked: Boolean = false,
    val filterVpn: Boolean = true,    // true 仅看VPN应用
    val rows: List<AppRouteRow> = emptyList(),
    val vpnCount: Int = 0,
    val directCount: Int = 0,
    val dirty: Boolean = false,
    val saving: Boolean = false,
    val hasApps: Boolean = false,
    val queryBlank: Boolean = true
)
