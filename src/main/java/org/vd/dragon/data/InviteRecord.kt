package org.vd.dragon.data

import com.aldavio.base.base.Item

/**
 * created_at is in seconds.
 */
data class InviteRecord(
    val id: Long,
    val name: String?,
    val email: String?,
    @com.google.gson.annotations.JsonAdapter(FlexibleLongAdapter::class) val created_at: Long
) : Item
