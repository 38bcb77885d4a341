package org.vd.dragon.mine

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import java.text.Collator
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.vd.base.lib.language
import org.vd.dragon.vpn.Callback
import org.vd.dragon.vpn.VPNManager
import org.vd.dragon.vpn.approute.AppRouteCatalog
import org.vd.dragon.vpn.approute.AppRouteStore
import org.vd.dragon.vpn.approute.InstalledApp

/**
 * Holds the screen state for choosing which apps bypass the tunnel. The draft is the set of direct
 * (non-tunnel) packages; any package not in it goes through the VPN.
 */
class AppRouteViewModel(app: Application) : AndroidViewModel(app) {

    val state = MutableLiveData(AppRouteUi())

    val notice = MutableLiveData<AppRouteNotice>()

    /**
     * Each notice gets a fresh token, so two notices of the same kind still differ and are both
     * delivered.
     */
    private val noticeToken = AtomicLong()

    private var apps: List<InstalledApp> = emptyList()

    private var permissionBlocked = false

    private var saved: Set<String> = emptySet()

    private val draft = HashSet<String>()

    /** True once the user has toggled anything since the last save. A later refresh then keeps the
     *  unsaved edits instead of reloading the draft from the store. */
    private var userEdited = false

    private var filterVpn = true

    private var query = ""

    /** Guards [refresh]: only the newest request may publish its result. */
    private var refreshGen = 0

    /** A save is in flight; edits and refresh results are ignored until it settles. */
    private var saving = false

    fun refresh() {
        val generation = ++refreshGen
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) { AppRouteCatalog.load(getApplication()) }
            // A newer refresh or an in-flight save makes this result stale, so it is dropped
            // without touching state.
            if (generation != refreshGen || saving) return@launch
            val collator = Collator.getInstance()
            apps = loaded.apps.sortedWith { a, b -> collator.compare(a.label, b.label) }
            permissionBlocked = loaded.permissionBlocked

            // Keep only stored packages that are still installed.
            val installed = apps.mapTo(HashSet(apps.size)) { it.packageName }
            saved = AppRouteStore.directPackages().intersect(installed)
            if (!userEdited) {
                draft.clear()
                draft.addAll(saved)
            } else {
                // Unsaved edits survive a reload, but packages that were uninstalled meanwhile are
                // dropped from them.
                draft.retainAll(installed)
            }
            publish()
        }
    }


    fun setFilter(vpn: Boolean) {
        if (filterVpn == vpn) return
        filterVpn = vpn
        publish()
    }

    fun setQuery(value: String) {
        val next = value.trim()
        if (query == next) return
        query = next
        publish()
    }

    /** Flips a row between tunnel and direct, editing the draft. Nothing reaches the store until
     *  [save]. */
    fun setVpn(packageName: String, vpn: Boolean) {
        if (saving) return
        // Only a real change marks the draft edited; setting a row to its current value is a
        // no-op.
        val changed = if (vpn) draft.remove(packageName) else draft.add(packageName)
        if (!changed) return
        userEdited = true
        publish()
    }

    /** Whether the draft differs from what is saved. Both sides are reduced to installed packages
     *  first. */
    fun isDirty(): Boolean = normalized(draft) != normalized(saved)

    /**
     * Stores the draft, applies it to the running tunnel if there is one, and reports the outcome
     * as a notice.
     */
    fun save() {
        // Saving an unchanged draft would only rewrite the store and post a misleading notice.
        if (saving || !isDirty()) return
        saving = true
        // Publishes saving = true first so the UI can lock while the save is in flight.
        publish()

        val installed = apps.mapTo(HashSet(apps.size)) { it.packageName }
        val next = draft.intersect(installed)
        // Kept so a failed reload can restore the store to exactly what it held before.
        val previous = saved
        AppRouteStore.saveDirect(next)

        // Status 2 means the tunnel is connected; without it the change is only stored.
        val connected = runCatching {
            VPNManager.sharedManager().currentStatus == Callback.K_Connected
        }.getOrDefault(false)
        if (!connected) {
            commit(next)
            postNotice(AppRouteNoticeKind.Pending)
            return
        }

        // VPNManager always delivers the callback on the main thread, so state is published there.
        VPNManager.sharedManager().reloadAppRoute { result ->
            when (result) {
                1 -> {
                    // Applied: re-read what the store holds, limited to installed apps.
                    val after = AppRouteStore.directPackages().intersect(installed)
                    commit(after)
                    postNotice(AppRouteNoticeKind.Applied)
                }
                2 -> {
                    // Not confirmed yet: the store holds the new snapshot.
                    commit(next)
                    postNotice(AppRouteNoticeKind.Pending)
                }
                else -> {
                    // Failed: undo the persisted change.
                    AppRouteStore.saveDirect(previous)
                    saved = previous
                    draft.clear()
                    draft.addAll(previous)
                    userEdited = false
                    saving = false
                    publish()
                    postNotice(AppRouteNoticeKind.Failed)
                }
            }
        }
    }

    private fun commit(next: Set<String>) {
        saved = next
        draft.clear()
        draft.addAll(next)
        userEdited = false
        saving = false
        publish()
    }

    private fun postNotice(kind: AppRouteNoticeKind) {
        notice.postValue(AppRouteNotice(noticeToken.incrementAndGet(), kind))
    }

    /**
     * Reduces a set to the packages currently listed; with no apps loaded the result is empty.
     */
    private fun normalized(source: Set<String>): Set<String> = source.intersect(apps.mapTo(HashSet(apps.size)) { it.packageName })

    private fun publish() {
        val direct = normalized(draft)
        val rows = ArrayList<AppRouteRow>()
        for (app in apps) {
            val viaVpn = app.packageName !in direct
            // Shows only rows on the selected side: tunnel rows when filterVpn is true, direct
            // rows otherwise.
            if (filterVpn != viaVpn) continue
            if (query.isNotEmpty() && !app.label.contains(query, ignoreCase = true)) continue
            rows.add(AppRouteRow(app.packageName, app.label, app.categoryKey.language(), viaVpn))
        }
        state.value = AppRouteUi(
            loading = false,
            permissionBlocked = permissionBlocked,
            filterVpn = filterVpn,
            rows = rows,
            vpnCount = apps.size - direct.size,
            directCount = direct.size,
            dirty = direct != normalized(saved),
            saving = saving,
            hasApps = apps.isNotEmpty(),
            queryBlank = query.isEmpty(),
        )
    }
}
