/*
 * One app in the route list, keyed by packageName.
 */
package org.vd.dragon.mine

data class AppRouteRow(
    val packageName: String,
    val label: String,
    val category: String,
    val vpn: Boolean
)
