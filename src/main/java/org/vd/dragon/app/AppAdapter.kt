/*
 * Shows the app centre as a list of typed rows: an AppBanners row becomes an image carousel and
 * each AppSection row a titled four-column grid with a "more" label. Each row class is paired with
 * its holder when the adapter is built. Every tap goes to the one ItemClickListener with a
 * position, an AppItemClickType and the entry, whether it lands on a banner, a "more" label or a
 * grid entry; for "more" the entry is null.
 */
package org.vd.dragon.app

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import coil.load
import com.aldavio.base.base.BaseItemAdapter
import com.aldavio.base.base.BaseMultiAdapter
import com.aldavio.base.base.MultiItem
import com.aldavio.base.base.OnMultiBindHolder
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import org.vd.base.lib.language
import org.vd.dragon.data.ClassificationInfo
import org.vd.dragon.databinding.ItemAppAppBinding
import org.vd.dragon.databinding.ItemAppBannerBinding
import org.vd.dragon.databinding.ItemAppClassifyBinding

/**
 * Row holding the banner entries, shown together as one carousel.
 */
data class AppBanners(val list: List<ClassificationInfo>) : MultiItem

/** A titled grid of entries: [more] is the "more" tap, [type] an entry's tap. */
data class AppSection(
    val title: String,
    val more: AppItemClickType,
    val type: AppItemClickType,
    val list: List<ClassificationInfo>,
) : MultiItem

/** The app centre's rows: the banner, then the category and hot-app grids. */
class AppAdapter(private val listener: ItemClickListener) : BaseMultiAdapter() {
    /**
     * Pairs each row class with the holder that builds and binds its view.
     */
    init {
        register(AppBanners::class.java, BannerHolder())
        register(AppSection::class.java, SectionHolder())
    }

    private inner class BannerHolder : OnMultiBindHolder<AppBanners, ItemAppBannerBinding> {
        override fun onCreateViewBinding(inflater: LayoutInflater, parent: ViewGroup) =
            ItemAppBannerBinding.inflate(inflater, parent, false)

        override fun onBind(binding: ItemAppBannerBinding, data: AppBanners, position: Int) {
            // A fresh banner adapter over this row's list is set on every bind, so new banner data
            // replaces the old pages.
            binding.appBanner.setAdapter(object : BannerImageAdapter<ClassificationInfo>(data.list) {
                override fun onBindView(holder: BannerImageHolder, item: ClassificationInfo, position: Int, size: Int) {
                    holder.imageView.load(item.ico_image)
                }
            })
            // The item arrives untyped; as? turns anything that is not a ClassificationInfo into
            // null rather than failing, and at is the index the banner reports.
            binding.appBanner.setOnBannerListener { item: Any?, at: Int ->
                listener.onItemClick(at, AppItemClickType.BANNER, item as? ClassificationInfo)
            }
        }
    }

    private inner class SectionHolder : OnMultiBindHolder<AppSection, ItemAppClassifyBinding> {
        override fun onCreateViewBinding(inflater: LayoutInflater, parent: ViewGroup) =
            ItemAppClassifyBinding.inflate(inflater, parent, false).apply {
                // The four-column grid is set once per created view, not per bind, so recycled
                // rows keep it.
                appClassifyGridView.layoutManager = GridLayoutManager(root.context, 4)
            }

        override fun onBind(binding: ItemAppClassifyBinding, data: AppSection, position: Int) {
            binding.appClassifyTitle.text = data.title
            binding.tvAppMore.text = language("查看更多")
            // The "more" tap reports this section's row position and no entry, so the listener
            // tells the sections apart by data.more.
            binding.tvAppMore.setOnClickListener { listener.onItemClick(position, data.more, null) }
            // Each bind builds a new EntryAdapter, so a grid tap reports at, the entry's index
            // inside this section, together with this section's click type.
            binding.appClassifyGridView.adapter = EntryAdapter().apply {
                setOnItemClick { item, at -> listener.onItemClick(at, data.type, item) }
                submitList(data.list)
            }
        }
    }

    private class EntryAdapter : BaseItemAdapter<ClassificationInfo, ItemAppAppBinding>() {
        override fun viewBinding(inflater: LayoutInflater, parent: ViewGroup) =
            ItemAppAppBinding.inflate(inflater, parent, false)

        override fun onBindViewHolder(binding: ItemAppAppBinding, position: Int) {
            val item = getItem(position)
            binding.ivClassifyIcon.load(item.ico_image)
            binding.tvName.text = item.name
        }
    }
}
