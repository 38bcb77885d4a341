/*
 * Binds a ProxyListData node row for the multi-type proxy list, filling in the name, selection
 * state and icon, with Coil loading the icon.
 */
package org.vd.dragon.proxy

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import coil.load
import com.aldavio.base.base.OnMultiBindHolder
import org.vd.dragon.data.ProxyListData
import org.vd.dragon.databinding.ItemProxyNodeBinding

class ProxyNodeHolder : OnMultiBindHolder<ProxyListData, ItemProxyNodeBinding> {


    override fun onCreateViewBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ItemProxyNodeBinding {
        return ItemProxyNodeBinding.inflate(inflater, parent, false)
    }


    override fun onBind(binding: ItemProxyNodeBinding, data: ProxyListData, position: Int) {
        binding.tvProxyName.text = data.name
        // The delay label stays hidden here, even though its text is still filled in.
        binding.tvProxyDelay.isVisible = false
        binding.tvProxyDelay.text = data.delayText
        // The selection flag sets the check indicator's drawable state.
        binding.ivSelected.isSelected = data.isSelect
        binding.ivProxyIcon.load(data.icon)
    }


}
