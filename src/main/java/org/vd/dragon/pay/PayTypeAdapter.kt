/*
 * Binds each payment type row: the selection flag sets the indicator state and dims the name and
 * icon to half opacity when the row is not selected. A non-empty image URL is loaded into the icon
 * through Glide, and row taps go to the callback registered with setOnPayTypeClick.
 */
package org.vd.dragon.pay

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.aldavio.base.base.BaseItemAdapter
import org.vd.dragon.data.PayTypeItem
import org.vd.dragon.databinding.ItemPayTypeBinding

class PayTypeAdapter : BaseItemAdapter<PayTypeItem, ItemPayTypeBinding>() {


    /**
     * Stays null until a callback is registered, so taps before that do nothing.
     */
    private var onPayTypeClick: ((v: PayTypeItem, p: Int) -> Unit)? = null

    fun setOnPayTypeClick(call: ((v: PayTypeItem, p: Int) -> Unit)) {
        this.onPayTypeClick = call
    }


    override fun viewBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ) = ItemPayTypeBinding.inflate(inflater, parent, false)


    override fun onBindViewHolder(binding: ItemPayTypeBinding, position: Int) {
        val item = getItem(position)
        binding.ivPayTypeIndicator.isSelected = item.isSelect
        binding.tvPayTypeName.alpha = if (item.isSelect) 1f else 0.5f
        binding.ivPayTypeIcon.alpha = if (item.isSelect) 1f else 0.5f
        binding.tvPayTypeName.text = item.typeName

        if (item.typeImg.isNotEmpty()) {
            binding.ivPayTypeIcon.isVisible = true
            Glide.with(binding.root.context).load(item.typeImg).into(binding.ivPayTypeIcon)
        } else {
            binding.ivPayTypeIcon.isVisible = false
        }
        // The item and position are captured when the row is bound, so the callback receives the
        // position this row had at its last bind.
        binding.root.setOnClickListener {
            onPayTypeClick?.invoke(item, position)
        }
    }

}
