/*
 * Binds pay title rows, showing each title in its own colour and passing the tapped item to a
 * question callback set through setOnQuestion.
 */
package org.vd.dragon.pay

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import com.aldavio.base.base.BaseItemAdapter
import org.vd.dragon.data.PayTitle
import org.vd.dragon.databinding.ItemPayTitleBinding

class PayTitleAdapter : BaseItemAdapter<PayTitle, ItemPayTitleBinding>() {

    private var onQuestion: ((PayTitle) -> Unit)? = null

    fun setOnQuestion(call: (PayTitle) -> Unit) {
        onQuestion = call
    }

    override fun onBindViewHolder(binding: ItemPayTitleBinding, position: Int) {
        val item = getItem(position)

        binding.tvTitleName.text = item.title
        // ColorStateList.valueOf applies the single int colour to every view state.
        binding.tvTitleName.setTextColor(ColorStateList.valueOf(item.color))

        // The listener is replaced on every bind so a recycled row reports its current item. The
        // callback is read at click time, and a click does nothing if none was set.
        binding.ivQuestion.setOnClickListener {
            onQuestion?.invoke(item)
        }
    }

    override fun viewBinding(inflater: LayoutInflater, parent: ViewGroup) =
        ItemPayTitleBinding.inflate(inflater, parent, false)
}
