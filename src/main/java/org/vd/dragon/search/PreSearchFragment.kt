/*
 * Holds the app-centre list from ClassificationViewModel.saveApps and recomputes the matches
 * whenever the text changes or the list arrives. The matched apps and the names shown are kept in
 * the same order, so a tapped position leads straight back to its app.
 */
package org.vd.dragon.search

import android.view.View
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.ext.viewBinding
import org.vd.dragon.app.AppModelStorage
import org.vd.dragon.app.ClassificationViewModel
import org.vd.dragon.app.ClassificationModel
import org.vd.dragon.app.openApp
import org.vd.dragon.databinding.FragmentPreSearchBinding
import java.io.File

/** Search: the typed text lists the names of the app-centre apps that hold it; a tap opens that app. */
class PreSearchFragment : BaseFragment<FragmentPreSearchBinding>() {

    override val binding: FragmentPreSearchBinding by viewBinding()

    private val viewModel: ClassificationViewModel by activityViewModels()

    private val keywordsAdapter = KeywordsAdapter()

    /**
     * Empty until the first list arrives, so typing before then shows nothing.
     */
    private var apps: List<ClassificationModel> = emptyList()

    /**
     * This list runs parallel to keywordsAdapter.data: index n here is the app whose name is shown
     * at row n.
     */
    private var matches: List<ClassificationModel> = emptyList()

    override fun initialize() {}

    override fun initView() {
        binding.rv.layoutManager = LinearLayoutManager(requireContext())
        binding.rv.adapter = keywordsAdapter
        keywordsAdapter.onItemClickListener = object : KeywordsAdapter.OnItemClickListener {
            // The position indexes matches, which was set together with the shown names in
            // showKeywords.
            override fun onItemClick(position: Int, view: View) = openApp(matches[position])
        }
        binding.et.doAfterTextChanged { showKeywords() }
    }

    override fun initData() {
        // The storage is given a path to classification.json in the app's files directory.
        val storage = AppModelStorage { File(requireContext().filesDir, "classification.json").path }
        viewModel.saveApps(storage).observe(viewLifecycleOwner) {
            apps = it.toList()
            // Re-run here so any text typed before the list came is matched against it at once.
            showKeywords()
        }
    }

    private fun showKeywords() {
        matches = keywords(apps, binding.et.text.toString())
        keywordsAdapter.data = matches.map { it.name }
    }
}

/** The apps whose name holds [text] (case ignored); none for a blank text. */
internal fun keywords(apps: List<ClassificationModel>, text: String) =
    if (text.isBlank()) emptyList() else apps.filter { it.name.contains(text.trim(), ignoreCase = true) }
