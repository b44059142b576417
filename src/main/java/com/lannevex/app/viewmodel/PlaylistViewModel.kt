/*
 * Backs the playlist detail screen: it reads the playlist id from the saved navigation state,
 * loads the playlist through MusicRepository and publishes everything the screen shows as one
 * PlaylistUiState flow. Edits such as rename, cover changes and song removal go to the server
 * first and then patch the cached playlist in state. They do not reload it, except after a cover
 * upload. Offline status comes from OfflineRepository as two further flows, matched to this
 * playlist by a group id of "playlist:" plus the playlist id.
 */
package com.lannevex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.lannevex.app.api.model.PlaylistWithSongs
import com.lannevex.app.data.LibraryIntent
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.getApp
import com.lannevex.app.offline.DownloadGroupEntity
import com.lannevex.app.offline.DownloadState
import com.lannevex.app.offline.GroupType
import com.lannevex.app.offline.OfflineRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PlaylistViewModel(
    app: Application,
    savedState: SavedStateHandle,
) : AndroidViewModel(app) {

    private val repo: MusicRepository = app.getApp().repository
    private val offlineRepo: OfflineRepository = app.getApp().offlineRepository
    /**
     * Null when the "playlistId" argument is missing; each action except downloadPlaylist returns
     * early in that case.
     */
    internal val playlistId: String? = savedState.get<String>("playlistId")

    private val _state = MutableStateFlow(PlaylistUiState())
    val state: StateFlow<PlaylistUiState> = _state

    /**
     * The group is picked from all groups by exact id match, so it is null until this playlist has
     * been enqueued once.
     */
    val downloadGroup: StateFlow<DownloadGroupEntity?> = offlineRepo
        .allGroupsFlow
        .map { groups -> groups.firstOrNull { it.groupId == "playlist:${playlistId}" } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Stays true while at least one track of the group is still queued or downloading.
     * WhileSubscribed(5_000) keeps the upstream running for five seconds after the last collector
     * leaves, so a quick configuration change does not restart it.
     */
    val isDownloading: StateFlow<Boolean> = offlineRepo
        .tracksForGroupFlow("playlist:${playlistId}")
        .map { tracks -> tracks.any { it.state == DownloadState.QUEUED || it.state == DownloadState.DOWNLOADING } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    init {
        load()
        // Benutzername in den State übernehmen
        viewModelScope.launch {
            // A failing credentials lookup is swallowed here and leaves an empty username.
            val u = runCatching { repo.credentialsFlow().first().username }.getOrDefault("")
            _state.value = _state.value.copy(currentUser = u)
        }
    }

    fun load() {
        val id = playlistId
        // A blank or missing id sets an error at once and launches no coroutine.
        if (id.isNullOrBlank()) {
            _state.value = PlaylistUiState(error = "Keine Playlist-ID übergeben")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val pl = repo.getPlaylist(id)
                // Success and failure both build a new state object instead of copying, so
                // isLoading and error end up in a known state either way.
                _state.value = PlaylistUiState(playlist = pl, isLoading = false)
            } catch (e: Exception) {
                _state.value = PlaylistUiState(error = e.message ?: e.toString(), isLoading = false)
            }
        }
    }

    fun rename(newName: String, newComment: String? = null) {
        val id = playlistId ?: return
        val pl = _state.value.playlist ?: return
        val trimmed = newName.trim()
        if (trimmed.isBlank()) return
        // A null newComment keeps the current comment, while an empty string after trimming
        // replaces it. For example, ("  Mix ", null) saves "Mix" with the old comment.
        val comment = newComment?.trim() ?: pl.comment
        viewModelScope.launch {
            _state.value = _state.value.copy(isSaving = true)
            try {
                repo.updatePlaylistMeta(id, trimmed, comment)
                // The flag is raised only after the server call returned without throwing.
                LibraryIntent.playlistsGeaendert = true
                // The cached playlist is patched locally instead of being fetched again.
                _state.value = _state.value.copy(
                    playlist = pl.copy(name = trimmed, comment = comment),
                    isSaving = false,
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(isSaving = false, error = e.message)
            }
        }
    }

    fun delete() {
        val id = playlistId ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(isSaving = true)
            try {
                repo.deletePlaylist(id)
                LibraryIntent.playlistsGeaendert = true
                // deleted lets the screen react, for example by navigating away; the state
                // itself is not cleared.
                _state.value = _state.value.copy(isSaving = false, deleted = true)
            } catch (e: Exception) {
                _state.value = _state.value.copy(isSaving = false, error = e.message)
            }
        }
    }

    /** Uploads a new cover art image and reloads the playlist. */
    fun uploadCover(imageBytes: ByteArray, mimeType: String) {
        val id = playlistId ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(isSaving = true)
            try {
                repo.uploadPlaylistCover(id, imageBytes, mimeType)
                LibraryIntent.playlistsGeaendert = true
                // Reload playlist after upload
                val pl = repo.getPlaylist(id)
                _state.value = _state.value.copy(playlist = pl, isSaving = false)
            } catch (e: Exception) {
                _state.value = _state.value.copy(isSaving = false, error = e.message)
            }
        }
    }

    /** Removes the cover art. */
    fun removeCover() {
        val id = playlistId ?: return
        val pl = _state.value.playlist ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(isSaving = true)
            try {
                repo.removePlaylistCover(id)
                LibraryIntent.playlistsGeaendert = true
                // Clearing coverArt locally mirrors the server change without another fetch.
                _state.value = _state.value.copy(
                    playlist = pl.copy(coverArt = null),
                    isSaving = false,
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(isSaving = false, error = e.message)
            }
        }
    }

    fun downloadPlaylist() {
        val pl = _state.value.playlist ?: return
        viewModelScope.launch {
            try {
                // This uses the loaded playlist's own id and entries rather than playlistId, so it
                // does nothing until load has succeeded.
                offlineRepo.enqueueGroup(GroupType.PLAYLIST, pl.id, pl.name, pl.coverArt, pl.entry)
            } catch (t: Throwable) {
                android.util.Log.e("PlaylistViewModel", "downloadPlaylist failed", t)
                _state.value = _state.value.copy(error = t.message ?: t.toString())
            }
        }
    }

    fun removeSong(index: Int) {
        val id = playlistId ?: return
        val pl = _state.value.playlist ?: return
        // Out-of-range positions are ignored. With five entries, only indices 0 through 4 pass.
        if (index < 0 || index >= pl.entry.size) return
        viewModelScope.launch {
            try {
                repo.removeSongsFromPlaylist(id, listOf(index))
                LibraryIntent.playlistsGeaendert = true
                // The same position is removed from the snapshot taken before launch. For example,
                // index 2 of five songs leaves four songs and sets songCount to 4.
                val newSongs = pl.entry.toMutableList().also { it.removeAt(index) }
                _state.value = _state.value.copy(playlist = pl.copy(songCount = newSongs.size, entry = newSongs))
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message)
            }
        }
    }
}
