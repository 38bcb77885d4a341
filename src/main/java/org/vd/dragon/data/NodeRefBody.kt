/*
 * Wraps a single ref string in an object of its own.
 */
package org.vd.dragon.data

data class NodeRefBody(val ref: String)
