/*
 * Displays a list of strings in a RecyclerView, with one item_pre_search row per string. Assigning
 * data refreshes every row. A tap on a row reports the row's bound position and its view to
 * onItemClickListener.
 */
package org.vd.dragon.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import org.vd.dragon.R
import org.vd.dragon.databinding.ItemPreSearchBinding

class KeywordsAdapter : RecyclerView.Adapter<KeywordsAdapter.MViewHolder>() {
    /**
     * Null data shows zero rows. Each assignment redraws all rows through notifyDataSetChanged,
     * with no diffing.
     */
    var data: List<String>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Exposed as a plain field, so Java callers can assign it directly without a setter.
     */
    @JvmField
    var onItemClickListener: OnItemClickListener? = null

    // 创建新的 ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pre_search, parent, false)


        return MViewHolder(view)
    }

    // 绑定数据到 itemView


    override fun onBindViewHolder(holder: MViewHolder, position: Int) {
        // The binding is rebuilt from itemView on every bind rather than stored in the holder.
        val binding = ItemPreSearchBinding.bind(holder.itemView)
        binding.tvName.text = data!![position]
        binding.root.setOnClickListener {
            // The position is the value captured when this row was bound.
            onItemClickListener?.onItemClick(position, it)
        }
    }

    override fun getItemCount() = data?.size ?: 0

    class MViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun onItemClick(position: Int, view: View)
    }
}
