/*
 * Drives the node picker through the app's UI under Robolectric. It launches the app, waits for
 * the home carousel to hold four nodes, opens the list from the home background and checks its six
 * rows: two section headers and four nodes. It then taps a VIP row and dismisses the dialog that
 * appears, taps a free row, and waits until home shows that node's name. Loading and navigation
 * finish on the looper, so each step waits with idleUntil rather than asserting at once.
 */
package org.vd.dragon.proxy

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.vd.base.lib.language
import org.vd.dragon.R
import org.vd.dragon.databinding.FragmentProxyListBinding
import org.vd.dragon.databinding.FragmentTab1Binding
import org.vd.dragon.dialog.MessageDialog
import org.vd.dragon.find
import org.vd.dragon.home.navigation.Tab1Fragment
import org.vd.dragon.idleUntil
import org.vd.dragon.launchApp

@RunWith(RobolectricTestRunner::class)
class NodeListTest {
    /** The home carousel and the list show the nodes; a free user picks a free node, a VIP node asks to buy. */
    @Test
    fun listShowsFreeAndVipNodesPicksAFreeOneAndAsksToBuyAVipOne() {
        val activity = launchApp().get()
        idleUntil { activity.find<Tab1Fragment>() != null }
        val home = FragmentTab1Binding.bind(activity.find<Tab1Fragment>()!!.requireView())
        // Waiting for realCount to reach 4 means the node data has arrived, so the name read on
        // the next line is the loaded one.
        idleUntil { home.vpProxyIcon.adapter?.realCount == 4 }
        assertEquals("日本 01", home.tvProxyName.text.toString())

        home.ivProxyBg.performClick()
        idleUntil { activity.find<ProxyListFragment>() != null }
        val list = activity.find<ProxyListFragment>()!!
        val rows = FragmentProxyListBinding.bind(list.requireView()).rvList
        // Both counts must be 6, because findViewHolderForAdapterPosition gives null for rows that
        // are not yet laid out, and the !! below would then throw.
        idleUntil { rows.adapter?.itemCount == 6 && rows.childCount == 6 }
        val texts = (0 until 6).map { rows.findViewHolderForAdapterPosition(it)!!.itemView.text() }
        // The headers go through language(), so their expected text follows the active locale;
        // node names are compared as given.
        assertEquals(listOf(language("免费节点"), "日本 01", "美国 01", language("付费节点"), "新加坡 VIP", "香港 VIP"), texts)

        // Position 4 is "新加坡 VIP", a paid node: the test expects a MessageDialog in the list's
        // child fragment manager instead of a switch.
        rows.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        idleUntil { list.childFragmentManager.findFragmentByTag("MessageDialog") is MessageDialog }
        (list.childFragmentManager.findFragmentByTag("MessageDialog") as MessageDialog).dismiss()

        // Position 2 is "美国 01", a free node: picking it closes the list and returns to
        // Tab1Fragment.
        rows.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idleUntil { activity.find<ProxyListFragment>() == null && activity.find<Tab1Fragment>() != null }
        val back = FragmentTab1Binding.bind(activity.find<Tab1Fragment>()!!.requireView())
        idleUntil { back.tvProxyName.text.toString() == "美国 01" }
    }

    /**
     * Header rows carry proxy_title and node rows carry tv_proxy_name, so this tries the node id
     * first; a view with neither throws on the !!.
     */
    private fun android.view.View.text(): String =
        (findViewById<TextView>(R.id.tv_proxy_name) ?: findViewById<TextView>(R.id.proxy_title)!!).text.toString()
}
