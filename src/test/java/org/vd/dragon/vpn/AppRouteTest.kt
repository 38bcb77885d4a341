/*
 * Tests the per-app routing screen through the UI. Two launchable apps are installed into
 * Robolectric's package manager and the VPN is connected. One app is switched to direct and saved,
 * and the reloaded sing-box config must exclude it. VpnSystem.reset runs before and after each
 * test so no tunnel carries over between tests. ShadowVpnBuilder supplies the tun, and a fixed
 * screen size is set through the qualifiers.
 */
package org.vd.dragon.vpn

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.vd.base.lib.language
import org.vd.dragon.R
import org.vd.dragon.databinding.FragmentAppRouteBinding
import org.vd.dragon.find
import org.vd.dragon.idleUntil
import org.vd.dragon.openMineMenu
import org.vd.dragon.mine.AppRouteFragment
import androidx.appcompat.widget.SwitchCompat

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class], qualifiers = "w411dp-h891dp")
class AppRouteTest {
    /** Each test runs as a process of its own, and leaves no VPN behind for the next. */
    @Before
    @After
    fun newProcess() = VpnSystem.reset()

    /**
     * Registers both the installed package and a launcher entry for it, so the app counts as
     * installed and as launchable.
     */
    private fun install(pkg: String, label: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        pm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                nonLocalizedLabel = label
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = app }
            },
        )
    }

    /** Search an app, tick it direct, save while connected: the running tun is reloaded without it. */
    @Test
    fun directAppIsSavedAndReloadedWhileConnected() {
        install("com.google.android.youtube", "YouTube")
        install("com.android.chrome", "Chrome")
        val (activity, home) = launchHome()
        connect(activity, home)
        // Menu entry 4 is expected to open AppRouteFragment, as the next wait confirms.
        openMineMenu(activity, 4)
        idleUntil { activity.find<AppRouteFragment>() != null }
        val screen = FragmentAppRouteBinding.bind(activity.find<AppRouteFragment>()!!.requireView())
        // Both installed apps must be listed before the search narrows them.
        idleUntil { screen.rvApps.adapter?.itemCount == 2 }

        // "tub" matches only YouTube, leaving one row.
        screen.etSearch.setText("tub")
        idleUntil { screen.rvApps.adapter?.itemCount == 1 && screen.rvApps.childCount == 1 }
        // Unchecking the row's switch marks YouTube as direct; the config check below expects it
        // to be excluded from the tun.
        screen.rvApps.getChildAt(0).findViewById<SwitchCompat>(R.id.sw_route)!!.isChecked = false
        screen.btnSave.performClick()
        // serve runs on every poll so the system side of the reload can proceed; the "规则已生效" toast
        // signals the new rules took effect.
        idleUntil { VpnSystem.serve(activity); ShadowToast.getTextOfLatestToast() == language("规则已生效") }
        // The first inbound is the tun. Its exclude_package array is read as a string so both
        // packages can be checked by substring.
        val excluded = singBoxConfig().getJSONArray("inbounds").getJSONObject(0).getJSONArray("exclude_package").toString()
        assertEquals(true, "com.google.android.youtube" in excluded && "com.android.chrome" !in excluded)

        screen.etSearch.setText("")
        // With the search cleared, the direct card filters the list to direct apps, which is only
        // YouTube.
        screen.cardDirect.performClick()
        idleUntil { screen.rvApps.adapter?.itemCount == 1 && screen.rvApps.childCount == 1 }
        assertEquals("YouTube", screen.rvApps.getChildAt(0).findViewById<android.widget.TextView>(R.id.tv_name)!!.text.toString())
    }
}
