/*
 * Result of a catalog load: the app list plus a blocked flag.
 */
package org.vd.dragon.vpn.approute

data class AppRouteLoad(
    val apps: List<InstalledApp>,
    val permissionBlocked: Boolean,
)
