package org.vd.dragon.data

import com.aldavio.base.base.Item
import com.google.gson.annotations.JsonAdapter
import org.vd.base.lib.language

/**
 * status: 0 pending, 1 and 3 and 4 paid, 2 cancelled; type: 1 new purchase, 2 renewal, 3 upgrade.
 * total_amount is in cents and updated_at in seconds.
 */
data class OrderInfo(
    val trade_no: String,
    val type: Int,
    @JsonAdapter(FlexibleLongAdapter::class) val total_amount: Long,
    val payment_name: String?,
    @JsonAdapter(FlexibleLongAdapter::class) val updated_at: Long,
    val status: Int
) : Item {
    /**
     * Any type other than 2 or 3, including 1 and unknown values, shows as a new purchase.
     */
    fun typeName(): String = language(
        when (type) {
            2 -> "Renewal"
            // The lowercase key is passed to language() as written.
            3 -> "upgrade"
            else -> "New purchase"
        }
    )
}
