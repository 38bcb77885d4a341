/*
 * One language choice; isSelect is var, so a list can toggle it in place.
 */
package org.vd.dragon.data

import com.aldavio.base.base.Item

data class LanguageBean(
    val cover: Int,
    val lang: String,
    val name: String,
    var isSelect: Boolean
) : Item
