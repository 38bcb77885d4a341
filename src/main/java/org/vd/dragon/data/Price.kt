package org.vd.dragon.data

/**
 * key is the period sent with an order (month_price, year_price, ...); price is in cents and time
 * in months.
 */
data class Price(
    val key: String,
    val price: Long,
    val time: Int,
    val discount: String,
    val give_day: Int
)
