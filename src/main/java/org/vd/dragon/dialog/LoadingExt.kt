/*
 * Creates a LoadingDialog, binds it to the caller's lifecycle, shows it under the tag
 * "LoadingDialog" and returns it so the caller can dismiss it later.
 */
package org.vd.dragon.dialog

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

fun Fragment.showLoading(): LoadingDialog {
    return LoadingDialog().apply {
        bindLifecycle(this@showLoading)
    }.also {
        it.show(childFragmentManager, "LoadingDialog")
    }
}

fun FragmentActivity.showLoading(): LoadingDialog {
    return LoadingDialog().apply {
        bindLifecycle(this@showLoading)
    }.also {
        it.show(supportFragmentManager, "LoadingDialog")
    }
}

/**
 * The distinct JVM name is needed because the Fragment extension compiles to a static method with
 * this same signature.
 */
@JvmName("showLoadingOver")
fun showLoading(fragment: Fragment): LoadingDialog = fragment.showLoading()
