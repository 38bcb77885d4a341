/*
 * Shows a list of installed apps, each with its icon, name, category, a badge and a switch that
 * say whether the app goes through the VPN. Flipping a switch only reports the package name and
 * new state to onRoute. The row itself stays unchanged until new rows come back through submit.
 * submit sets locked before submitList, so any row bound after that call gets a disabled switch.
 * App icons come from the package manager once per package and are then kept in a map.
 */
package org.vd.dragon.mine

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import com.aldavio.base.base.BaseAdapter
import org.vd.base.lib.language
import org.vd.dragon.R
import org.vd.dragon.databinding.ItemAppRouteBinding

class AppRouteAdapter(
    private val onRoute: (packageName: String, useVpn: Boolean) -> Unit
) : BaseAdapter<AppRouteRow, ItemAppRouteBinding>(DIFF) {
    /**
     * Lives as long as the adapter, and no entry is ever removed.
     */
    private val icons = HashMap<String, Drawable>()
    /**
     * Read at bind time to enable the switch and again inside the listener, so a row bound before
     * locking still rejects a change.
     */
    var locked: Boolean = false

    override fun viewBinding(inflater: LayoutInflater, parent: ViewGroup): ItemAppRouteBinding =
        ItemAppRouteBinding.inflate(inflater, parent, false)

    override fun onBindViewHolder(binding: ItemAppRouteBinding, position: Int) {
        val item = getItem(position)
        binding.ivIcon.setImageDrawable(icon(item.packageName))
        binding.tvName.text = item.label
        binding.tvCategory.text = item.category
        binding.tvBadge.text = language(if (item.vpn) "已加入VPN" else "已直连")
        binding.tvBadge.setTextColor(
            ContextCompat.getColor(context, if (item.vpn) R.color.app_route_vpn else R.color.app_route_direct)
        )
        binding.tvBadge.setBackgroundResource(
            if (item.vpn) R.drawable.bg_app_route_badge_vpn else R.drawable.bg_app_route_badge_direct
        )

        bindSwitch(binding, item)
    }

    private fun bindSwitch(binding: ItemAppRouteBinding, item: AppRouteRow) {
        // Detach the old listener first, so that setting isChecked on a recycled view does not
        // fire onRoute for the previous item.
        binding.swRoute.setOnCheckedChangeListener(null)
        binding.swRoute.isChecked = item.vpn
        binding.swRoute.isEnabled = !locked
        binding.swRoute.setOnCheckedChangeListener { _, checked ->
            // 状态未变化时忽略；锁定时恢复开关原状态。
            if (checked == item.vpn) return@setOnCheckedChangeListener
            if (locked) {
                // Rebinding puts the switch back to item.vpn with the listener detached, which
                // undoes the toggle without calling onRoute.
                bindSwitch(binding, item)
                return@setOnCheckedChangeListener
            }
            // item.vpn is not changed here, so the switch stays flipped until new rows arrive.
            onRoute(item.packageName, checked)
        }
    }

    fun submit(rows: List<AppRouteRow>, saving: Boolean) {
        locked = saving
        submitList(rows)
    }

    // 图标缓存：包名→Drawable，加载失败时不缓存。
    private fun icon(packageName: String): Drawable? {
        icons[packageName]?.let { return it }
        // Any exception, such as a package no longer installed, gives null, so the row shows no
        // icon and the next bind tries again.
        val drawable = try {
            context.packageManager.getApplicationIcon(packageName)
        } catch (e: Exception) {
            null
        }
        if (drawable != null) {
            icons[packageName] = drawable
        }
        return drawable
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<AppRouteRow>() {
            // Rows match by package name, so a change in vpn alone counts as a content change and
            // rebinds the same row.
            override fun areItemsTheSame(oldItem: AppRouteRow, newItem: AppRouteRow): Boolean =
                oldItem.packageName == newItem.packageName

            override fun areContentsTheSame(oldItem: AppRouteRow, newItem: AppRouteRow): Boolean = oldItem == newItem
        }
    }
}
