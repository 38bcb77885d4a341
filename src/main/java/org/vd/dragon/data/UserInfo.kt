/*
 * Holds a user's account record as parsed by Gson; property names match the JSON keys exactly
 * because no field renames them.
 */
package org.vd.dragon.data

import com.google.gson.annotations.JsonAdapter

/**
 * Fields tagged with JsonAdapter are read through FlexibleLongAdapter instead of Gson's default
 * Long parsing, while Any fields keep whatever generic value Gson produces.
 */
data class UserInfo(
    val avatar_url: String,
    @JsonAdapter(FlexibleLongAdapter::class) val balance: Long,
    val banned: Int,
    @JsonAdapter(FlexibleLongAdapter::class) val commission_balance: Long,
    val commission_rate: Any,
    @JsonAdapter(FlexibleLongAdapter::class) val created_at: Long,
    val discount: Any,
    val email: String,
    @JsonAdapter(FlexibleLongAdapter::class) val expired_at: Long,
    val group_name: String,
    val last_login_at: Any,
    @JsonAdapter(FlexibleLongAdapter::class) val plan_id: Long,
    val plan_name: String,
    val remind_expire: Int,
    val remind_traffic: Int,
    val telegram_id: Any,
    val tourist: Int,
    @JsonAdapter(FlexibleLongAdapter::class) val transfer_enable: Long,
    val user_id: String,
    val uuid: String
)
