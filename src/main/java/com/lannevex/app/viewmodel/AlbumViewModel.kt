/*
 * Loads one album, using the ID taken from saved navigation state, and publishes it as
 * AlbumUiState. The state moves from loading to either the album or an error message. Two more
 * flows come from the offline repository under the key "album:" plus the ID: the matching download
 * group, and whether any of its tracks is still pending. Starring and downloading both work on the
 * loaded state, so downloadAlbum only acts once loading has succeeded.
 */
package com.lannevex.app.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.lannevex.app.getApp
import com.lannevex.app.data.StarState
import com.lannevex.app.offline.DownloadGroupEntity
import com.lannevex.app.offline.DownloadState
import com.lannevex.app.offline.GroupType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AlbumViewModel(app: Application, savedState: SavedStateHandle) : AndroidViewModel(app) {

    private val repo = app.getApp().repository
    private val offlineRepo = app.getApp().offlineRepository
    /**
     * May be null or blank; init turns that case into an error state.
     */
    private val albumId: String? = savedState["albumId"]

    private val _state = MutableStateFlow(AlbumUiState())
    val state: StateFlow<AlbumUiState> = _state

    // Group-Download für gerade angeschautes Album.
    val downloadGroup: StateFlow<DownloadGroupEntity?> = offlineRepo.allGroupsFlow
        .map { list -> list.firstOrNull { it.groupId == "album:$albumId" } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * True while at least one track of the group is QUEUED or DOWNLOADING, and false for an empty
     * track list. WhileSubscribed(5000) keeps the upstream flow alive for five seconds after the
     * last collector leaves.
     */
    val isDownloading: StateFlow<Boolean> =
        offlineRepo.tracksForGroupFlow("album:$albumId")
            .map { tracks -> tracks.any { it.state == DownloadState.QUEUED || it.state == DownloadState.DOWNLOADING } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    init {
        val id = albumId
        // A missing or blank ID ends loading with an error at once, without calling the
        // repository.
        if (id.isNullOrBlank()) {
            _state.value = AlbumUiState(isLoading = false, error = "Keine Album-ID übergeben")
        } else {
            viewModelScope.launch {
                try {
                    val album = repo.getAlbum(id)
                    _state.value = AlbumUiState(album = album, isLoading = false)
                } catch (e: Exception) {
                    // Falls back to toString() when the exception has no message, so the error
                    // field is never null here.
                    _state.value = AlbumUiState(isLoading = false, error = e.message ?: e.toString())
                }
            }
        }
    }

    /**
     * Hands the given ID and current mark to StarState; this method does not change this screen's
     * state.
     */
    fun merkenUmschalten(albumId: String, aktuellMarkiert: Boolean) {
        StarState.toggle(repo, viewModelScope, albumId, aktuellMarkiert)
    }

    fun downloadAlbum() {
        // Does nothing while the album is loading or after loading failed.
        val album = _state.value.album ?: return
        viewModelScope.launch {
            try {
                offlineRepo.enqueueGroup(GroupType.ALBUM, album.id, album.name, album.coverArt, album.song)
            } catch (e: Throwable) {
                Log.e("AlbumViewModel", "enqueueGroup failed", e)
            }
        }
    }
}
