/*
 * Checks the language screen. ApiServer is set to serve a newer language package, and opening the
 * screen installs it. Picking the third row then sets the app language and returns home, where the
 * mine menu shows one text from that package and others from the built-in table.
 */
package org.vd.dragon.mine

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.vd.dragon.R
import org.vd.dragon.config.AppConfig
import org.vd.dragon.data.LanguageBean
import org.vd.dragon.databinding.FragmentListBinding
import org.vd.dragon.find
import org.vd.dragon.idleUntil
import org.vd.dragon.language.LanguagePackageStore
import org.vd.dragon.launchApp
import org.vd.dragon.stub.ApiServer

@RunWith(RobolectricTestRunner::class)
class ChangeLanguageTest {
    /** The language screen installs the newer remote package; picking Persian shows the tab in it, package texts too. */
    @Test
    fun pickedLanguageAndRemotePackageShowOnTheScreens() {
        val activity = launchApp().get()
        // Set before the screen opens so the check it makes finds this version; the wait below
        // reads the installed version from LanguagePackageStore.
        ApiServer.setLanguagePackage("9.1.0")
        openMine(activity).tap("语言切换")
        idleUntil { LanguagePackageStore(RuntimeEnvironment.getApplication()).activeVersion() == "9.1.0" && activity.find<ChangeLanguageFragment>() != null }

        val list = FragmentListBinding.bind(activity.find<ChangeLanguageFragment>()!!.requireView()).rvList
        val adapter = list.adapter as ChangeLanguageAdapter
        assertEquals(listOf("zh-CN", "en-US", "fa-IR"), adapter.currentList.map(LanguageBean::lang))
        // The app starts in en-US, so that row is the one marked selected.
        assertEquals("en-US", adapter.currentList.single { it.isSelect }.lang)
        // Position 2 is fa-IR in the order asserted above.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idleUntil { destination(activity) == R.id.home }
        assertEquals("fa-IR", AppConfig.currentLang())

        // The tab is opened again because the pick navigated home; the names are read from the
        // adapter after the switch.
        val names = (openMine(activity).rvMenus.adapter as MineMenuAdapter<*>).currentList.map { (it as MineMenu).name }
        // "عضویت VIP" comes from the stand-in's package, "مسیریابی برنامه" from the built-in table.
        assertEquals("عضویت VIP", names[0])
        assert("مسیریابی برنامه" in names)
    }
}
