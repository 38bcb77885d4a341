/*
 * Binds each pricing plan to a row. The selection flag drives the selected state of the background
 * and badges. The amount, daily price, discount badge and bonus-day tag all come from the plan's
 * price data.
 */
package org.vd.dragon.pay

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldavio.base.base.BaseItemAdapter
import com.aldavio.base.ext.formatCent
import com.aldavio.base.ext.formatScale
import com.aldavio.base.ext.getDp
import com.aldavio.base.util.SpannableHelper
import org.vd.base.lib.languageFormat
import org.vd.dragon.data.PayItem
import org.vd.dragon.databinding.ItemPayBinding

class PayAdapter : BaseItemAdapter<PayItem, ItemPayBinding>() {
    override fun viewBinding(inflater: LayoutInflater, parent: ViewGroup): ItemPayBinding {
        return ItemPayBinding.inflate(inflater, parent, false)
    }

    override fun onBindViewHolder(binding: ItemPayBinding, position: Int) = with(binding) {
        val item = getItem(position)

        ivItemPayBg.isSelected = item.isSelect
        tvTopRecommend.isSelected = item.isSelect
        ivRecommend.isSelected = item.isSelect
        tvRecommend.isSelected = item.isSelect
        tvPayTitle.text = item.title
        // When the plan is selected the amount is drawn in white; otherwise it uses the item's own
        // color, at 23 dp.
        tvPayAmount.text = SpannableHelper.Builder()
            .color(if (item.isSelect) Color.WHITE else item.color)
            .text(item.price.price.formatCent() + " USD")
            .size(23.getDp())
            .color(if (item.isSelect) Color.WHITE else item.color)
            .build()
        // Each time unit counts as 30 days and the price is divided by 100. For example, price 999
        // with time 1 gives 999 / 30 / 100 ≈ 0.333, which is then passed to formatScale with 4.
        val dayPrice = ((((item.price.price * 1F) / (item.price.time * 30F) / 100f)))
        tvPayAmountForDay.text = languageFormat("折合USD%s/天", dayPrice.formatScale(4))
        // An empty discount string hides both the badge icon and its text.
        ivRecommend.visibility = if (item.price.discount.isNotEmpty()) View.VISIBLE else View.GONE
        tvRecommend.visibility = if (item.price.discount.isNotEmpty()) View.VISIBLE else View.GONE
        tvRecommend.text = "-" + item.price.discount

        // The bonus-day tag is shown only when give_day is positive.
        tvTopRecommend.visibility = if (item.price.give_day > 0) View.VISIBLE else View.GONE
        tvTopRecommend.text = languageFormat("随机送%d天", (item.price.give_day))
    }
}
