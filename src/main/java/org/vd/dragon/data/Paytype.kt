/*
 * Carries a payment option's image, key and display name.
 */
package org.vd.dragon.data

data class Paytype(
    val type_img: String,
    val type_key: String,
    val type_name: String
)
