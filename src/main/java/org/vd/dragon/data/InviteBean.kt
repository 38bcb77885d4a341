package org.vd.dragon.data

/**
 * grant_reward is the total reward in hours.
 */
data class InviteBean(
    val invite_user: Int,
    val grant_reward: Long,
    val codes: List<InviteCode>
)

/**
 * One of the user's invite codes and the url that goes with it.
 */
data class InviteCode(
    val code: String,
    val url: String
)
