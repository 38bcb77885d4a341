/*
 * Binds one MineMenu row. It inflates ItemMineMenuBinding, loads the entry's icon into ivMenuIcon
 * through Coil, and writes its name into tvMenuTitle.
 */
package org.vd.dragon.mine

import android.view.LayoutInflater
import android.view.ViewGroup
import coil.load
import com.aldavio.base.base.OnMultiBindHolder
import org.vd.dragon.databinding.ItemMineMenuBinding

class MineMenuHolder : OnMultiBindHolder<MineMenu, ItemMineMenuBinding> {
    override fun onBind(binding: ItemMineMenuBinding, data: MineMenu, position: Int) {
        binding.ivMenuIcon.apply {
            load(data.icon)
        }
        binding.tvMenuTitle.apply {
            text = data.name
        }
    }

    override fun onCreateViewBinding(inflater: LayoutInflater, parent: ViewGroup): ItemMineMenuBinding {
        // Passing false leaves attaching the view to the RecyclerView.
        return ItemMineMenuBinding.inflate(inflater, parent, false)
    }
}
