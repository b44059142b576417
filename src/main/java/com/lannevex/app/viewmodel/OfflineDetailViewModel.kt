/*
 * Backs a detail view for one offline group, chosen by the groupId saved-state argument. The group
 * and its tracks come from repository flows, turned into StateFlows that keep sharing for five
 * seconds after the last collector leaves. songs() converts the current track snapshot, and
 * deleteSong passes removal to the repository.
 */
package com.lannevex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.lannevex.app.getApp
import com.lannevex.app.offline.toSong
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class OfflineDetailViewModel(
    app          : Application,
    savedState   : SavedStateHandle,
) : AndroidViewModel(app) {

    private val offlineRepo = app.getApp().offlineRepository

    val groupId: String = savedState.get<String>("groupId") ?: ""

    val group = offlineRepo.allGroupsFlow
        .map { list -> list.firstOrNull { it.groupId == groupId } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val tracks = offlineRepo
        .tracksForGroupFlow(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Reads only the current value, so before the tracks flow first emits it returns an empty
     * list.
     */
    fun songs() = tracks.value.map { it.toSong() }

    /** Delete one song from the group */
    fun deleteSong(songId: String) {
        viewModelScope.launch { offlineRepo.removeSongFromGroup(groupId, songId) }
    }
}
