/*
 * Covers app search in three ways. A UI test types into the pre-search screen and opens the
 * matching app in the browser. A cache test runs ClassificationViewModel.saveApps against
 * apps.json in the app's files directory. A pure test checks the keywords filter. The cache test
 * loads from the stub server, then points Simnet at an unresolvable host, so the second load can
 * be served only by the file. Deleting the file then leaves nothing to fall back on.
 */
package org.vd.dragon.search

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.aldavio.net.Simnet
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.vd.dragon.R
import org.vd.dragon.app.AppModelStorage
import org.vd.dragon.app.ClassificationViewModel
import org.vd.dragon.net.ApiHttp
import org.vd.dragon.repository.NoDnsResolver
import org.vd.dragon.stub.ApiServer
import java.io.File
import org.vd.dragon.app.browserUrl
import org.vd.dragon.app.openAppCentre
import org.vd.dragon.app.tap
import org.vd.dragon.app.texts
import org.vd.dragon.app.view
import org.vd.dragon.data.ClassificationInfo
import org.vd.dragon.find
import org.vd.dragon.idleUntil

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /** The search bar opens search; typed text lists the matching app names; a tap opens that app. */
    @Test
    fun typedTextListsAppsAndAKeywordOpensTheApp() {
        val activity = openAppCentre()
        // R.id.ll is the search bar on the app centre screen; clicking it opens PreSearchFragment.
        activity.findViewById<android.view.View>(R.id.ll)!!.performClick()
        idleUntil { activity.find<PreSearchFragment>() != null }
        view<EditText>(activity.find<PreSearchFragment>(), R.id.et)!!.setText("you")
        val keywords = view<RecyclerView>(activity.find<PreSearchFragment>(), R.id.rv)!!
        // "you" matches a single app name, so exactly one keyword row is expected.
        idleUntil { keywords.childCount == 1 }
        assertEquals(listOf("YouTube"), keywords.texts(R.id.tv_name))
        keywords.tap(0)
        // Tapping the keyword opens that app's page, app-203, in the browser.
        idleUntil { browserUrl(activity) == "https://api.vendor.example/page/app-203" }
    }

    /** The apps to match are kept: when they cannot load, the last ones loaded serve; before any, none. */
    @Test
    @Config(shadows = [NoDnsResolver::class])
    fun appsThatCannotLoadComeFromTheLastLoad() {
        // The stub server must be running and reset before the first load, which is expected to
        // return six apps.
        ApiServer.start()
        ApiServer.reset()
        val file = File(RuntimeEnvironment.getApplication().filesDir, "apps.json")
        val model = ClassificationViewModel()
        // Each call builds a fresh AppModelStorage on the same file path. It observes with an
        // empty observer because LiveData emits only while it has an active observer.
        val load = {
            val apps = model.saveApps(AppModelStorage { file.path }).apply { observeForever {} }
            idleUntil { apps.value != null }
            apps.value!!.map { it.name }
        }
        val names = load()
        assertEquals(6, names.size)
        // NoDnsResolver makes this host unreachable, so every later load must fall back to the
        // saved file.
        Simnet.initialize("https://nowhere.invalid/") { okhttpBuilder = { ApiHttp.configure(this) } }
        assertEquals(names, load())
        file.delete()
        assertEquals(emptyList<String>(), load())
    }

    /** Keywords: names holding the trimmed text in any case; a blank text gives none. */
    @Test
    fun keywordsMatchNamesIgnoringCase() {
        // Only the name matters to keywords; the other constructor arguments are filler.
        val apps = listOf("Telegram", "Google Translate", "X").map { ClassificationInfo(0, null, "", it, "") }
        // " TE " is trimmed to "te" and matched in any case: Telegram and Google Translate contain
        // it, X does not.
        assertEquals(listOf("Telegram", "Google Translate"), keywords(apps, " TE ").map { it.name })
        assertEquals(emptyList<ClassificationInfo>(), keywords(apps, "  "))
    }
}
