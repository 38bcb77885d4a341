/*
 * Exposes three startup checks (device token, app notice and app update), each as a fresh liveData
 * builder that runs once observed, typed as a success flag paired with a nullable result.
 */
package org.vd.dragon.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import org.vd.dragon.data.Android
import org.vd.dragon.data.Notice

class HomeViewModel : ViewModel() {
    fun checkDeviceToken(): LiveData<Pair<Boolean, String?>> = liveData { this.checkDeviceToken() }

    fun checkAppNotice(): LiveData<Pair<Boolean, Notice?>> = liveData { this.checkAppNotice() }

    fun checkAppUpdate(): LiveData<Pair<Boolean, Android?>> = liveData { this.checkAppUpdate() }
}
