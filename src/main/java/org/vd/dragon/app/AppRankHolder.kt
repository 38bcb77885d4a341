/*
 * Binds one ranked ClassificationInfo row. It shows a rank from the adapter position, loads the
 * icon with Coil, and sets the name and introduction text. Payload binding defers to the default
 * behaviour. The row is inflated without attaching it to the parent.
 */
package org.vd.dragon.app

import android.view.LayoutInflater
import android.view.ViewGroup
import coil.load
import com.aldavio.base.base.OnMultiBindHolder
import org.vd.dragon.data.ClassificationInfo
import org.vd.dragon.databinding.ItemAppRankBinding

class AppRankHolder : OnMultiBindHolder<ClassificationInfo, ItemAppRankBinding> {
    override fun onBindPayload(
        binding: ItemAppRankBinding,
        item: ClassificationInfo,
        position: Int,
        payloads: MutableList<Any>
    ): Boolean {
        return super.onBindPayload(binding, item, position, payloads)
    }

    override fun onBind(binding: ItemAppRankBinding, data: ClassificationInfo, position: Int) {
        // The rank is 1-based, so position 0 shows "1".
        binding.tvRankNumber.text = (position+1).toString()

        binding.ivRankRightIcon.load(data.ico_image)

        binding.tvRankRightTitle.text = data.name

        binding.tvRankRightContent.text = data.introduce

    }

    override fun onCreateViewBinding(inflater: LayoutInflater, parent: ViewGroup): ItemAppRankBinding {
        return ItemAppRankBinding.inflate(inflater, parent, false)
    }
}
