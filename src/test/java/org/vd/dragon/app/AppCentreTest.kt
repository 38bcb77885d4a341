/*
 * Robolectric tests of the app-centre tab and the screens it opens. The top-level helpers open the
 * tab, fetch laid-out rows of its three-row list, and follow the in-app browser through its
 * WebView's last loaded URL. Each test taps rows and then waits with idleUntil for the screen, URL
 * or logged ad click that the API server should produce. Further tests check that network
 * callbacks do not pile up across visits, that a returning network reloads after a failed load,
 * and that BaseItemAdapter reports the current item for a row moved by an insert.
 */
package org.vd.dragon.app

import android.net.ConnectivityManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldavio.base.base.BaseItemAdapter
import com.aldavio.net.Simnet
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.vd.base.MainActivity
import org.vd.dragon.R
import org.vd.dragon.data.ClassificationInfo
import org.vd.dragon.databinding.FragmentAppBinding
import org.vd.dragon.databinding.FragmentHomeBinding
import org.vd.dragon.databinding.ItemAppAppBinding
import org.vd.dragon.databinding.ItemAppBannerBinding
import org.vd.dragon.databinding.ItemAppClassifyBinding
import org.vd.dragon.find
import org.vd.dragon.home.HomeFragment
import org.vd.dragon.idleUntil
import org.vd.dragon.launchApp
import org.vd.dragon.net.ApiHttp
import org.vd.dragon.repository.NoDnsResolver
import org.vd.dragon.search.AgentWebFragment
import org.vd.dragon.stub.ApiServer
import kotlin.concurrent.thread

/**
 * Prefix of the page links served by the API server. Tests append the item, for example banner-1
 * or app-201, and compare the result with the browser's last loaded URL.
 */
private const val PAGES = "https://api.vendor.example/page/"

/** Launches the app and opens the app-centre tab until its banner, category and hot rows show. */
fun openAppCentre(): MainActivity {
    val activity = launchApp().get()
    idleUntil { activity.find<HomeFragment>() != null }
    FragmentHomeBinding.bind(activity.find<HomeFragment>()!!.requireView()).nvl.getChildAt(0).performClick()
    // Once loaded, the adapter holds exactly three rows (banner, categories, hot apps), so a count
    // of 3 marks the end of loading. The let makes the check false while the fragment has no view.
    idleUntil { activity.find<AppFragment>()?.let { appList(activity).adapter?.itemCount == 3 } == true }
    return activity
}

/**
 * Resolves the fragment again on each call, and throws if the app-centre fragment has no view at
 * that moment.
 */
fun appList(activity: MainActivity) = FragmentAppBinding.bind(activity.find<AppFragment>()!!.requireView()).appList

/** The laid-out row [position] of the app centre (0 banner, 1 categories, 2 hot apps). */
fun row(activity: MainActivity, position: Int): View {
    val list = appList(activity)
    // RecyclerView only creates holders for rows on screen, so the list is scrolled first and the
    // wait covers the layout pass that follows.
    list.scrollToPosition(position)
    idleUntil { list.findViewHolderForAdapterPosition(position) != null }
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

fun section(activity: MainActivity, position: Int) = ItemAppClassifyBinding.bind(row(activity, position))

/**
 * Waits for the holder at that adapter position before clicking it. Callers scroll the row on
 * screen first when it may be off screen.
 */
fun RecyclerView.tap(position: Int) {
    idleUntil { findViewHolderForAdapterPosition(position) != null }
    findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

/** The view [id] of [fragment], once the fragment's view is up. */
fun <T : View> view(fragment: Fragment?, id: Int): T? = fragment?.view?.findViewById(id)

/**
 * Takes the WebView as the first child of the browser fragment's web_container, and returns null
 * while that fragment has no view.
 */
fun webView(activity: MainActivity) = view<ViewGroup>(activity.find<AgentWebFragment>(), R.id.web_container)?.getChildAt(0) as WebView?

fun browserUrl(activity: MainActivity): String? = webView(activity)?.let { shadowOf(it).lastLoadedUrl }

fun closeBrowser(activity: MainActivity) = view<View>(activity.find<AgentWebFragment>(), R.id.iv_right)!!.performClick()

/**
 * Reads the given TextView from each attached child in layout order, so it covers only rows
 * currently laid out, and throws if a child lacks that view.
 */
fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id)!!.text.toString() }

@RunWith(RobolectricTestRunner::class)
class AppCentreTest {
    /** A banner and a hot app each open their link in the in-app browser and log the click. */
    @Test
    fun bannerAndHotAppOpenTheBrowserAndLogTheClick() {
        val activity = openAppCentre()
        val banner = ItemAppBannerBinding.bind(row(activity, 0)).appBanner
        (banner.viewPager2.getChildAt(0) as RecyclerView).tap(banner.viewPager2.currentItem)
        idleUntil { browserUrl(activity) == "${PAGES}banner-1" }
        closeBrowser(activity)
        idleUntil { activity.find<AgentWebFragment>() == null && activity.find<AppFragment>() != null }

        section(activity, 2).appClassifyGridView.tap(0)
        idleUntil { browserUrl(activity) == "${PAGES}app-201" }
        // Both opens are logged as ad clicks, the banner (101) first and then the hot app (201),
        // in that order.
        idleUntil { ApiServer.adClicks().size == 2 }
        assertEquals(listOf(101, 201), ApiServer.adClicks().map { it.id })
    }

    /** "More" opens the categories with the first one's apps, a category its own apps, "more" hot the rank. */
    @Test
    fun moreAndACategoryOpenTheCategoryAndRankScreens() {
        val activity = openAppCentre()
        section(activity, 1).tvAppMore.performClick()
        // Two rows in the category list mark the first category's apps as loaded.
        idleUntil { view<RecyclerView>(activity.find<ClassificationFragment>(), R.id.classification_list_list)?.childCount == 2 }
        var apps = view<RecyclerView>(activity.find<ClassificationFragment>(), R.id.classification_list_list)!!
        assertEquals(listOf("Telegram", "X"), apps.texts(R.id.tv_classify_right_title))
        activity.onBackPressedDispatcher.onBackPressed()

        idleUntil { activity.find<AppFragment>() != null }
        section(activity, 1).appClassifyGridView.tap(2)
        idleUntil { view<RecyclerView>(activity.find<ClassificationFragment>(), R.id.classification_list_list)?.childCount == 2 }
        apps = view(activity.find<ClassificationFragment>(), R.id.classification_list_list)!!
        assertEquals(listOf("Google Translate", "Proton Mail"), apps.texts(R.id.tv_classify_right_title))
        idleUntil { ApiServer.adClicks().isNotEmpty() }
        // Opening that category logs an ad click with id 13, and single() also fails if more than
        // one click was logged.
        assertEquals(13, ApiServer.adClicks().single().id)
        apps.tap(1)
        idleUntil { browserUrl(activity) == "${PAGES}app-206" }

        closeBrowser(activity)
        idleUntil { activity.find<ClassificationFragment>() != null }
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil { activity.find<AppFragment>() != null }
        section(activity, 2).tvAppMore.performClick()
        // The rank list numbers its rows 1 to 4, so the tap on index 2 (rank 3) must open app-203.
        idleUntil { view<RecyclerView>(activity.find<AppRankFragment>(), R.id.app_rank_list)?.childCount == 4 }
        val rank = view<RecyclerView>(activity.find<AppRankFragment>(), R.id.app_rank_list)!!
        assertEquals(listOf("1", "2", "3", "4"), rank.texts(R.id.tv_rank_number))
        assertEquals(listOf("Telegram", "X", "YouTube", "Google Translate"), rank.texts(R.id.tv_rank_right_title))
        rank.tap(2)
        idleUntil { browserUrl(activity) == "${PAGES}app-203" }
    }

    /** Leaving the home tabs for the browser and coming back keeps their network callbacks, not one more each per visit. */
    @Test
    fun returningToTheTabsKeepsTheirNetworkCallbacks() {
        val activity = openAppCentre()
        // Written as a lambda so each call re-reads the callbacks registered with the shadow
        // ConnectivityManager.
        val callbacks = { shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size }
        val before = callbacks()
        section(activity, 2).appClassifyGridView.tap(0)
        idleUntil { browserUrl(activity) == "${PAGES}app-201" }
        closeBrowser(activity)
        idleUntil { activity.find<AppFragment>() != null }
        // An equal count shows that no extra callback is left behind after the round trip through
        // the browser.
        assertEquals(before, callbacks())
    }

    /** The network coming back after a failed load loads the app centre (the callback runs off the main thread). */
    @Test
    @Config(shadows = [NoDnsResolver::class])
    fun networkBackAfterAFailedLoadLoadsTheApps() {
        val activity = launchApp().get()
        idleUntil { activity.find<HomeFragment>() != null }
        // Re-initialises Simnet with a new base URL while keeping ApiHttp's OkHttp setup. It first
        // points at an unresolvable host so the tab's load fails, then back at the API server
        // before the callback fires.
        val api = { url: String -> Simnet.initialize(url) { okhttpBuilder = { ApiHttp.configure(this) } } }
        api("https://nowhere.invalid/")
        FragmentHomeBinding.bind(activity.find<HomeFragment>()!!.requireView()).nvl.getChildAt(0).performClick()
        // The hidden progress bar marks the failed load as finished.
        idleUntil { activity.find<AppFragment>()?.let { FragmentAppBinding.bind(it.requireView()).progressBar.visibility == View.GONE } == true }
        api("https://api.vendor.example/")
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        // Picks the one callback whose class is nested in AppFragment and leaves other registrants
        // alone.
        val callback = shadowOf(connectivity).networkCallbacks.single { it.javaClass.enclosingClass == AppFragment::class.java }
        // The callback runs on a separate thread and is joined there, the way the system calls it
        // off the main thread. idleUntil then drains the reload it posts.
        thread { callback.onAvailable(connectivity.activeNetwork!!) }.join()
        idleUntil { appList(activity).adapter?.itemCount == 3 }
    }

    /** A row that moved down after an insert, without a rebind, gives its own item and position on a tap. */
    @Test
    fun tapOnAMovedRowGivesItsItem() {
        // A bare activity tests BaseItemAdapter on its own, apart from the app's screens.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val adapter = object : BaseItemAdapter<ClassificationInfo, ItemAppAppBinding>() {
            override fun viewBinding(inflater: LayoutInflater, parent: ViewGroup) = ItemAppAppBinding.inflate(inflater, parent, false)
            override fun onBindViewHolder(binding: ItemAppAppBinding, position: Int) { binding.tvName.text = getItem(position).name }
        }
        var tapped: Pair<String, Int>? = null
        adapter.setOnItemClick { item, at -> tapped = item.name to at }
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        list.adapter = adapter
        activity.setContentView(list)
        val apps = listOf("Telegram", "X", "YouTube").map { ClassificationInfo(0, null, "", it, "") }
        // The first list holds the second and third apps. Submitting the full list then inserts
        // one row at the top and pushes the bound rows down without rebinding them, so the tap at
        // position 2 must read its item at tap time and get the third app, not the one it showed
        // when bound at 1.
        adapter.submitList(apps.drop(1))
        idleUntil { list.childCount == 2 }
        adapter.submitList(apps)
        idleUntil { list.childCount == 3 }
        list.tap(2)
        assertEquals("YouTube" to 2, tapped)
    }
}
