package com.aldavio.base.base

/**
 * A list item; contentEquals tells DiffUtil whether an item with the same identity changed.
 */
interface Item {
    fun contentEquals(item: Any?): Boolean = this == item
}

/**
 * An item of a multi-type list; BaseMultiAdapter picks its holder by the item's class.
 */
interface MultiItem : Item

internal fun <T : Any> itemDiff() = object : androidx.recyclerview.widget.DiffUtil.ItemCallback<T>() {
    // Identity uses equals, so contentEquals only matters for items whose equals ignores some
    // fields.
    override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem

    override fun areContentsTheSame(oldItem: T, newItem: T) =
        if (oldItem is Item) oldItem.contentEquals(newItem) else oldItem == newItem
}
