package com.lannevex.app.viewmodel

import android.app.Application
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannevex.app.getApp
import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.ItunesItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ExploreViewModel(app: Application) : AndroidViewModel(app) {
    // Internal so the work functions launched from this ViewModel can reach the repository & state.
    internal val repo     = app.getApp().repository
    private val player    = app.getApp().playerController
    private val preview   = app.getApp().previewController

    internal val _state = MutableStateFlow(ExploreUiState(chartsLoading = true))
    val state: StateFlow<ExploreUiState> = _state

    // Search tab scroll position, kept across tab switches.
    val searchListState: LazyListState = LazyListState()

    //# Library all-albums screen
    val allAlbumsGrid: LazyGridState = LazyGridState()
    // Kept in the ViewModel so the query outlives the screen's composition.
    val allAlbumsQuery: MutableState<String> = mutableStateOf("")

    /**
     * Charts start loading on creation, matching the initial chartsLoading = true.
     */
    init { loadCharts() }

    //# Observe preview state
    init {
        viewModelScope.launch {
            preview.state.collect(PreviewStateCollector(this@ExploreViewModel))
        }
    }

    // ── Tab ───────────────────────────────────────────────────────────────
    fun selectTab(tab: ExploreTab) { _state.value = _state.value.copy(tab = tab, albumTracks = null) }

    // ── Search ────────────────────────────────────────────────────────────
    private var searchJob: Job? = null

    fun onQueryChange(q: String) {
        // Any open album sheet is closed as the query changes.
        _state.value = _state.value.copy(query = q, albumTracks = null)
        searchJob?.cancel()
        // A blank query clears results immediately and schedules no search, after the pending one
        // is already cancelled (with a request in flight, its loading flag too).
        if (q.isBlank()) { _state.value = _state.value.copy(artists = emptyList(), albums = emptyList(), tracks = emptyList(), isLoading = false); return }
        // Debounce: each keystroke cancels the pending job, so only a query left untouched for 350
        // ms reaches search().
        searchJob = viewModelScope.launch { delay(350); search(q) }
    }

    private fun search(q: String) {
        // Strips leading symbols so a query like "#1 hits" searches "1 hits"; if nothing
        // alphanumeric remains, the raw query is sent unchanged rather than an empty term.
        val term = q.dropWhile { !it.isLetterOrDigit() }.trim().ifBlank { q }
        // Kept as searchJob, so the next query change cancels the request in flight too.
        searchJob = viewModelScope.launch {
            // Any earlier error is cleared when a new search starts, so a stale message does not
            // linger over fresh results.
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val r = ItunesClient.search(term)
                val artists = r.results.filter { it.wrapperType == "artist" }
                _state.value = _state.value.copy(
                    artists  = artists,
                    albums   = r.results.filter { it.wrapperType == "collection" },
                    tracks   = r.results.filter { it.wrapperType == "track" && it.kind == "song" },
                    isLoading = false,
                )
                // Fill in missing artist artwork
                enrichArtistArt(artists)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    private fun enrichArtistArt(artists: List<ItunesItem>) {
        // Only launch when some named artist still lacks artwork.
        if (artists.none { it.artworkUrl100.isNullOrBlank() && it.artistName != null }) return
        viewModelScope.launch {
            enrichArtistArtWork(artists)
        }
    }

    // ── Album ─────────────────────────────────────────────────────────────
    fun loadAlbum(album: ItunesItem) {
        // Albums without a collection id cannot be looked up and are ignored.
        val id = album.collectionId ?: return
        viewModelScope.launch {
            // Previous tracks are cleared before loading so the sheet never shows another album's
            // tracks under the new title.
            _state.value = _state.value.copy(
                albumTracks = null, albumTitle = album.collectionName ?: "",
                selectedAlbum = album, isLoading = true,
            )
            try {
                val tracks = ItunesClient.lookupAlbum(id)
                _state.value = _state.value.copy(albumTracks = tracks, isLoading = false)
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    fun dismissAlbum() { _state.value = _state.value.copy(albumTracks = null, selectedAlbum = null) }

    fun openArtistOfAlbum(album: ItunesItem) {
        // Both artist id and name are required to build the artist item; otherwise nothing
        // happens.
        val artistId = album.artistId ?: return
        val artistName = album.artistName ?: return
        // Close any open sheets first so the new screen replaces them, not nested dialogs
        _state.value = _state.value.copy(albumTracks = null, selectedAlbum = null, partialAlbum = null)
        openArtistDetail(ItunesItem(wrapperType = "artist", artistId = artistId, artistName = artistName))
    }

    // ── Artist full-page ──────────────────────────────────────────────────
    fun openArtistAllAlbums(title: String) {
        _state.value = _state.value.copy(artistAllAlbumsTitle = title)
    }
    fun closeArtistAllAlbums() { _state.value = _state.value.copy(artistAllAlbumsTitle = null) }

    fun openArtistDetail(artist: ItunesItem) {
        _state.value = _state.value.copy(
            artistDetail = ItunesArtistState(artist, isLoading = true),
            artistAllAlbumsTitle = null,  // close any open all-albums screen
        )
        viewModelScope.launch { loadArtistDetail(artist, this@ExploreViewModel) }
    }

    /** Returns iAlbums enriched from the matching ndAlbums, or iAlbums itself when nothing changed. */
    internal suspend fun enrichPartialCounts(ndAlbums: List<Album>, iAlbums: List<ItunesItem>): List<ItunesItem> {
        // Either list empty means no match is possible, so the input is returned as-is.
        if (ndAlbums.isEmpty() || iAlbums.isEmpty()) return iAlbums
        // Albums without a track count that exist in the library get their count looked up
        // (LookupMissingTrackCounts.kt); changed is set only when a lookup filled one in.
        val changed = AtomicBoolean()
        val out = lookupMissingTrackCounts(iAlbums, ndAlbums, changed)
        // Returning the original list instance when nothing changed lets callers detect "no
        // enrichment" by identity and avoid a needless state update.
        return if (changed.get()) out else iAlbums
    }

    fun closeArtistDetail() {
        _state.value = _state.value.copy(artistDetail = null, artistAllAlbumsTitle = null, partialAlbum = null)
    }

    // ── Partial album enrichment ──────────────────────────────────────────
    fun loadPartialAlbum(nd: Album, ia: ItunesItem) {
        _state.value = _state.value.copy(
            partialAlbum = PartialAlbumState(
                ndAlbum = nd, itunesAlbum = ia, isLoading = true,
            )
        )
        viewModelScope.launch {
            coroutineScope {
                loadPartialAlbum(this@ExploreViewModel, nd, ia)
            }
        }
    }

    fun dismissPartialAlbum() { _state.value = _state.value.copy(partialAlbum = null) }

    fun showDownloadSheet(item: ItunesItem) {
        _state.value = _state.value.copy(downloadItem = item)
    }
    fun dismissDownloadSheet() {
        _state.value = _state.value.copy(downloadItem = null)
    }

    fun downloadItem(item: ItunesItem, type: String, onDone: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            downloadItemWork(item, type, onDone)
        }
    }

    private fun loadCharts() {
        viewModelScope.launch {
            try {
                val charts = ItunesClient.topAlbums()
                _state.value = _state.value.copy(charts = charts, chartsLoading = false)
            } catch (e: Exception) {
                // Chart failures only stop the loading indicator; no error is surfaced.
                _state.value = _state.value.copy(chartsLoading = false)
            }
        }
    }

    //# Preview playback
    fun togglePreview(track: ItunesItem) {
        // Tracks without a preview URL or track id are ignored.
        val url = track.previewUrl ?: return
        val id  = track.trackId ?: return
        // Pause main player
        player.pause()
        // Missing track or artist names are passed as empty strings; artwork may stay null.
        preview.toggle(id, url, track.trackName ?: "", track.artistName ?: "", track.artworkUrl100)
    }

    fun stopPreview() = preview.stop()

    companion object {
        /** Titles are compared lowercased with every non-letter, non-digit removed, so "Abbey Road
         * (Remastered)" and "abbeyroad(remastered)" match, while differing words still do not. */
        fun norm(s: String?) = (s ?: "").lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "")
    }
}
