/*
 * Shows a two-pane app picker: categories on the left, the chosen category's apps on the right.
 * When the categories arrive, one is picked from the "idx" argument. Picking a category marks it
 * in CategoryAdapter and starts a fresh fetch of its apps, whose result lands only if that
 * category is still the marked one. Taps on the right pane open the entry through openApp.
 */
package org.vd.dragon.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.base.BaseItemAdapter
import com.aldavio.base.ext.viewBinding
import org.vd.base.lib.language
import org.vd.base.view.IncludeTitleBar
import org.vd.dragon.R
import org.vd.dragon.data.ClassificationInfo
import org.vd.dragon.databinding.FragmentClassificationBinding
import org.vd.dragon.databinding.ItemClassificationRightBinding
import org.vd.dragon.databinding.ItemClassificationTitleBinding
import org.vd.dragon.router.NavRouter

/**
 * The app categories on the left ("idx" picks the first one shown) and the picked category's apps
 * on the right; a tap on an app opens its link in the in-app browser.
 */
class ClassificationFragment : BaseFragment<FragmentClassificationBinding>() {

    override val binding: FragmentClassificationBinding by viewBinding()

    private val viewModel: ClassificationViewModel by activityViewModels()

    private val categoryAdapter = CategoryAdapter()

    private val appAdapter = AppsAdapter()

    override fun initialize() {}

    override fun initView() {
        IncludeTitleBar.init(binding.includeTitleBar)
            .setMainColor(Color.WHITE)
            .setTitle(language("应用分类"))
            .setOnBack { findNavController().popBackStack() }
        binding.classificationList.layoutManager = LinearLayoutManager(requireContext())
        binding.classificationList.adapter = categoryAdapter
        binding.classificationListList.layoutManager = LinearLayoutManager(requireContext())
        binding.classificationListList.adapter = appAdapter
        // Only the tapped position matters; select reads the category from the adapter's own list.
        categoryAdapter.setOnItemClick { _, position -> select(position) }
        appAdapter.setOnItemClick { item, _ -> openApp(item) }
    }

    override fun initData() {
        viewModel.categories().observe(viewLifecycleOwner) {
            categoryAdapter.submitList(it)
            // getInt gives 0 when "idx" is absent, and coerceIn clamps into range: with 5
            // categories, idx 7 picks 4 and -2 picks 0.
            if (it.isNotEmpty()) select((arguments?.getInt("idx") ?: 0).coerceIn(it.indices))
        }
    }

    private fun select(position: Int) {
        categoryAdapter.selected = position
        // Every row is rebound, so the old highlight clears and the new one shows.
        categoryAdapter.notifyDataSetChanged()
        // Each pick starts its own one-shot fetch, observed until the view is destroyed, while
        // earlier picks' fetches may still be running.
        viewModel.apps(categoryAdapter.currentList[position].id).observe(viewLifecycleOwner) {
            // Drops late results: tap category 1 then 2, and if 1's apps arrive afterwards,
            // selected is 2 so they are ignored.
            if (categoryAdapter.selected == position) appAdapter.submitList(it)
        }
    }

    private class CategoryAdapter : BaseItemAdapter<ClassificationInfo, ItemClassificationTitleBinding>() {
        /**
         * -1 matches no row, so nothing is highlighted until select runs.
         */
        var selected = -1

        override fun viewBinding(inflater: LayoutInflater, parent: ViewGroup) =
            ItemClassificationTitleBinding.inflate(inflater, parent, false)

        override fun onBindViewHolder(binding: ItemClassificationTitleBinding, position: Int) {
            val picked = position == selected
            binding.tvCassificationName.text = getItem(position).name
            binding.tvCassificationName.setTextColor(color(if (picked) R.color.classify_text_select else R.color.black))
            // INVISIBLE keeps the marker's space, so a row has the same layout whether it is
            // picked or not.
            binding.tvCassificationLine.visibility = if (picked) View.VISIBLE else View.INVISIBLE
            // White for the picked row; transparent otherwise, so whatever lies behind the row
            // shows.
            binding.root.setBackgroundColor(if (picked) Color.WHITE else Color.TRANSPARENT)
        }
    }

    private class AppsAdapter : BaseItemAdapter<ClassificationInfo, ItemClassificationRightBinding>() {
        override fun viewBinding(inflater: LayoutInflater, parent: ViewGroup) =
            ItemClassificationRightBinding.inflate(inflater, parent, false)

        override fun onBindViewHolder(binding: ItemClassificationRightBinding, position: Int) {
            val item = getItem(position)
            binding.ivClassifyRightIcon.load(item.ico_image)
            binding.tvClassifyRightTitle.text = item.name
            binding.tvClassifyRightContent.text = item.introduce
        }
    }
}

/** Opens an app-centre entry's link in the in-app browser; an entry without a link opens nothing. */
fun Fragment.openApp(info: ClassificationInfo) {
    // takeIf turns an empty link into null, so both cases skip the navigation.
    info.link?.takeIf { it.isNotEmpty() }?.let { NavRouter.Search.agentWeb(this, it) }
}
