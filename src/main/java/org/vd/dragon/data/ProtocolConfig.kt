/*
 * Holds three strings: user_policy, privacy_policy and tg_url.
 */
package org.vd.dragon.data

data class ProtocolConfig(
    val user_policy: String,
    val privacy_policy: String,
    val tg_url: String
)
