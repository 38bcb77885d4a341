/*
 * One launchable app: package, display label and category key.
 */
package org.vd.dragon.vpn.approute

data class InstalledApp(
    val packageName: String,
    val label: String,
    val categoryKey: String,
)
