/*
 * Click kinds and the callback reporting them with position and optional item.
 */
package org.vd.dragon.app

import org.vd.dragon.data.ClassificationInfo

enum class AppItemClickType {
    BANNER,CLASSIFYMORE,HOTMORE,CLASSIFY,HOT
}
interface ItemClickListener{
    fun onItemClick(position:Int, type: AppItemClickType, info: ClassificationInfo?)
}
