package org.vd.dragon

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.vd.base.MainActivity
import org.vd.dragon.databinding.FragmentHomeBinding
import org.vd.dragon.databinding.FragmentMineBinding
import org.vd.dragon.home.HomeFragment
import org.vd.dragon.mine.FragmentMine
import org.vd.dragon.stub.ApiServer
import java.time.Duration

/** Starts the app as a user does: the manifest's launcher activity, with the API stand-in up. */
fun launchApp(): ActivityController<MainActivity> {
    ApiServer.start()
    ApiServer.reset()
    val app = RuntimeEnvironment.getApplication()
    // Fails here if the manifest declares no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(type, intent).setup()
}

/** Runs the main looper (its clock included) until [done] holds, for at most [timeoutMs] of real time. */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    // The bound is real time; the looper clock runs far faster.
    val end = System.currentTimeMillis() + timeoutMs
    val looper = shadowOf(Looper.getMainLooper())
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each round moves the looper clock 100 ms, and the sleep gives background threads time to
        // answer. Over 15 s that is at most 750 rounds, about 75 s of looper time.
        looper.idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** Every fragment under [manager], depth first. */
fun allFragments(manager: FragmentManager): List<Fragment> =
    manager.fragments.flatMap { listOf(it) + allFragments(it.childFragmentManager) }

/**
 * The first match with a view; removed fragments or ones not yet created are passed over.
 */
inline fun <reified T : Fragment> MainActivity.find(): T? =
    allFragments(supportFragmentManager).filterIsInstance<T>().firstOrNull { it.view != null }

/** Opens the mine tab's menu row [row] (the menu lists VIP, language, invite, mode, app routing, ...). */
fun openMineMenu(activity: MainActivity, row: Int) {
    idleUntil { activity.find<HomeFragment>() != null }
    FragmentHomeBinding.bind(activity.find<HomeFragment>()!!.requireView()).nvl.getChildAt(2).performClick()
    idleUntil { activity.find<FragmentMine>() != null }
    val menus = FragmentMineBinding.bind(activity.find<FragmentMine>()!!.requireView()).rvMenus
    // Waits for the menu to be filled, then scrolls so the row gets a laid-out holder.
    idleUntil { menus.adapter!!.itemCount > row }
    menus.scrollToPosition(row)
    idleUntil { menus.findViewHolderForAdapterPosition(row) != null }
    menus.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
}
