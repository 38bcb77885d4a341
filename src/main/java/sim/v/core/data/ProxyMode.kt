/*
 * List item implementing Item: an icon value, a name and a mutable selected flag.
 */
package sim.v.core.data

import com.aldavio.base.base.Item

data class ProxyMode(val icon: Int, val name: String, var selected: Boolean) : Item
