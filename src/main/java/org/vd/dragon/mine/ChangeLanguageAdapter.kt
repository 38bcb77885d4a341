/*
 * Binds each language entry to a list row, showing its name and marking the chosen one through the
 * row's selected state and a check icon.
 */
package org.vd.dragon.mine

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.aldavio.base.base.BaseItemAdapter
import org.vd.dragon.data.LanguageBean
import org.vd.dragon.databinding.ItemChangeLanguageViewBinding

class ChangeLanguageAdapter : BaseItemAdapter<LanguageBean, ItemChangeLanguageViewBinding>() {
    override fun onBindViewHolder(binding: ItemChangeLanguageViewBinding, position: Int) {
        val item = getItem(position)
        binding.tvModeName.text = item.name
        // A single isSelect flag drives both cues, so a selected row shows both and any other row
        // shows neither.
        binding.root.isSelected = item.isSelect
        binding.ivCheckMode.isVisible = item.isSelect
    }

    override fun viewBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ItemChangeLanguageViewBinding {
        return ItemChangeLanguageViewBinding.inflate(inflater, parent, false)
    }
}
