package org.vd.dragon.search

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.navigation.fragment.findNavController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.vd.base.MainActivity
import org.vd.dragon.R
import org.vd.dragon.app.AppFragment
import org.vd.dragon.app.browserUrl
import org.vd.dragon.app.openAppCentre
import org.vd.dragon.app.section
import org.vd.dragon.app.tap
import org.vd.dragon.app.view
import org.vd.dragon.app.webView
import org.vd.dragon.find
import org.vd.dragon.home.HomeFragment
import org.vd.dragon.idleUntil
import org.vd.dragon.launchApp
import org.vd.dragon.router.NavRouter
import java.time.Duration

/**
 * The stub server's pages.
 */
private const val PAGES = "https://api.vendor.example/page/"

/** A tap on a link in the page, as the WebView hands it to its client. */
private fun tapLink(activity: MainActivity, url: String, redirect: Boolean = false): Boolean {
    val web = webView(activity)!!
    return shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = redirect
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })
}

/**
 * Takes the next started activity off the queue, so each launch is read once; null when nothing
 * was started.
 */
private fun nextStarted() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.dataString

/** Launches the app and opens the browser on [url]. */
private fun openBrowser(url: String): MainActivity {
    val activity = launchApp().get()
    idleUntil { activity.find<HomeFragment>() != null }
    NavRouter.Search.agentWeb(activity.find<HomeFragment>()!!, url)
    idleUntil { browserUrl(activity) == url }
    return activity
}

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /** A page's link loads in the browser; back goes back through the pages, then leaves the browser. */
    @Test
    fun backStepsThroughThePagesThenLeaves() {
        val activity = openAppCentre()
        section(activity, 2).appClassifyGridView.tap(1)
        idleUntil { browserUrl(activity) == "${PAGES}app-202" }
        // The engine's part: it keeps each page that it loads in the history.
        val web = shadowOf(webView(activity)!!)
        web.pushEntryToHistory(web.lastLoadedUrl)

        // An ordinary link loads in this WebView.
        tapLink(activity, "${PAGES}news")
        assertEquals("${PAGES}news", web.lastLoadedUrl)
        web.pushEntryToHistory(web.lastLoadedUrl)
        // The page's back button steps back to the first page before leaving.
        view<View>(activity.find<AgentWebFragment>(), R.id.iv_back)!!.performClick()
        assertEquals("${PAGES}app-202", webView(activity)!!.url)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // With one page left, back leaves the browser for the app centre.
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil { activity.find<AgentWebFragment>() == null && activity.find<AppFragment>() != null }
    }

    /** Store, download, intent: and tg: links go to other apps ("?#" ones without the mark); others load here. */
    @Test
    fun specialLinksAreHandedToOtherApps() {
        val activity = openBrowser("${PAGES}start")
        val handed = listOf(
            "tg://resolve?domain=dragon", "intent://scan/#Intent;scheme=zxing;end", "https://download.example/d",
            "${PAGES}app.apk", "market://details?id=a.b", "https://play.google.com/store/apps/details?id=a.b",
        )
        for (url in handed) {
            tapLink(activity, url)
            // Each link goes out unchanged.
            assertEquals(url, nextStarted())
        }
        tapLink(activity, "${PAGES}outside?#")
        // The "?#" mark is dropped before the url goes out.
        assertEquals("${PAGES}outside", nextStarted())
        tapLink(activity, "${PAGES}inside")
        assertNull(nextStarted())
        assertEquals("${PAGES}inside", browserUrl(activity))

        // From here a start with no app to resolve it fails, so the tg: link toasts instead of
        // launching.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        tapLink(activity, "tg://resolve?domain=dragon")
        assertEquals("该应用未安装", ShadowToast.getTextOfLatestToast())
    }

    /** A server redirect is left to the WebView, so it does not become a history entry of its own. */
    @Test
    fun redirectsAreLeftToTheWebView() {
        val activity = openBrowser("${PAGES}start")
        // False hands the redirect back to the WebView, and the browser keeps its url.
        assertFalse(tapLink(activity, "${PAGES}moved", redirect = true))
        assertEquals("${PAGES}start", browserUrl(activity))
    }

    /** A "?#" link that no app can open shows a toast instead of crashing. */
    @Test
    fun outsideLinkWithNoAppShowsAToast() {
        val activity = openBrowser("${PAGES}start")
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // The link counts as handled even when no app opens it.
        assertTrue(tapLink(activity, "${PAGES}outside?#"))
        assertEquals("无法打开浏览器", ShadowToast.getTextOfLatestToast())
    }

    /** Back leaves a fullscreen video: the view goes and the page is told so. */
    @Test
    fun backLeavesFullscreenVideo() {
        val activity = openBrowser("${PAGES}video")
        var hidden = false
        val player = View(activity)
        // The callback records that the page was told the view is gone.
        shadowOf(webView(activity)!!).webChromeClient.onShowCustomView(player) { hidden = true }
        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(player.parent)
        assertTrue(hidden)
    }

    /** The browser opened without a url survives the app going to the background. */
    @Test
    fun browserWithoutUrlSavesItsState() {
        val controller = launchApp()
        val activity = controller.get()
        idleUntil { activity.find<HomeFragment>() != null }
        // Navigates with no arguments, so the browser has no url to save.
        activity.find<HomeFragment>()!!.findNavController().navigate(R.id.agent_web)
        idleUntil { activity.find<AgentWebFragment>() != null }
        // Saving state and destroying must not throw.
        controller.pause().stop().saveInstanceState(Bundle()).destroy()
    }
}
