/*
 * Binds each order record into a list row showing the trade number, type name, amount formatted
 * from cents with a USD suffix, payment name and update time, with every label looked up through
 * language. The fragment registers pay and cancel callbacks through onOrderPay and onOrderCancel.
 * When a row is bound, its status picks the status text, colours and whether the cancel button
 * shows. Only status 0 connects the two buttons to those callbacks.
 */
package org.vd.dragon.pay

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.aldavio.base.base.BaseItemAdapter
import com.aldavio.base.ext.formatCent
import com.aldavio.base.ext.formatSecondDate
import com.aldavio.base.ext.textColor
import org.vd.base.lib.language
import org.vd.dragon.R
import org.vd.dragon.data.OrderInfo
import org.vd.dragon.databinding.ItemPayRecordBinding

class PayRecordAdapter : BaseItemAdapter<OrderInfo, ItemPayRecordBinding>() {

    /**
     * Stored as plain function types. A receiver lambda OrderInfo.() -> Unit can be assigned to
     * them, so callers read fields such as trade_no directly, and invoking with the item passes it
     * as the receiver.
     */
    private var orderPay: ((OrderInfo) -> Unit)? = null
    private var orderCancel: ((OrderInfo) -> Unit)? = null

    fun onOrderPay(call: OrderInfo.() -> Unit) {
        orderPay = call
    }

    fun onOrderCancel(call: OrderInfo.() -> Unit) {
        orderCancel = call
    }

    override fun onBindViewHolder(binding: ItemPayRecordBinding, position: Int) {
        val item = getItem(position)

        binding.run {
            tvPayNumber.text = item.trade_no
            tvTypeValue.text = item.typeName()
            tvPayPriceValue.text = "${formatCent(item.total_amount)} USD"
            tvPayTypeValue.text = item.payment_name
            // formatSecondDate is given updated_at as a seconds value, and the pattern puts the
            // date and the time on two lines.
            tvPayTimeValue.text = formatSecondDate(item.updated_at, "yyyy/MM/dd\nHH:mm:ss")

            // Listeners are cleared first so a recycled row never keeps the click callbacks of the
            // order it showed before; only status 0 sets new ones.
            tvPayStatusValue.setOnClickListener(null)
            tvPayStatusCancel.setOnClickListener(null)

            tvType.text = language("类型")
            tvPayPrice.text = language("支付金额")
            tvPayType.text = language("支付类型")
            tvPayTime.text = language("充值时间")
            tvPayStatus.text = language("支付状态")
            tvPayStatusCancel.text = language("取消支付")

            when (item.status) {
                0 -> {
                    tvPayStatusValue.text = language("继续支付")
                    tvPayStatusValue.textColor(R.color.white)
                    tvPayStatusValue.setBackgroundResource(R.drawable.shape_login_btn)
                    tvPayStatusCancel.visibility = View.VISIBLE
                    tvPayStatusValue.setOnClickListener {
                        // The callback is read at click time, so one registered after binding is
                        // still used; if none is set, the click does nothing.
                        orderPay?.invoke(item)
                    }
                    tvPayStatusCancel.setOnClickListener {
                        orderCancel?.invoke(item)
                    }
                }

                2 -> {
                    tvPayStatusValue.text = language("支付被取消")
                    tvPayStatusValue.setTextColor(Color.parseColor("#A9A9A9"))
                    tvPayStatusValue.setBackgroundResource(0)
                    tvPayStatusCancel.visibility = View.GONE
                }

                // Statuses 1, 3 and 4 all render the same success text, colour and empty
                // background, and each hides the cancel button.
                1, 3 -> {
                    tvPayStatusValue.text = language("支付成功")
                    tvPayStatusValue.setTextColor(Color.parseColor("#FF7021"))
                    tvPayStatusValue.setBackgroundResource(0)
                    tvPayStatusCancel.visibility = View.GONE
                }

                4 -> {
                    tvPayStatusValue.text = language("支付成功")
                    tvPayStatusValue.setTextColor(Color.parseColor("#FF7021"))
                    tvPayStatusValue.setBackgroundResource(0)
                    tvPayStatusCancel.visibility = View.GONE
                }

                else -> {}
            }
        }
    }

    /**
     * attachToParent is false because RecyclerView adds item views to the list itself.
     */
    override fun viewBinding(inflater: LayoutInflater, parent: ViewGroup) =
        ItemPayRecordBinding.inflate(inflater, parent, false)
}
