package org.vd.dragon.data

import com.aldavio.base.base.Item

/**
 * One price of a plan: id is the plan's id, groupName its name and title the period's name.
 */
data class PayItem(
    val id: Int,
    val groupName: String,
    val title: String,
    val price: Price,
    var isSelect: Boolean,
    var color: Int = 0
) : Item
