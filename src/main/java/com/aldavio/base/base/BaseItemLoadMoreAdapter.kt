/*
 * Paged list adapter that mixes rows of type T with one private Footer marker in a single
 * ListAdapter of Any. submitList copies the rows and appends Footer when hasMore is true. The view
 * type depends on whether an entry is an instance of itemDataClass. Row holders bind T through
 * onBind, while the footer holder shows a centred ProgressBar and binds nothing.
 */
package com.aldavio.base.base

import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/**
 * A paged list: the rows of the pages loaded so far, followed by a progress footer while more
 * pages remain.
 */
abstract class BaseItemLoadMoreAdapter<T : Any, VB : ViewBinding> :
    ListAdapter<Any, RecyclerView.ViewHolder>(itemDiff()) {

    /**
     * Singleton marker that stands for the footer row; being one object, it compares equal to
     * itself across submissions, so the diff keeps the same footer.
     */
    private object Footer

    abstract fun onCreateViewBinding(inflater: LayoutInflater, parent: ViewGroup): VB

    abstract fun onBind(binding: VB, item: T, position: Int)

    abstract fun itemDataClass(): Class<T>

    /**
     * Shows [list]; [hasMore] adds the footer; [commitCallback] runs once the list is displayed.
     */
    fun submitList(list: MutableList<T>, hasMore: Boolean, commitCallback: Runnable?) {
        // Copies into a new list so appending the footer never touches the caller's list, and
        // ListAdapter receives a fresh instance to diff.
        val rows = ArrayList<Any>(list)
        if (hasMore) rows.add(Footer)
        submitList(rows, commitCallback)
    }

    override fun getItemViewType(position: Int) =
        if (itemDataClass().isInstance(getItem(position))) ITEM else FOOTER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM) {
            return BaseViewHolder(onCreateViewBinding(LayoutInflater.from(parent.context), parent))
        }
        val footer = FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(ProgressBar(context), FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        return object : RecyclerView.ViewHolder(footer) {}
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BaseViewHolder<*>) {
            onBind(holder.binding as VB, itemDataClass().cast(getItem(position))!!, position)
        }
    }

    private companion object {
        const val ITEM = 0
        const val FOOTER = 1
    }
}
