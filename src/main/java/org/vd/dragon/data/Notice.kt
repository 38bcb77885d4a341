package org.vd.dragon.data

/**
 * The current announcement; one with neither title nor content means there is none.
 */
open class Notice(
    val id: Int = 0,
    val title: String = "",
    val content: String = ""
) {
    /**
     * Title and content made only of whitespace count as empty.
     */
    fun hasContent(): Boolean = title.isNotBlank() || content.isNotBlank()
}

typealias CheckNotice = Notice
