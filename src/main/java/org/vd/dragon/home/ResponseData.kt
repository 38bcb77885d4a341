/*
 * Carries one integer, open, with data-class equality, hashing and copy.
 */
package org.vd.dragon.home

data class ResponseData(val open: Int)
