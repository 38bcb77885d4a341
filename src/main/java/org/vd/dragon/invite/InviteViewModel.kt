package org.vd.dragon.invite

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.vd.dragon.data.InviteBean
import org.vd.dragon.data.InviteRecord
import org.vd.dragon.repository.RemoteRepository

class InviteViewModel : ViewModel() {

    fun inviteFetch(): LiveData<Pair<Boolean, InviteBean?>> = liveData {
        RemoteRepository.callAPI { inviteFetch() }
            .onSuccess { emit(true to it) }
            .onFailed { emit(false to null) }
    }

    /** The invited users, a page of 20 at a time. */
    val inviteRecord = PagedLiveData<InviteRecord>(viewModelScope, 20) { page, size ->
        var records: List<InviteRecord>? = null
        // records stays null on failure, which PagedLiveData treats as a failed load. A null list
        // on success becomes an empty page.
        RemoteRepository.callAPI { inviteUser(page, size) }.onSuccess { records = it.orEmpty() }
        records
    }
}

/**
 * Rows loaded page by page (pages count from 1); nextKey is the next page to load, null when a
 * short page showed there are no more. A failed load leaves the rows as they are.
 */
class PagedLiveData<T>(
    private val scope: CoroutineScope,
    private val pageSize: Int,
    private val load: suspend (page: Int, size: Int) -> List<T>?,
) : LiveData<PagedLiveData.Paged<T>>() {

    data class Paged<T>(val list: List<T>, val nextKey: Int?)

    private var job: Job? = null

    fun refresh() = fetch(1, emptyList())

    fun loadMore() {
        // When no rows have been loaded yet, the first page is loaded instead.
        val paged = value ?: return refresh()
        paged.nextKey?.let { fetch(it, paged.list) }
    }

    private fun fetch(page: Int, before: List<T>) {
        // While a load is running, any new request is dropped, including a refresh.
        if (job?.isActive == true) return
        job = scope.launch {
            // A failed load emits nothing and keeps the current rows and nextKey.
            val rows = load(page, pageSize) ?: return@launch
            // With a page size of 20, page 2 returning 20 rows gives nextKey 3, while 7 rows gives
            // null. An empty page also ends paging. This is setValue, so scope must run on the
            // main thread.
            value = Paged(before + rows, if (rows.size < pageSize) null else page + 1)
        }
    }
}
