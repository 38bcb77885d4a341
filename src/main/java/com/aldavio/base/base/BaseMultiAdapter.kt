/*
 * Multi-type list adapter: each item class is registered with an OnMultiBindHolder, and the
 * registration index doubles as the view type. getItemViewType finds the first registered class
 * the item is an instance of. onCreateViewHolder asks that holder for a binding, and both bind
 * paths route to the same holder by itemViewType. Registration must happen before items are shown.
 * Order matters when classes overlap, since the earliest match wins.
 */
package com.aldavio.base.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/**
 * Binds one row type of a BaseMultiAdapter.
 */
interface OnMultiBindHolder<T, VB : ViewBinding> {
    fun onCreateViewBinding(inflater: LayoutInflater, parent: ViewGroup): VB

    fun onBind(binding: VB, data: T, position: Int)

    /**
     * Partial rebind; false means the payloads were not handled and a full bind runs instead.
     */
    fun onBindPayload(binding: VB, item: T, position: Int, payloads: MutableList<Any>): Boolean = false
}

class BaseMultiAdapterViewHolder<VB : ViewBinding?>(val binding: VB, itemView: View) :
    RecyclerView.ViewHolder(itemView)

/**
 * A list of MultiItem rows; each item class is registered with the holder that binds it, and the
 * view type is the registration index.
 */
open class BaseMultiAdapter :
    ListAdapter<MultiItem, BaseMultiAdapterViewHolder<ViewBinding?>>(itemDiff()) {

    private val types = mutableListOf<Class<*>>()
    /**
     * Parallel to types: holders[i] binds items of types[i].
     */
    private val holders = mutableListOf<OnMultiBindHolder<Any, ViewBinding>>()
    private var onItemClickListener: ((MultiItem, Int) -> Unit)? = null

    @Suppress("UNCHECKED_CAST")
    fun <T> register(type: Class<T>, holder: OnMultiBindHolder<T, *>) {
        types.add(type)
        holders.add(holder as OnMultiBindHolder<Any, ViewBinding>)
    }

    fun setOnItemClick(listener: (MultiItem, Int) -> Unit) {
        onItemClickListener = listener
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        val type = types.indexOfFirst { it.isInstance(item) }
        // An item with no matching registration fails here rather than being bound by the wrong
        // holder.
        check(type >= 0) { "no holder registered for ${item.javaClass.name}" }
        return type
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseMultiAdapterViewHolder<ViewBinding?> {
        val binding = holders[viewType].onCreateViewBinding(LayoutInflater.from(parent.context), parent)
        return BaseMultiAdapterViewHolder(binding, binding.root)
    }

    override fun onBindViewHolder(holder: BaseMultiAdapterViewHolder<ViewBinding?>, position: Int) {
        val item = getItem(position)
        holder.itemView.setOnClickListener {
            // Reads the position at click time, because the bound position goes stale after
            // inserts or removals; NO_POSITION means the row is being removed.
            val at = holder.bindingAdapterPosition
            if (at != RecyclerView.NO_POSITION) onItemClickListener?.invoke(getItem(at), at)
        }
        holders[holder.itemViewType].onBind(holder.binding!!, item, position)
    }

    override fun onBindViewHolder(
        holder: BaseMultiAdapterViewHolder<ViewBinding?>,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Empty payloads mean a full rebind was requested, so the holder's partial bind is
        // skipped.
        if (payloads.isEmpty() ||
            !holders[holder.itemViewType].onBindPayload(holder.binding!!, getItem(position), position, payloads)
        ) {
            onBindViewHolder(holder, position)
        }
    }
}
