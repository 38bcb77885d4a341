/*
 * Binds invite-record rows in a load-more list, showing each invited user and when the record was
 * created.
 */
package org.vd.dragon.invite

import android.view.LayoutInflater
import android.view.ViewGroup
import com.aldavio.base.base.BaseItemLoadMoreAdapter
import com.aldavio.base.ext.formatSecondDate
import org.vd.dragon.data.InviteRecord
import org.vd.dragon.databinding.ItemInviteRecordBinding

class InviteRecordAdapter :
    BaseItemLoadMoreAdapter<InviteRecord, ItemInviteRecordBinding>() {

    override fun onCreateViewBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ItemInviteRecordBinding {
        return ItemInviteRecordBinding.inflate(inflater, parent, false)
    }

    override fun onBind(
        binding: ItemInviteRecordBinding,
        item: InviteRecord,
        position: Int
    ) {
        with(binding) {
            // The display name falls back from name to email to id, skipping null or empty values.
            // For example, name "" and email null show the id.
            tvRecordName.text = if (item.name.isNullOrEmpty()) {
                if (item.email.isNullOrEmpty()) {
                    item.id.toString()
                } else {
                    item.email
                }
            } else {
                item.name
            }
            tvRecordTime.text = item.created_at.formatSecondDate()
        }
    }

    /**
     * Gives the base adapter the row item class.
     */
    override fun itemDataClass() = InviteRecord::class.java
}
