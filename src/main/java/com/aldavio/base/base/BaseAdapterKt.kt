/*
 * Extension helpers that toggle a boolean flag on adapter items in place and redraw each changed
 * row, passing the new flag value as the partial-refresh payload.
 */
@file:JvmName("BaseAdapterKt")

package com.aldavio.base.base

fun <T : Item> BaseAdapter<T, *>.singleSelect(
    selectIndex: Int,
    getter: T.() -> Boolean,
    setter: T.(Boolean) -> Unit) {
    // Only the first flagged item is cleared; -1 means none is set.
    currentList.indexOfFirst { it.getter() }.apply {
        if (this > -1) {
            currentList[this].setter(false)
            notifyItemChanged(this,false)
        }
    }
    currentList[selectIndex].setter(true)
    notifyItemChanged(selectIndex,true)
}

fun <T> BaseAdapter<T, *>.singleReset(getter: T.() -> Boolean, setter: T.(Boolean) -> Unit) {
    currentList.onEachIndexed { index, t ->
        if (t.getter()) {
            t.setter(false)
            notifyItemChanged(index,false)
        }
    }
}
