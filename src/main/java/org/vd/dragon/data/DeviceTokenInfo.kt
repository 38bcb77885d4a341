/*
 * Holds a token that may be null, so readers must check it.
 */
package org.vd.dragon.data

data class DeviceTokenInfo(val token: String?)
