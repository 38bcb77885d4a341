/*
 * Holds one payment option as a list item whose identity, for equals and hashCode, is typeKey
 * alone.
 */
package org.vd.dragon.data

import com.aldavio.base.base.Item

data class PayTypeItem(val typeKey:String,val typeName:String,val typeImg:String,var isSelect:Boolean = false ): Item {
    override fun equals(other: Any?): Boolean {
        return if (this===other) true
        else other is PayTypeItem && typeKey==other.typeKey
    }
    override fun hashCode(): Int {
        return typeKey.hashCode()
    }
    /**
     * Unlike equals, this also compares isSelect, so toggling selection on the same key counts as
     * changed content.
     */
    override fun contentEquals(item: Any?): Boolean {
        return item is PayTypeItem && typeKey==item.typeKey && isSelect==item.isSelect
    }
}
