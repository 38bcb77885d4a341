/*
 * Lists the launchable apps a user can pick for per-app routing. It queries every launcher
 * activity, keeps one entry per package, and skips this app and the system bypass packages. Each
 * remaining package gets a label and a category key: a fixed per-package map wins, then on Android
 * O and later the manifest category, else a default key. An empty query result is returned as
 * permissionBlocked, not as an empty app list.
 */
package org.vd.dragon.vpn.approute

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build

object AppRouteCatalog {
    fun load(context: Context): AppRouteLoad {
        val pm = context.packageManager
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activities = pm.queryIntentActivities(probe, 0)
        // An empty query is flagged as blocked so callers can tell it apart from a list that
        // filtering left empty.
        if (activities.isEmpty()) {
            return AppRouteLoad(emptyList(), permissionBlocked = true)
        }
        val systemBlocked = AppRouteRules.allSystem()
        val selfPkg = context.packageName
        val seen = HashSet<String>()
        val out = ArrayList<InstalledApp>()
        for (ri in activities) {
            val pkg = ri.activityInfo?.packageName ?: continue
            // seen.add returns false for a repeat, so an app with several launcher activities is
            // listed once, under its first activity's label.
            if (!seen.add(pkg) || pkg == selfPkg || pkg in systemBlocked) continue
            // A null or blank label falls back to the package name; a label of "  " becomes pkg.
            val label = ri.loadLabel(pm)?.toString()?.trim().orEmpty().ifBlank { pkg }
            out.add(InstalledApp(pkg, label, categoryKey(pkg, ri.activityInfo?.applicationInfo)))
        }
        return AppRouteLoad(out, permissionBlocked = false)
    }

    private val knownCategory = mapOf(
        "com.google.android.youtube" to "视频",
        "com.netflix.mediaclient" to "视频",
        "com.google.android.apps.youtube.music" to "视频",
        "com.twitter.android" to "社交",
        "com.x.android" to "社交",
        "com.instagram.android" to "社交",
        "com.facebook.katana" to "社交",
        "com.facebook.orca" to "通讯",
        "com.zhiliaoapp.musically" to "社交",
        "com.ss.android.ugc.aweme" to "社交",
        "org.telegram.messenger" to "通讯",
        "org.telegram.messenger.web" to "通讯",
        "com.whatsapp" to "通讯",
        "com.whatsapp.w4b" to "通讯",
        "com.tencent.mm" to "通讯",
        "com.tencent.mobileqq" to "通讯",
        "com.discord" to "通讯",
        "org.thoughtcrime.securesms" to "通讯",
        "com.android.chrome" to "工具",
        "com.chrome.beta" to "工具",
        "com.google.android.googlequicksearchbox" to "工具",
        "com.android.vending" to "工具",
        "com.eg.android.AlipayGphone" to "金融",
        "com.paypal.android.p2pmobile" to "金融",
        "com.unionpay" to "金融",
        "com.chinamworld.main" to "金融",
        "com.icbc" to "金融",
        "com.android.bankabc" to "金融",
    )

    /**
     * The fixed map is checked first, so it overrides the manifest category.
     * ApplicationInfo.category exists only from API 26, and categories not matched here map to the
     * default key.
     */
    private fun categoryKey(pkg: String, info: ApplicationInfo?): String {
        knownCategory[pkg]?.let { return it }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && info != null) {
            when (info.category) {
                ApplicationInfo.CATEGORY_GAME -> return "游戏"
                ApplicationInfo.CATEGORY_VIDEO -> return "视频"
                ApplicationInfo.CATEGORY_SOCIAL -> return "社交"
                ApplicationInfo.CATEGORY_PRODUCTIVITY,
                ApplicationInfo.CATEGORY_MAPS -> return "工具"
            }
        }
        return "其他"
    }
}
