package org.vd.dragon.data

import com.aldavio.base.base.MultiItem

/**
 * One app-centre entry: a category, a banner or an app.
 */
data class ClassificationInfo(
    val id: Int,
    val link: String?,
    val ico_image: String,
    val name: String,
    val introduce: String
) : MultiItem
