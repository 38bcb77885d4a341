/*
 * Builds a three-tab bar where each tab is an icon plus a selection indicator that share an
 * integer tag. Icon clicks, selectTab and state restore all go through selectOne, which records
 * the index, shows only the matching indicators and may notify the listener. The selected index is
 * the only state kept, and it is saved in a Bundle beside the superclass state.
 */
package org.vd.dragon.home.navigation

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import org.vd.dragon.R
import org.vd.dragon.databinding.LayoutNavigationBinding

class NavigationLayout : ConstraintLayout {

    companion object {
        const val AD = 0
        const val HOME = 1
        const val MINE = 2
    }

    private var mOnSelectedListener: OnSelectedListener? = null

    /**
     * -1 means nothing is selected yet, so the first selectOne for any tab is never skipped as a
     * repeat.
     */
    private var mSelectedIndex = -1

    constructor(context: Context?) : super(context!!) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context!!, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context!!,
        attrs,
        defStyle
    ) {
        init()
    }

    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("superState", super.onSaveInstanceState())
        bundle.putInt("index", mSelectedIndex)
        return bundle
    }

    /**
     * Reselects with the callback on, so after recreation the listener hears onSelected for the
     * saved tab. In a freshly built view mSelectedIndex is still -1, so the repeat check does not
     * block this.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        val savedState = state as Bundle
        val superState = savedState.getParcelable<Parcelable>("superState")
        selectOne(savedState.getInt("index"), true)
        super.onRestoreInstanceState(superState)
    }

    private fun init() {
        val binding = LayoutNavigationBinding.inflate(LayoutInflater.from(context), this)
        setBackgroundResource(R.drawable.home_navigation_bg)
        // Each icon and its selection indicator share the tab index as tag
        binding.navIv0.tag = AD
        binding.navIv1.tag = HOME
        binding.navIv2.tag = MINE
        binding.vSelected0.tag = AD
        binding.vSelected1.tag = HOME
        binding.vSelected2.tag = MINE
        val count = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)
            val index = child.tag
            if (child is ImageView && index is Int) {
                child.setOnClickListener { selectOne(index, true) }
            }
        }
    }

    private fun selectOne(idx: Int, isNeedCallback: Boolean) {
        // Picking the tab that is already current does nothing, and the listener is not called.
        if (mSelectedIndex == idx) {
            return
        }
        val count = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)
            // Every child needs an Int tag, as init assigns, because this cast has no fallback.
            val index = child.tag as Int
            if (child is ImageView) {
                // mSelectedIndex changes only when some icon carries the requested index. For an
                // index no icon has, such as 5, every indicator is hidden and the old index stays
                // recorded.
                if (idx == index) {
                    mSelectedIndex = index
                    if (isNeedCallback) {
                        mOnSelectedListener?.onSelected(index)
                    }
                }
            } else {
                child.visibility = if (idx == index) VISIBLE else GONE
            }
        }
    }

    fun selectTab(idx: Int) {
        selectOne(idx, true)
    }

    fun selectTab(idx: Int, isNeedCallback: Boolean) {
        selectOne(idx, isNeedCallback)
    }

    fun setOnSelectedListener(mOnSelectedListener: OnSelectedListener?) {
        this.mOnSelectedListener = mOnSelectedListener
    }

    interface OnSelectedListener {
        fun onSelected(index: Int)
    }
}
