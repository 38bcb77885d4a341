/*
 * Tests the VIP purchase screen and its order records. openPay launches the app, answers the
 * guest's login prompt, logs in and reopens the first mine menu row, then waits until six prices
 * and two pay types are loaded. buyVip and payRecords go from picking a price to the payment page,
 * the result dialog and the order list. orderStatusesAndPricePerDay binds the adapters directly
 * without the app. emptyPlanList points Simnet at a MockWebServer that returns an empty plan list.
 * The private helpers find the showing MessageDialog, the records list, and rows by adapter
 * position.
 */
package org.vd.dragon.pay

import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldavio.net.Simnet
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.vd.base.MainActivity
import org.vd.base.lib.language
import org.vd.dragon.R
import org.vd.dragon.allFragments
import org.vd.dragon.config.UserConfig
import org.vd.dragon.data.OrderInfo
import org.vd.dragon.data.PayItem
import org.vd.dragon.data.Price
import org.vd.dragon.databinding.DialogMessageBinding
import org.vd.dragon.databinding.FragmentListBinding
import org.vd.dragon.databinding.FragmentLoginBinding
import org.vd.dragon.databinding.FragmentPayBinding
import org.vd.dragon.databinding.ItemPayBinding
import org.vd.dragon.databinding.ItemPayRecordBinding
import org.vd.dragon.dialog.MessageDialog
import org.vd.dragon.find
import org.vd.dragon.idleUntil
import org.vd.dragon.openMineMenu
import org.vd.dragon.launchApp
import org.vd.dragon.login.LoginFragment

@RunWith(RobolectricTestRunner::class)
class PayTest {
    /** Plans, their prices and pay types; the order is saved and its payment page opens. */
    @Test
    fun buyVip() {
        val (activity, pay) = openPay()
        // Two plan titles; the question mark on the second plan opens a dialog holding its
        // description.
        assertEquals(listOf("青铜会员", "铂金会员"), texts(pay.rvPayTitle, R.id.tv_title_name))
        item(pay.rvPayTitle, 1).findViewById<android.view.View>(R.id.iv_question)!!.performClick()
        idleUntil { dialog(activity) != null }
        assertTrue(dialog(activity)!!.tvDialogContent.text.startsWith("专线节点"))
        dialog(activity)!!.tvDone.performClick()
        // Prices of both plans, side by side: the first is chosen until another is tapped.
        assertEquals(listOf("1个月", "1个月", "3个月", "6个月", "1年", "1年").map(::language), texts(pay.rvPayList, R.id.tv_pay_title))
        // Discount badges; a price without a discount hides its "-".
        assertEquals(listOf("-13%", "-15%", "-25%", "-26%"), texts(pay.rvPayList, R.id.tv_recommend).filter { it != "-" })
        // Pay type names are compared as raw texts, without language().
        assertEquals(listOf("银行卡", "USDT"), texts(pay.rvPayType, R.id.tv_pay_type_name))
        // Price position 3 and pay type position 1 are picked; the selection is polled because it
        // may update after the click.
        item(pay.rvPayList, 3).performClick()
        item(pay.rvPayType, 1).performClick()
        // Only the price row's selection is checked here; the chosen pay type shows up later as
        // USDT in the order record.
        idleUntil { item(pay.rvPayList, 3).picked() }

        // Paying queues the payment page as a view intent and shows the result dialog; the page
        // URL carries the trade number.
        pay.tvPay.performClick()
        idleUntil { dialog(activity) != null }
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.dataString!!.startsWith("https://api.vendor.example/page/pay?trade_no="))
        assertEquals(language("支付结果"), dialog(activity)!!.tvDialogContent.text.toString())
        // The flag asks the app to reload user info, since the purchase may change it.
        assertTrue(UserConfig.needRefreshUserInfo.get())

        // The title bar menu opens the records list, where the single order just placed is
        // expected.
        pay.includeTitleBar.tvMenu.performClick()
        idleUntil { records(activity)?.adapter?.itemCount == 1 }
        val order = ItemPayRecordBinding.bind(item(records(activity)!!, 0))
        // The record shows the price and pay type chosen above.
        assertEquals("45.99 USD", order.tvPayPriceValue.text.toString())
        assertEquals("USDT", order.tvPayTypeValue.text.toString())
    }

    /** An unpaid order is listed, can be paid on again, and cancelled. */
    @Test
    fun payRecords() {
        val (activity, pay) = openPay()
        pay.tvPay.performClick()
        idleUntil { dialog(activity) != null }
        // Cancelling the dialog leaves the order unpaid; its payment URL is kept to compare with
        // the next one.
        dialog(activity)!!.tvCancel.performClick()
        val first = shadowOf(activity).nextStartedActivity.data
        pay.includeTitleBar.tvMenu.performClick()
        idleUntil { records(activity)?.adapter?.itemCount == 1 }
        var order = ItemPayRecordBinding.bind(item(records(activity)!!, 0))
        assertEquals(language("继续支付"), order.tvPayStatusValue.text.toString())

        // Paying an unpaid order again reopens the same page URL as the first attempt.
        order.tvPayStatusValue.performClick()
        idleUntil { dialog(activity) != null }
        assertEquals(first, shadowOf(activity).nextStartedActivity.data)
        // A payment that failed leads to the online service.
        assertEquals(language("支付失败"), dialog(activity)!!.tvDone.text.toString())
        dialog(activity)!!.tvDone.performClick()
        assertEquals(language("在线客服"), ShadowToast.getTextOfLatestToast())

        // order still binds the row from before, so its cancel button is tapped; the row is read
        // again afterwards because the adapter rebinds it.
        order.tvPayStatusCancel.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == language("订单已取消") }
        idleUntil { ItemPayRecordBinding.bind(item(records(activity)!!, 0)).tvPayStatusValue.text == language("支付被取消") }
        order = ItemPayRecordBinding.bind(item(records(activity)!!, 0))
        // A cancelled order no longer offers cancel.
        assertEquals(android.view.View.GONE, order.tvPayStatusCancel.visibility)
    }

    /** The record row of each order status, and the price per day of a plan's price. */
    @Test
    fun orderStatusesAndPricePerDay() {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val records = PayRecordAdapter()
        // Five orders that differ only in the last argument, status 0 to 4, each bound to a fresh
        // holder.
        records.submitList((0..4).map { OrderInfo("T$it", 1, 499, "USDT", 0, it) })
        val status = (0..4).map { position ->
            ItemPayRecordBinding.bind(records.createViewHolder(parent, 0).also { records.bindViewHolder(it, position) }.itemView)
                .let { it.tvPayStatusValue.text.toString() to (it.tvPayStatusCancel.visibility == android.view.View.VISIBLE) }
        }
        val paid = language("支付成功") to false
        // Status 0 is unpaid and shows cancel, 2 is cancelled, and 1, 3 and 4 all show paid
        // without cancel.
        assertEquals(listOf(language("继续支付") to true, paid, language("支付被取消") to false, paid, paid), status)

        val prices = PayAdapter()
        prices.submitList(listOf(PayItem(1, "青铜会员", "3个月", Price("quarter_price", 1299, 3, "13%", 3), true)))
        // 1299 is 12.99 USD; 12.99 / (3 × 30) = 0.14433, which shows as 0.1443.
        val row = ItemPayBinding.bind(prices.createViewHolder(parent, 0).also { prices.bindViewHolder(it, 0) }.itemView)
        // 12.99 USD over 3 months of 30 days
        assertEquals(org.vd.base.lib.languageFormat("折合USD%s/天", "0.1443"), row.tvPayAmountForDay.text.toString())
    }

    /** A server with no plans gives an empty price list and no pay types, not a crash. */
    @Test
    fun emptyPlanList() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"code":200,"msg":"success","data":[]}"""))
            // Simnet is pointed at the mock server so that PayViewModel's request reaches it.
            Simnet.initialize(server.url("/").toString()) {}
            val model = PayViewModel()
            var items: List<PayItem>? = null
            model.fetchPlan().observeForever { items = it }
            idleUntil { items != null }
            // An empty data array yields empty lists for both plans and pay types, not null.
            assertEquals(emptyList<PayItem>() to emptyList<Any>(), items to model.payTypeLiveData.value)
        }
    }

    /**
     * Returns once the full price list (six rows) and both pay types are loaded and the last price
     * row is bound.
     */
    private fun openPay(): Pair<MainActivity, FragmentPayBinding> {
        val activity = launchApp().get()
        idleUntil { UserConfig.userInfo != null }
        // A guest is asked to log in first.
        openMineMenu(activity, 0)
        idleUntil { dialog(activity) != null }
        dialog(activity)!!.tvDone.performClick()
        idleUntil { activity.find<LoginFragment>() != null }
        FragmentLoginBinding.bind(activity.find<LoginFragment>()!!.requireView()).run {
            etAccount.setText("dragonuser")
            etPwd.setText("dragon123")
            tvCheckAgree.performClick()
            btnLogin.performClick()
        }
        // Both conditions are awaited, since reopening the menu while still a guest would bring
        // the prompt back.
        idleUntil { activity.find<LoginFragment>() == null && !UserConfig.isGuest() }
        openMineMenu(activity, 0)
        // Six rows hold both plans' prices side by side.
        idleUntil { activity.find<FragmentPay>()?.view?.findViewById<RecyclerView>(R.id.rv_pay_list)?.adapter?.itemCount == 6 }
        val pay = FragmentPayBinding.bind(activity.find<FragmentPay>()!!.requireView())
        // Row 5 must be bound, because texts() reads every row through item(), whose !! throws on
        // an unbound position.
        idleUntil { pay.rvPayType.adapter!!.itemCount == 2 && pay.rvPayList.findViewHolderForAdapterPosition(5) != null }
        return activity to pay
    }

    /**
     * Only a MessageDialog with a view that is currently showing counts; null when none is.
     */
    private fun dialog(activity: MainActivity) = allFragments(activity.supportFragmentManager)
        .filterIsInstance<MessageDialog>().firstOrNull { it.view != null && it.dialog?.isShowing == true }
        ?.let { DialogMessageBinding.bind(it.requireView()) }

    private fun records(activity: MainActivity) = activity.find<PayRecordFragment>()?.view?.let { FragmentListBinding.bind(it).rvList }

    /**
     * Throws if the row at that position is not bound.
     */
    private fun item(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun android.view.View.picked() = findViewById<android.view.View>(R.id.iv_item_pay_bg)!!.isSelected

    /**
     * Reads one text view from every row, so every row must be bound.
     */
    private fun texts(list: RecyclerView, id: Int) =
        (0 until list.adapter!!.itemCount).map { item(list, it).findViewById<TextView>(id)!!.text.toString() }
}
