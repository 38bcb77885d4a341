/*
 * Fragment helpers: a check matching the Android 10 requirement of the album savers, and a
 * shortcut to this app's system settings page.
 */
package org.vd.dragon.utils

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.fragment.app.Fragment

fun Fragment.canSaveToAlbum() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

fun Fragment.openAppSettings() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    // The package: Uri targets this app's own details page; requireContext throws if the fragment
    // is detached.
    intent.data = Uri.parse("package:${requireContext().packageName}")
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(intent)
}
