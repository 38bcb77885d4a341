package org.vd.dragon.mine

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import com.aldavio.base.base.BaseMultiAdapter
import com.aldavio.base.base.BaseMultiAdapterViewHolder
import org.vd.dragon.R
import org.vd.dragon.config.UserConfig

/**
 * Multi-type adapter for the profile menu; only MineMenu rows are registered, each bound by
 * MineMenuHolder.
 */
class MineMenuAdapter<T>(private val context: Context) : BaseMultiAdapter() {

    init {
        register(MineMenu::class.java, MineMenuHolder())
    }

    override fun onBindViewHolder(holder: BaseMultiAdapterViewHolder<ViewBinding?>, position: Int) {
        // The base bind runs first, so the background set below for the first row is applied after
        // the holder has bound it.
        super.onBindViewHolder(holder, position)
        // Only the first row's background depends on whether the user is on the free tier; a reused
        // holder on any other row drops it.
        if (position == 0) {
            val menuView = holder.itemView
            if (UserConfig.isFreeUser()) {
                menuView.background = ContextCompat.getDrawable(context, R.drawable.mine_cell_n)
            } else {
                menuView.background = ContextCompat.getDrawable(context, R.drawable.mine_cell_s)
            }
        } else {
            holder.itemView.background = null
        }
    }

    fun updateData(dataList: List<T>) {
        notifyDataSetChanged()
    }
}
