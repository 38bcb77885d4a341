/*
 * Supplies proxy entries to a banner carousel: onCreateHolder inflates an icon item layout, and
 * onBindView loads each entry's icon into it with Coil, cropped to a circle.
 */
package org.vd.dragon.home

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import coil.load
import coil.transform.CircleCropTransformation
import com.aldavio.base.base.BaseViewHolder
import com.youth.banner.adapter.BannerAdapter
import org.vd.dragon.data.ProxyListData
import org.vd.dragon.databinding.ItemProxyIconBinding

class ProxyIconAdapter(list: List<ProxyListData>) :
    BannerAdapter<ProxyListData, BaseViewHolder<ItemProxyIconBinding>>(list) {
    override fun onBindView(
        holder: BaseViewHolder<ItemProxyIconBinding>?,
        data: ProxyListData?,
        position: Int,
        size: Int
    ) {
        // Logs the icon on every bind; a null entry logs the text "null".
        Log.d("ProxyIconAdapter",data?.icon.toString())
        // A null holder or binding skips the image load silently.
        holder?.apply {
            binding?.ivIcon?.run {
                this.load(data?.icon) {
                    transformations(CircleCropTransformation())
                }
            }
        }
    }

    override fun onCreateHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolder<ItemProxyIconBinding> {
        // Inflating with attachToParent false lets the banner attach the view itself, while parent
        // still supplies layout params.
        return BaseViewHolder(ItemProxyIconBinding.inflate(
            LayoutInflater.from(
                parent.context
            ), parent, false
        ))
    }
}
