/*
 * Holds a url that may be null, so readers must check it.
 */
package org.vd.dragon.data

data class PayCheckout(val url: String?)
