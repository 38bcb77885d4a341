package org.vd.dragon.data

/**
 * auth_data is sent as the Authorization header; token goes with user info and the node list.
 */
data class LoginInfo(
    val auth_data: String,
    val token: String
)
