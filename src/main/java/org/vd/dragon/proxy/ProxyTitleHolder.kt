/*
 * Binds a section header row of the proxy list, showing the title name and an icon loaded through
 * Coil.
 */
package org.vd.dragon.proxy

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import coil.load
import com.aldavio.base.base.OnMultiBindHolder
import org.vd.dragon.data.ProxyTitle
import org.vd.dragon.databinding.ItemProxyTitleBinding

class ProxyTitleHolder : OnMultiBindHolder<ProxyTitle, ItemProxyTitleBinding> {


    override fun onCreateViewBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ItemProxyTitleBinding {
        return ItemProxyTitleBinding.inflate(inflater, parent, false)
    }


    override fun onBind(binding: ItemProxyTitleBinding, data: ProxyTitle, position: Int) {

        // An icon value of 0 hides the image view, while the name is still shown.
        binding.ivProxyIcon.isVisible = data.icon != 0
        binding.ivProxyIcon.load(data.icon)
        binding.proxyTitle.text = data.name
    }


}
