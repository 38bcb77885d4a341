package org.vd.dragon.app

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.aldavio.base.base.MultiItem
import kotlinx.coroutines.launch
import org.vd.base.lib.language
import org.vd.dragon.config.UserConfig
import org.vd.dragon.data.ClassificationInfo
import org.vd.dragon.repository.RemoteRepository

/**
 * The app centre: its banners, the app categories and the hot apps, from the /open/ads endpoints.
 */
class ClassificationViewModel : ViewModel() {
    private val loading = MutableLiveData(false)

    /** The app centre's rows; only a load that got something posts. */
    val data = MutableLiveData<List<MultiItem>>()

    fun isLoading(): LiveData<Boolean> = loading

    fun loadAppData() {
        // A call made while a load is running is dropped, not queued.
        if (loading.value == true) return
        loading.value = true
        // The three fetches run one after another. Any that fails yields an empty list instead of
        // stopping the rest.
        viewModelScope.launch {
            val banners = entries(BANNERS)
            val categories = typeList()
            val hot = entries(HOT)
            // A group that comes back empty gets no row, so the list holds zero to three rows.
            val rows = buildList<MultiItem> {
                if (banners.isNotEmpty()) add(AppBanners(banners))
                if (categories.isNotEmpty()) {
                    add(AppSection(language("应用分类"), AppItemClickType.CLASSIFYMORE, AppItemClickType.CLASSIFY, categories))
                }
                if (hot.isNotEmpty()) add(AppSection(language("热门应用"), AppItemClickType.HOTMORE, AppItemClickType.HOT, hot))
            }
            // When all three come back empty, the previous rows stay and the screen is not
            // blanked.
            if (rows.isNotEmpty()) data.value = rows
            loading.value = false
        }
    }

    /** Tells the server that entry [id] was opened; true once recorded. */
    fun logClickFetch(id: Int): LiveData<Boolean> = liveData {
        // Stays false when the call fails, so the observer always gets exactly one value.
        var logged = false
        RemoteRepository.callAPI { logClick(id, SOURCE, userId()) }.onSuccess { logged = true }
        emit(logged)
    }

    /** The app categories; empty when the load failed. */
    fun categories(): LiveData<List<ClassificationInfo>> = liveData { emit(typeList()) }

    /** The entries of one group: a category's id, or the hot apps of [rank]. */
    fun apps(group: Int): LiveData<List<ClassificationInfo>> = liveData { emit(entries(group)) }

    fun rank() = apps(HOT)

    /** The apps of every category, saved to [storage]; when none load, the ones it saved last. */
    fun saveApps(storage: AppModelStorage): LiveData<Array<ClassificationModel>> = liveData {
        // One fetch per category, in order, each capped at LIMIT. A category whose fetch fails
        // adds nothing.
        val apps = typeList().flatMap { entries(it.id) }
        // Saved only when something loaded, so a failed load keeps the last saved set.
        if (apps.isNotEmpty()) storage.saveClassification(apps.toTypedArray())
        // Read back from storage even after a save, so the emitted array is what storage now
        // holds.
        emit(storage.loadClassification() ?: emptyArray())
    }

    private suspend fun typeList(): List<ClassificationInfo> {
        var list: List<ClassificationInfo> = emptyList()
        RemoteRepository.callAPI { typeListFetch(CATEGORIES) }.onSuccess { list = it.orEmpty() }
        return list
    }

    private suspend fun entries(group: Int): List<ClassificationInfo> {
        var list: List<ClassificationInfo> = emptyList()
        // A missing page and a missing list both read as empty.
        RemoteRepository.callAPI { typeDataFetch(group, LIMIT, SOURCE, userId()) }.onSuccess { list = it?.list.orEmpty() }
        return list
    }

    /**
     * Without user info or a user id, the id sent is empty.
     */
    private fun userId() = UserConfig.userInfo?.user_id.orEmpty()

    private companion object {
        // Group ids for the type endpoints; LIMIT caps each group at 10 entries.
        const val CATEGORIES = 0
        const val BANNERS = 1
        const val HOT = 2
        const val LIMIT = 10
        const val SOURCE = "android"
    }
}
