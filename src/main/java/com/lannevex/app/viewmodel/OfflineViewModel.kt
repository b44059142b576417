/*
 * Exposes the offline repository's download groups as a state flow, derives used storage from
 * them, and offers deletion and lookup of finished songs. Both flows keep collecting for five
 * seconds after the last subscriber leaves.
 */
package com.lannevex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannevex.app.getApp
import com.lannevex.app.api.model.Song
import com.lannevex.app.offline.DownloadGroupEntity
import com.lannevex.app.offline.DownloadState
import com.lannevex.app.offline.toSong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext

class OfflineViewModel(app: Application) : AndroidViewModel(app) {

    private val offlineRepo = app.getApp().offlineRepository

    val groups: StateFlow<List<DownloadGroupEntity>> = offlineRepo.allGroupsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Recomputed whenever the group list changes
    val storageBytes: StateFlow<Long> = groups.map {
        // The emitted list is ignored; each emission just triggers a fresh storage query on the IO
        // dispatcher.
        withContext(Dispatchers.IO) { offlineRepo.storageUsedBytes() }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0L)

    fun deleteGroup(groupId: String) {
        viewModelScope.launch { offlineRepo.deleteGroup(groupId) }
    }

    /**
     * Tracks not in DONE state are dropped, so a partly downloaded group yields fewer songs,
     * possibly none.
     */
    suspend fun songsForGroup(groupId: String): List<Song> =
        offlineRepo.tracksForGroup(groupId)
            .filter { it.state == DownloadState.DONE }
            .map    { it.toSong() }
}
