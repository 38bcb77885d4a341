/*
 * Builds the fixed list of entries for the mine menu and publishes it through the mainMenu
 * LiveData. Observers receive nothing until init is called.
 */
package org.vd.dragon.mine

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.aldavio.base.base.MultiItem
import org.vd.base.lib.language
import org.vd.dragon.R

class MineViewModel : ViewModel() {
    val mainMenu = MutableLiveData<List<MultiItem>>()

    fun init() {
        // Each call builds a new list, so observers get a fresh list instead of a changed one.
        var dataList = arrayListOf<MultiItem>()
        // The order here is the display order. The first entry is the row that MineMenuAdapter
        // gives its tier-dependent background.
        dataList.add(MineMenu(MineMenu.TYPE_PAY, language("VIP会员"), R.drawable.mine_pay))
        dataList.add(MineMenu(MineMenu.TYPE_LANGUAGE_CHANGE, language("语言切换"), R.drawable.mine_language))
        dataList.add(MineMenu(MineMenu.TYPE_INVITE, language("邀请好友"), R.drawable.mine_invite))
        dataList.add(MineMenu(MineMenu.TYPE_MODE_CHANGE, language("模式切换"), R.drawable.mine_mode_change))
        dataList.add(MineMenu(MineMenu.TYPE_APP_ROUTE, language("APP分流"), R.drawable.mine_app_route))
        dataList.add(MineMenu(MineMenu.TYPE_SERVICE_ONLINE, language("在线客服"), R.drawable.mine_service))
        dataList.add(MineMenu(MineMenu.TYPE_TG, language("Telegram群组"), R.drawable.mine_about))
        dataList.add(MineMenu(MineMenu.TYPE_ABOUT, language("关于我们"), R.drawable.mine_about))

        // postValue hands the list to the main thread, so init may run off it. Observers see the
        // list only on a later main-loop pass.
        mainMenu.postValue(dataList)
    }
}
