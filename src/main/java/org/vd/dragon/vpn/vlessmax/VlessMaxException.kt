/*
 * Exception for VLESSMAX configuration failures, carrying a message and an optional cause.
 */
package org.vd.dragon.vpn.vlessmax

class VlessMaxException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
