package com.lannevex.app.viewmodel

import android.app.Application
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.lannevex.app.getApp
import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.ArtistOverride
import com.lannevex.app.api.model.ItunesItem
import com.lannevex.app.data.StarState
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ArtistViewModel(
    app: Application,
    savedState: SavedStateHandle,
) : AndroidViewModel(app) {

    internal val repo = getApp(app).repository
    private val player = getApp(app).playerController
    private val preview = getApp(app).previewController
    private val artistId: String? = savedState["artistId"]

    internal val _state = MutableStateFlow(ArtistUiState())
    val state: StateFlow<ArtistUiState> = _state

    val pageListState = LazyListState()
    val allAlbumsGrid = LazyGridState()
    val allAlbumsQuery = mutableStateOf("")

    init {
        if (artistId.isNullOrBlank()) {
            _state.value = ArtistUiState(isLoading = false, error = "Keine Künstler-ID übergeben")
        } else {
            load()
        }
        // Mirror the preview player's state into the UI state.
        viewModelScope.launch {
            preview.state.collect { ps ->
                _state.value = _state.value.copy(
                    previewingId = if (ps.isPlaying) ps.trackId else null,
                    previewPlayer = PreviewPlayerState(
                        isPlaying = ps.isPlaying,
                        positionMs = ps.positionMs,
                        durationMs = if (ps.durationMs > 0) ps.durationMs.toInt() else 30_000,
                        title = ps.title,
                        artist = ps.artist,
                        artUrl = ps.artworkUrl,
                    ),
                )
            }
        }
    }

    // ───────────────── star / follow ─────────────────
    fun folgenUmschalten(artistId: String, aktuellMarkiert: Boolean) {
        StarState.toggle(repo, viewModelScope, artistId, aktuellMarkiert)
    }

    // ───────────────── load ─────────────────
    fun load() {
        val id = artistId ?: return
        viewModelScope.launch {
            // Each load replaces the whole state, so results from an earlier load are discarded.
            _state.value = ArtistUiState(isLoading = true, itunesLoading = true)
            try {
                // Coroutines parallel: getArtist + artistInfo gleichzeitig, as children of
                // coroutineScope, so a failure is thrown here instead of cancelling the launch.
                val (artist, info) = coroutineScope {
                    val artistDeferred = async { repo.getArtist(id) }
                    val infoDeferred = async { repo.getArtistInfo(id) }

                    // Both requests already run concurrently; awaiting the artist first only orders
                    // the results, and a failure in either one lands in the catch below.
                    artistDeferred.await() to infoDeferred.await()
                }

                // Top songs, deduplicated by (title, album)
                val topDeferred = async {
                    // A failed top-songs request yields an empty list instead of failing the whole
                    // page load.
                    runCatching { repo.getTopSongs(artist.name, artist.id) }.getOrElse { emptyList() }
                }
                // Pinned artist override
                val pinDeferred = async {
                    repo.getArtistOverride(artist.id)
                }

                val rawTop = topDeferred.await()
                // The filter keeps the first song for each lowercased "title|album" key;
                // HashSet.add returns false for a key already seen, which drops later duplicates
                // in their original order.
                val seen = HashSet<String>()
                val top = rawTop.filter { s ->
                    val key = "${s.title}|${s.album}".lowercase()
                    seen.add(key)
                }
                val pin = pinDeferred.await()
                val artUrl = pin?.image?.takeIf { it.isNotBlank() }
                _state.value = ArtistUiState(
                    isLoading = false,
                    artist = artist,
                    info = info,
                    topSongs = top,
                    itunesLoading = true,
                    pin = pin,
                    pinnedImage = artUrl,
                )
                // iTunes data for the artist
                launch { loadArtistItunes(artist, pin) }
                // Additional artist data
                launch { loadConcerts(artist) }
            } catch (e: Exception) {
                _state.value = ArtistUiState(
                    isLoading = false,
                    error = e.message ?: e.toString(),
                    itunesLoading = false,
                )
            }
        }
    }

    // ═══════════════ iTunes / Deezer data fetch ═══════════════

    /** Loads the iTunes albums and tracks of the artist. With a usable [override] its Deezer ID is used
     * directly (plus related artists); otherwise the best matching iTunes artist for [artistName] is searched. */
    internal suspend fun loadItunesData(artistName: String, override: ArtistOverride? = null) {
        // ═══ pinned Künstlers ═══
        if (override != null) {
            // A pin whose ID is not numeric is treated like no pin and falls through to the name
            // search.
            val deezerId = override.deezerArtistId?.toLongOrNull()
            if (deezerId != null) {
                _state.value = _state.value.copy(
                    fanCount = override.fanCount ?: _state.value.fanCount,
                    pinnedImage = override.image.takeIf { it.isNotBlank() }
                        ?: _state.value.pinnedImage,
                )

                coroutineScope {
                    val albumsD = async { fetchItunesAlbums(deezerId) }
                    val tracksD = async { fetchItunesTracks(deezerId) }
                    val relatedD = async { relatedArtists(deezerId) }
                    // The three fetches run in parallel, and all three results are written in one
                    // state update, so the UI never sees albums without tracks. They are awaited
                    // before the state is read, so updates made meanwhile (concerts) are kept.
                    val (albums, tracks, related) = Triple(albumsD.await(), tracksD.await(), relatedD.await())
                    _state.value = _state.value.copy(
                        iAlbums = albums,
                        iTracks = tracks,
                        itunesLoading = false,
                        pinnedRelated = related,
                    )
                }

                enrichPartialCounts()
                return
            }
        }
        // Related artists come only from a pinned ID, so the search path clears any left over from
        // an earlier pin.
        _state.value = _state.value.copy(pinnedRelated = emptyList())

        // ═══ No pin — iTunes Search-Pfad ═══

        val iSearchResp = runCatching {
            ItunesClient.search(artistName, entity = "musicArtist", limit = 5)
        }.getOrNull()
        val iArtistCandidates = iSearchResp?.results?.filter { it.wrapperType == "artist" }.orEmpty()

        // Lowercase and keep only letters and numbers.
        fun norm(s: String?): String = (s ?: "").lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "")

        val wanted = norm(artistName)
        // Candidates are tried in order: exact normalized match, then name containment in either
        // direction (case-insensitive), then simply the first result.
        val iArtist = iArtistCandidates.firstOrNull { norm(it.artistName) == wanted }
            ?: iArtistCandidates.firstOrNull { cand ->
                val cName = cand.artistName ?: return@firstOrNull false
                cName.contains(artistName, ignoreCase = true) ||
                    artistName.contains(cName, ignoreCase = true)
            }
            ?: iArtistCandidates.firstOrNull()

        val iArtistId = iArtist?.artistId

        val fans = iArtist?.fanCount
        // A missing fan count keeps the previous value rather than clearing it.
        if (fans != null) {
            _state.value = _state.value.copy(fanCount = fans)
        }

        // Without a matching iTunes artist the loading flag is cleared and the album and track
        // lists keep their previous values.
        if (iArtistId == null) {
            _state.value = _state.value.copy(itunesLoading = false)
            return
        }

        coroutineScope {
            val albumsD = async { fetchItunesAlbums(iArtistId) }
            val tracksD = async { fetchItunesTracks(iArtistId) }
            val (albums, tracks) = albumsD.await() to tracksD.await()
            _state.value = _state.value.copy(
                iAlbums = albums,
                iTracks = tracks,
                itunesLoading = false,
            )
        }

        enrichPartialCounts()
    }

    /** Refines the iTunes albums using the library albums of the artist. */
    private suspend fun enrichPartialCounts() {
        // Refinement needs both lists; with either one empty the iTunes albums are left unchanged.
        val nd = _state.value.artist?.album ?: return
        val iList = _state.value.iAlbums
        if (nd.isEmpty() || iList.isEmpty()) return
        val enriched = enrichAlbums(iList, nd) { ExploreViewModel.norm(it) }
        _state.value = _state.value.copy(iAlbums = enriched)
    }

    /** Opens the sub-album sheet and loads its tracks via iTunes lookup; an empty list on failure. */
    fun loadSubAlbum(album: ItunesItem) {
        val id = album.collectionId ?: return
        _state.value = _state.value.copy(
            subAlbumItem = album,
            subAlbumTitle = album.collectionName ?: "",
            subAlbumTracks = null,
        )

        // Tracks stay null while loading, which tells the sheet apart from an empty result.
        viewModelScope.launch {
            val tracks = runCatching { ItunesClient.lookupAlbum(id) }
                .getOrElse { emptyList() }
            _state.value = _state.value.copy(subAlbumTracks = tracks)
        }
    }

    /** 2nd-Sheet zu. */

    fun dismissSubAlbum() {
        _state.value = _state.value.copy(subAlbumItem = null, subAlbumTitle = "", subAlbumTracks = null)
    }

    /** Opens the partial album sheet for the library album [nd] and the iTunes album [ia] and loads its details. */

    fun loadPartialAlbum(
        nd: Album,
        ia: ItunesItem,
    ) {
        _state.value = _state.value.copy(
            partialAlbum = PartialAlbumState(nd, ia, isLoading = true),
        )

        viewModelScope.launch {
            loadPartialAlbumDetails(nd, ia)
        }
    }

    /** PartialAlbum-Detail-Sheet zu. */

    fun dismissPartialAlbum() {
        _state.value = _state.value.copy(partialAlbum = null)
    }

    // ═══════════════ KünstlerSeite only actions ═══════════════

    /** Collects the songs of all albums of the artist, one album after another, for shuffled playback.
     * Albums that fail to load are skipped. */

    fun shuffleAll() {
        val artist = _state.value.artist ?: return
        // The flag stops a second tap from starting a parallel collection while one is running.
        if (_state.value.isShuffling) return
        viewModelScope.launch {
            _state.value = _state.value.copy(isShuffling = true)
            // Albums load one after another; an album that fails contributes no songs.
            val allSongs = artist.album.flatMap { album ->
                runCatching { repo.getAlbum(album.id).song }.getOrElse { emptyList() }
            }
            _state.value = _state.value.copy(
                pendingShufflePlay = if (allSongs.isEmpty()) null else allSongs,
                isShuffling = false,
            )
        }
    }

    /** Clears the pending shuffle queue once it has been consumed. */

    fun consumeShufflePlay() {
        _state.value = _state.value.copy(pendingShufflePlay = null)
    }

    /** Opens the events sheet. */

    fun openEventsSheet() {
        _state.value = _state.value.copy(showEventsSheet = true)
    }

    fun dismissEventsSheet() {
        _state.value = _state.value.copy(showEventsSheet = false)
    }

    /** Open download picker for a Song/Album. */

    fun showDownloadSheet(item: ItunesItem) {
        _state.value = _state.value.copy(downloadSheetItem = item)
    }

    fun dismissDownloadSheet() {
        _state.value = _state.value.copy(downloadSheetItem = null)
    }

    fun downloadItem(item: ItunesItem, type: String, onDone: (success: Boolean, message: String) -> Unit) {
        viewModelScope.launch {
            downloadItem(onDone, item, type)
        }
    }

    // ═══════════════ Preview audio ═══════════════

    /** Plays or stops the iTunes preview of [track]; pauses the main player first. */

    fun togglePreview(track: ItunesItem) {
        val url = track.previewUrl ?: return
        val id = track.trackId ?: return
        // The main player is paused so the preview never plays over it.
        player.pause()
        preview.toggle(
            trackId = id,
            url = url,
            title = track.trackName.orEmpty(),
            artist = track.artistName.orEmpty(),
            artworkUrl = track.artworkUrl100,
        )
    }

    fun stopPreview() {
        preview.stop()
    }

    // ═══════════════ PIN core ═══════════════

    /** Opens the pin picker and searches iTunes for artist candidates matching the current artist name. */

    fun openPinPicker() {
        _state.value = _state.value.copy(
            showPinPicker = true,
            pinCandidates = emptyList(),
            pinSearching = true,
        )

        // Without an artist name the picker stays open in its loading state with no candidates.
        val name = _state.value.artist?.name ?: return
        viewModelScope.launch {
            val resp = runCatching { ItunesClient.search(name, entity = "musicArtist", limit = 8) }
                .getOrNull()
            val candidates = resp?.results?.filter { it.wrapperType == "artist" } ?: emptyList()
            _state.value = _state.value.copy(
                pinCandidates = candidates,
                pinSearching = false,
            )
        }
    }

    fun dismissPinPicker() {
        _state.value = _state.value.copy(showPinPicker = false)
    }

    /** Pins [item] as the artist override and reloads the data. */

    fun pinCandidate(item: ItunesItem) {
        // The iTunes artist ID is stored in the deezerArtistId field; loadItunesData later reads
        // it back from there as a Long.
        val id = item.artistId?.toString() ?: return
        applyPin(
            ArtistOverride(
                deezerArtistId = id,
                name = item.artistName ?: _state.value.artist?.name.orEmpty(),
                image = item.artworkUrl100.orEmpty(),
                fanCount = item.fanCount,
            ),
        )
    }

    /** Pins an artist from a Deezer link or ID; [onResult] gets false if the input can't be parsed. */
    fun pinByLink(raw: String, onResult: (Boolean) -> Unit) {
        // Input that is not a link with "artist/<digits>" and not all digits, or is too long for a
        // Long, is rejected at once.
        val deezerId = parseDeezerArtistId(raw)?.toLongOrNull()
        if (deezerId == null) {
            onResult(false)
            return
        }
        viewModelScope.launch {
            pinByLink(deezerId, onResult)
        }
    }

    /** Library ID of the artist whose trimmed, lowercased name equals the one of [name]; null if none. */
    suspend fun libraryArtistId(name: String?): String? {
        // Name comparison ignores case and surrounding whitespace; a blank name never matches.
        val key = name?.trim()?.lowercase() ?: return null
        if (key.isEmpty()) return null
        return runCatching { repo.search(key) }.getOrNull()
            ?.artist?.firstOrNull { it.name.trim().lowercase() == key }?.id
    }

    /** Removes the pin and reloads the iTunes data by name. */

    fun clearPin() {
        val id = artistId ?: return
        viewModelScope.launch {
            // Removing the override is best effort; the UI drops the pin even if the repository
            // call fails.
            runCatching { repo.removeArtistOverride(id) }
            _state.value = _state.value.copy(
                itunesLoading = true,
                pin = null,
                pinnedImage = null,
                showPinPicker = false,
            )
            loadItunesData(_state.value.artist?.name.orEmpty())
        }
    }

    // ═══════════════ private helpers ═══════════════

    internal fun applyPin(ov: ArtistOverride) {
        val id = artistId ?: return
        viewModelScope.launch {
            // Saving the override is best effort; the pin is shown and used even if storing it
            // fails.
            runCatching { repo.setArtistOverride(id, ov) }
            _state.value = _state.value.copy(
                itunesLoading = true,
                pin = ov,
                pinnedImage = ov.image.takeIf { it.isNotBlank() },
                showPinPicker = false,
            )
            loadItunesData(_state.value.artist?.name.orEmpty(), ov)
        }
    }

    /** Accepts a Deezer artist link (".../artist/<id>") or a bare numeric ID; null if neither matches. */
    private fun parseDeezerArtistId(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        // A link match wins over the plain-digits check, so "…/artist/123?x=1" gives "123".
        Regex("""artist/(\d+)""").find(s)?.let { return it.groupValues[1] }
        if (s.matches(Regex("""\d+"""))) return s
        return null
    }
}
