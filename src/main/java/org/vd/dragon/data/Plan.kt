/*
 * Describes one plan with its prices, payment options, and renew and traffic-reset integer codes.
 */
package org.vd.dragon.data

data class Plan(
    val group_id: Int,
    val id: Int,
    val name: String,
    val content: String,
    val prices: List<Price>,
    val pay_type: List<Paytype>,
    val renew: Int,
    val reset_traffic_method: Int
)
