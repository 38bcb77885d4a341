package com.aldavio.base.base

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/**
 * Subclasses provide the binding and full bind; clicks on an item's root view go to the single
 * listener set through setOnItemClick.
 */
abstract class BaseAdapter<T, VB : ViewBinding>(
    diffCallback: DiffUtil.ItemCallback<T>,
) : ListAdapter<T, BaseViewHolder<VB>>(diffCallback){

    private var onItemClickListener: ((T, Int) -> Unit)? = null

    fun setOnItemClick(listener: (T, Int) -> Unit) {
        onItemClickListener = listener
    }

    protected lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<VB> {
        // Context is set only once a view holder is created; color and string throw before that.
        context = parent.context
        val binding = viewBinding(LayoutInflater.from(context), parent)
        return BaseViewHolder(binding)
    }

    /**
     * 提供ViewBinding实例
     *
     * @param inflater LayoutInflater实例
     * @param parent 父容器
     * @return ViewBinding实例
     */
    abstract fun viewBinding(inflater: LayoutInflater, parent: ViewGroup): VB

    override fun onBindViewHolder(holder: BaseViewHolder<VB>, position: Int) {
        onBindViewHolder(holder.binding, position)
    }

    /**
     * 绑定视图的逻辑
     *
     * @param binding ViewBinding实例
     * @param position 位置
     */
    abstract fun onBindViewHolder(binding: VB, position: Int)

    /**
     * 局部刷新
     *
     * @param binding
     * @param position
     * @param payloads
     */
    open fun onBindViewHolder(binding: VB, position: Int, payloads: MutableList<Any>):Boolean{
        return false
    }

    override fun onBindViewHolder(
        holder: BaseViewHolder<VB>,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // The listener reads the holder's position at click time, so a row moved by an insert or
        // removal without a rebind still reports its own item and position.
        holder.binding.root.setOnClickListener {
            val at = holder.bindingAdapterPosition
            if (at != RecyclerView.NO_POSITION) callItemClick(getItem(at), at)
        }
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        }else{
            // A false return means the subclass ignored the payloads, so a full bind runs instead.
            if (!onBindViewHolder(holder.binding, position, payloads)){
                onBindViewHolder(holder, position)
            }
        }
    }

    fun callItemClick(item: T, position: Int){
        onItemClickListener?.run {
            this.invoke(item, position)
        }
    }

    fun color(res:Int) = run { context.resources.getColor(res) }
    fun string(res:Int) = run { context.resources.getString(res) }

}
