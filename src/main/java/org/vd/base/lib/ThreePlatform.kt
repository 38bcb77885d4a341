/*
 * Opens links outside the app. openTG sends a VIEW intent to the app in TG_PKG when it is
 * installed; otherwise it opens a browser or shows the toast text. openBrowser tries the default
 * handler, then a fixed browser package, then a system chooser titled with the toast text. It
 * stops at the first start that succeeds.
 */
package org.vd.base.lib

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.fragment.app.Fragment

import com.aldavio.base.ext.toast

object ThreePlatform {
    private const val TG_PKG = "org.telegram.messenger.web"

    fun openTG(fragment: Fragment, link: String, toast: String, openBrowser: Boolean = true) {
        // Any exception, including requireContext on a detached fragment, is swallowed without
        // feedback.
        runCatching {
            val context = fragment.requireContext()
            if (!checkAppInstalled(context, TG_PKG)) {
                if (openBrowser) {
                    openBrowser(fragment.requireContext(), link, toast)
                } else {
                    fragment.toast(toast)
                }
            } else {
                val it = Intent("android.intent.action.VIEW", Uri.parse(link))
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.setPackage(TG_PKG)
                context.startActivity(it)
            }
        }
    }

    fun checkAppInstalled(context: Context, packageName: String): Boolean = runCatching {
        // A missing package makes getPackageInfo throw, which runCatching turns into false.
        context.packageManager.getPackageInfo(packageName, 0) != null
    }.getOrDefault(false)

    fun openBrowser(context: Context, url: String, toast: String): Boolean {
        val it = Intent()
        it.action = Intent.ACTION_VIEW
        it.data = Uri.parse(url)
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (runCatching {
                context.startActivity(it)
            }.isSuccess) {
            return true
        }
        // 默认方式打开失败时，依次尝试 Chrome 和系统选择器
        if (checkAppInstalled(context, "com.android.chrome")) {
            // The copy keeps the original data and flags and only pins the package.
            val chrome = Intent(it)
            chrome.setPackage("com.android.chrome")
            if (runCatching {
                    context.startActivity(chrome)
                }.isSuccess
            ) {
                return true
            }
        }
        // False only when all three attempts have failed.
        return runCatching {
            context.startActivity(Intent.createChooser(it, toast))
        }.isSuccess
    }
}
