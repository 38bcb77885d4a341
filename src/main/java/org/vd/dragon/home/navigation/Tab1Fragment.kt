package org.vd.dragon.home.navigation

import android.content.Context
import android.content.SharedPreferences

/**
 * Returns true until setFirstLaunch stores false, because the flag defaults to true when absent.
 */
fun isFirstLaunch(context: Context): Boolean {
    val sharedPreferences: SharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    return sharedPreferences.getBoolean("isFirstLaunch_home_menu", true)
}

fun setFirstLaunch(context: Context, isFirst: Boolean) {
    val sharedPreferences: SharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    sharedPreferences.edit().apply {
        putBoolean("isFirstLaunch_home_menu", isFirst)
        // apply() writes asynchronously, so an immediate read in the same process still sees the
        // new value.
        apply()
    }
}
