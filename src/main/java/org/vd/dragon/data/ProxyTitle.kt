package org.vd.dragon.data

import com.aldavio.base.base.MultiItem

/**
 * A section header of the node list; icon 0 shows no icon.
 */
data class ProxyTitle(val name: String, val icon: Int = 0) : MultiItem
