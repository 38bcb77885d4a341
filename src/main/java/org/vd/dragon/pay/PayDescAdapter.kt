/*
 * Binds each payment benefit entry to a row, loading its icon through Coil from the item's icon
 * value and showing its description text.
 */
package org.vd.dragon.pay

import android.view.LayoutInflater
import android.view.ViewGroup
import coil.load
import com.aldavio.base.base.BaseItemAdapter
import org.vd.dragon.data.PayDesc
import org.vd.dragon.databinding.ItemPayDescBinding

class PayDescAdapter : BaseItemAdapter<PayDesc, ItemPayDescBinding>() {
    override fun viewBinding(inflater: LayoutInflater, parent: ViewGroup): ItemPayDescBinding {
        return ItemPayDescBinding.inflate(inflater, parent, false)
    }

    override fun onBindViewHolder(binding: ItemPayDescBinding, position: Int) = with(binding) {
        val item = getItem(position)
        ivDescIcon.load(item.icon)
        tvDescName.text = item.desc
    }

}
