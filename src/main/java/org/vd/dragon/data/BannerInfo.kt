package org.vd.dragon.data

/**
 * One page of an app-centre group's entries.
 */
data class BannerInfo(val list: List<ClassificationInfo>)
