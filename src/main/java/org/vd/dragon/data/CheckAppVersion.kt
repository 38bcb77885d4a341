/*
 * Update-check reply for Android: the offered version, its download link and whether updating is
 * forced.
 */
package org.vd.dragon.data

import org.vd.dragon.node.NodeLinkVersion

data class CheckAppVersion(val android: Android)

data class Android(
    val version: String,
    val download_url: String,
    val force: Boolean
) {
    /** Newer than this build, 1.4.1. */
    fun hasNewVersion(): Boolean = NodeLinkVersion.compare(version, "1.4.1") > 0
}
