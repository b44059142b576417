/*
 * Holds the library screen's state in one StateFlow and fills it from the repository on demand.
 * Each loader runs in viewModelScope, sets isLoading and clears error before its call, then clears
 * isLoading along with either the data or the error message, so all loaders share those two
 * fields. Playlists and the username load at construction, while albums and artists load only when
 * their tab is selected and their data is still empty. The scroll states live here so grid and
 * list positions survive tab switches.
 */
package com.lannevex.app.viewmodel

import android.app.Application
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannevex.app.getApp
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class LibraryViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = app.getApp().repository

    private val _state = MutableStateFlow(LibraryUiState(isLoading = true))
    val state: StateFlow<LibraryUiState> = _state

    // Scroll-State der LazyGrid – bleibt über Tab-Wechsel erhalten.
    val albumsGridState = LazyGridState()
    // Scroll-State der Künstler-Liste, ebenfalls tabübergreifend erhalten.
    val artistsListState = LazyListState()

    init {
        // Playlisten immer beim Start laden
        loadPlaylists()
        // Username einmalig laden.
        viewModelScope.launch {
            // If reading the credentials fails, runCatching falls back to an empty username
            // instead of failing the coroutine.
            val username = runCatching { repo.credentialsFlow().first().username }
                .getOrDefault("")
            _state.value = _state.value.copy(currentUser = username)
        }
    }

    fun setAlbumSort(sort: AlbumSort) {
        // Picking the current sort again returns early, so the grid is not scrolled back to the
        // top for nothing.
        if (sort == _state.value.albumSort) return
        _state.value = _state.value.copy(albumSort = sort)

        // scrollToItem suspends, hence the launch; after a re-sort the old scroll position would
        // point at a different album, so the grid jumps to the first item.
        viewModelScope.launch { albumsGridState.scrollToItem(0, 0) }
    }

    fun selectTab(tab: LibraryTab) {
        // The tab is stored before any load starts, so the UI switches at once and shows isLoading
        // while data arrives.
        _state.value = _state.value.copy(tab = tab)
        when (tab) {
            // Albums reload only while both lists are empty; for example, if newest loaded but
            // alphabetical failed, the next ALBUMS selection does not retry.
            LibraryTab.ALBUMS -> if (_state.value.albumsByNewest.isEmpty() && _state.value.albumsByName.isEmpty()) loadAlbums()
            LibraryTab.ARTISTS -> if (_state.value.artistIndexes.isEmpty()) loadArtists()
            LibraryTab.PLAYLISTS -> if (_state.value.playlists.isEmpty()) loadPlaylists()
            LibraryTab.OFFLINE -> {}
        }
    }

    /** Lädt bis zu 500 Alben in beide Sortier-Reihenfolgen parallel. */
    private fun loadAlbums() = viewModelScope.launch {
        _state.value = _state.value.copy(isLoading = true, error = null)
        try {
            // Both requests run at the same time, and runCatching keeps a failure in one from
            // throwing out of await and skipping the other result.
            val newestDef = async { runCatching { repo.getRecentAlbums(500) } }
            val azDef = async { runCatching { repo.getAlphaAlbums(500) } }
            val newest = newestDef.await()
            val az = azDef.await()
            // Only a failed newest list counts as an error; a failed alphabetical list becomes an
            // empty list below.
            if (newest.isFailure) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = newest.exceptionOrNull()?.message,
                )
                return@launch
            }
            _state.value = _state.value.copy(
                albumsByNewest = newest.getOrThrow(),
                albumsByName = az.getOrDefault(emptyList()),
                isLoading = false,
            )
        } catch (e: Exception) {
            // Catches anything thrown outside the two runCatching blocks.
            _state.value = _state.value.copy(isLoading = false, error = e.message)
        }
    }

    /**
     * "Nur gefolgte Künstler" Chip-Toggle: lädt beim Aktivieren
     * die favorisierten Künstler via getStarred().
     */
    fun nurGefolgteUmschalten(an: Boolean) {
        // Turning the chip off keeps the loaded gefolgteIds; each time it is turned on, the IDs
        // are fetched again.
        _state.value = _state.value.copy(nurGefolgte = an)
        // IDs erst laden, wenn der Chip aktiv wird.
        if (an) ladeGefolgte()
    }

    private fun ladeGefolgte() = viewModelScope.launch {
        // Failures are dropped silently, so the previous gefolgteIds stay in place; a Set gives
        // quick membership checks when filtering.
        runCatching { repo.getStarred().artist.map { it.id }.toSet() }
            .onSuccess { ids ->
                _state.value = _state.value.copy(gefolgteIds = ids)
            }
    }

    private fun loadArtists() = viewModelScope.launch {
        _state.value = _state.value.copy(isLoading = true, error = null)
        try {
            val idx = repo.getArtists()
            _state.value = _state.value.copy(artistIndexes = idx, isLoading = false)
        } catch (e: Exception) {
            _state.value = _state.value.copy(isLoading = false, error = e.message)
        }
    }

    private fun loadPlaylists() = viewModelScope.launch {
        _state.value = _state.value.copy(isLoading = true, error = null)
        try {
            val pls = repo.getPlaylists()
            _state.value = _state.value.copy(playlists = pls, isLoading = false)
        } catch (e: Exception) {
            _state.value = _state.value.copy(isLoading = false, error = e.message)
        }
    }

    /**
     * Erzeugt eine leere Playlist mit dem gegebenen Namen.
     * onSuccess bekommt die neue Playlist-ID zurück.
     */
    fun createPlaylist(name: String, onSuccess: (String) -> Unit = {}) {
        val cleanName = name.trim()
        // Blank names return without calling the repository or onSuccess.
        if (cleanName.isBlank()) return
        viewModelScope.launch {
            try {
                // Unlike the loaders, this path never touches isLoading.
                val neu = repo.createPlaylist(cleanName, emptyList())
                // Liste neu laden; bei Fehler bleibt die bisherige erhalten.
                val pls = runCatching { repo.getPlaylists() }
                    .getOrElse { _state.value.playlists }
                _state.value = _state.value.copy(playlists = pls)
                // viewModelScope runs on the main dispatcher, so the callback can update UI
                // directly.
                onSuccess(neu.id)
            } catch (e: Exception) {
                // A failed create sets error, but the playlist list stays as it was and onSuccess
                // is not called.
                _state.value = _state.value.copy(error = e.message)
            }
        }
    }

    /**
     * Public entry for a manual refresh; it returns the loader's Job.
     */
    fun reloadPlaylists() = loadPlaylists()
}
