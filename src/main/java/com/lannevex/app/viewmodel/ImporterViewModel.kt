/*
 * Drives the import screen: a pasted link is checked against a backend URL from the app settings,
 * resolved through ImporterClient into a track list, and can then be sent as one download job.
 * While the job runs, pollJob updates the job fields of the single ImporterUiState flow every two
 * seconds. When the job finishes, buildPlaylist may look up each track in the library and create a
 * playlist from the matches. Separate collectors copy the settings URL and the global preview
 * state into the same flow, so every writer updates it by copying the current value.
 */
package com.lannevex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannevex.app.getApp
import com.lannevex.app.api.ImporterClient
import com.lannevex.app.api.model.DownloadRequest
import com.lannevex.app.api.model.ImportTrack
import com.lannevex.app.data.NotificationStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Import von Spotify-, YouTube- und SoundCloud-Links über das Backend. Liest die Backend-URL aus den Einstellungen. */
class ImporterViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = getApp(app).repository
    private val player = getApp(app).playerController
    private val preview = getApp(app).previewController
    /**
     * Only this view model writes to this flow; state exposes it read-only to the UI.
     */
    private val _state = MutableStateFlow(ImporterUiState())
    val state: StateFlow<ImporterUiState> = _state

    init {
        viewModelScope.launch {
            // Later changes to the settings update backendUrl, so the next resolve or download
            // uses the new URL.
            repo.appSettingsFlow().collect { s -> _state.value = _state.value.copy(backendUrl = s.backendUrl) }
        }
        // Vorhören-Zustand folgt dem globalen PreviewController
        viewModelScope.launch {
            // previewingId is only set while the controller reports playback; when it pauses or
            // stops, the id becomes null.
            preview.state.collect { p ->
                _state.value = _state.value.copy(previewingId = if (p.isPlaying) p.trackId else null)
            }
        }
    }

    /**
     * The id is the hash of the preview URL, so two tracks with the same URL share an id. A track
     * without a preview URL gets 0.
     */
    fun previewId(track: ImportTrack): Long = track.previewUrl?.hashCode()?.toLong() ?: 0L

    /** Vorhören der einzelnen Spur; pausiert dafür den Player. */
    fun togglePreview(track: ImportTrack) {
        // Tracks without a preview URL do nothing, and the player is not paused.
        val url = track.previewUrl ?: return
        player.pause()
        val id = previewId(track)
        preview.toggle(id, url, track.trackName.orEmpty(), track.artistName.orEmpty(), track.artworkUrl100)
    }

    fun stopPreview() = preview.stop()

    fun setCreatePlaylist(v: Boolean) { _state.value = _state.value.copy(createPlaylist = v) }
    fun setPlaylistName(v: String) { _state.value = _state.value.copy(playlistName = v) }

    fun onLink(v: String) {
        // Changing the link drops any earlier result and error, so a track list from the previous
        // link is never shown for the new one.
        _state.value = _state.value.copy(link = v, platform = ImporterClient.platformFor(v.trim()), resolved = null, error = null)
    }

    fun resolve() {
        val s = _state.value
        val link = s.link.trim()
        if (link.isBlank()) return
        val url = s.backendUrl
        // Validation errors are written onto the snapshot s, and no request is started.
        if (url.isBlank()) {
            _state.value = s.copy(error = "Backend-URL in Einstellungen konfigurieren")
            return
        }
        val platform = ImporterClient.platformFor(link)
        if (platform == null) {
            _state.value = s.copy(error = "Nicht unterstützter Link. Spotify, YouTube oder SoundCloud einfügen.")
            return
        }

        viewModelScope.launch {
            // Clearing resolved here hides the previous list while the request is in flight.
            _state.value = _state.value.copy(isResolving = true, error = null, resolved = null)
            val client = ImporterClient(url)
            try {
                val resolved = client.resolve(platform, link)
                // The backend can answer normally but still carry an error code, which mapError
                // turns into a message.
                if (resolved.error != null) {
                    _state.value = _state.value.copy(isResolving = false, error = mapError(resolved.error))
                } else {
                    _state.value = _state.value.copy(isResolving = false, resolved = resolved)
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isResolving = false,
                    error = "Backend nicht erreichbar: ${e.message}",
                )
            } finally {
                // Each resolve uses its own client and closes it whether the call succeeds or
                // fails.
                client.close()
            }
        }
    }

    /** Schickt die aufgelösten Titel als Download-Job ans Backend und verfolgt dessen Fortschritt. */
    fun downloadAll() {
        val s = _state.value
        val resolved = s.resolved ?: return
        val url = s.backendUrl
        if (url.isBlank() || resolved.tracks.isEmpty()) return

        // The job id comes from the current time, so two downloads started in the same millisecond
        // would share an id.
        val jobId = "job_${System.currentTimeMillis()}"
        viewModelScope.launch {
            // jobTotal starts as the local track count, before the backend reports its own
            // numbers.
            _state.value = _state.value.copy(isDownloading = true, jobStatus = "pending", jobMessage = null, jobTotal = resolved.tracks.size, jobCompleted = 0)
            val client = ImporterClient(url)
            try {
                // Alles außer einem Einzel-Track geht als Playlist ans Backend
                val req = DownloadRequest(
                    jobId = jobId,
                    type = if (resolved.type == "track") "track" else "playlist",
                    name = resolved.name ?: "Import",
                    artist = resolved.artist,
                    coverUrl = resolved.artworkUrl,
                    tracks = resolved.tracks,
                )
                client.download(req)
                // Fortschritt zusätzlich über den NotificationStore verfolgen
                NotificationStore.startPoll(
                    backendUrl = url,
                    jobId = jobId,
                    title = resolved.name ?: "Import",
                    artist = resolved.artist ?: "",
                    navType = resolved.type ?: "",
                    navAlbum = resolved.name.orEmpty(),
                    navArtist = resolved.artist.orEmpty(),
                )
                // On the normal path, pollJob's finally closes the client; the catch below closes
                // it when download or startPoll throws.
                pollJob(client, jobId)
            } catch (e: Exception) {
                _state.value = _state.value.copy(isDownloading = false, jobStatus = "error", jobMessage = "Download fehlgeschlagen: ${e.message}")
                client.close()
            }
        }
    }

    private suspend fun pollJob(client: ImporterClient, jobId: String) {
        try {
            val initial = _state.value
            val playlistName = initial.resolved?.name
            val artistName = initial.resolved?.artist

            // Status alle 2 s abfragen, höchstens 600-mal
            repeat(600) {
                // The loop waits at most 600 × 2 s, which is 20 minutes. A failed status call only
                // skips that round.
                delay(2000)
                val job = runCatching { client.status(jobId) }.getOrNull() ?: return@repeat
                val current = _state.value
                _state.value = current.copy(
                    jobStatus = job.status,
                    jobMessage = job.message,
                    jobCompleted = job.completed ?: current.jobCompleted,
                    jobTotal = job.total ?: current.jobTotal,
                )
                if (job.status == "done" || job.status == "error") {
                    _state.value = _state.value.copy(isDownloading = false)
                    val latest = _state.value
                    // Reads the latest state, so a playlist toggle or name change made during the
                    // download still applies. A single-track import never builds a playlist.
                    if (job.status == "done" && latest.createPlaylist && latest.resolved!!.tracks.size > 1) {
                        buildPlaylist(latest.playlistName.ifBlank { latest.resolved.name ?: "Import" }, latest.resolved.tracks)
                    }
                    return
                }
            }
            // If no done or error status arrives within the 600 rounds, only the downloading flag
            // is cleared; jobStatus keeps its last value.
            _state.value = _state.value.copy(isDownloading = false)
        } finally {
            client.close()
        }
    }

    /**
     * Legt die Import-Playlist in Navidrome an: Bibliotheks-Scan anstoßen, kurz warten, dann
     * jede Spur per Suche nach Künstler+Titel (ersatzweise nur Titel) einem Navidrome-Titel zuordnen.
     */
    private suspend fun buildPlaylist(name: String, tracks: List<ImportTrack>) {
        _state.value = _state.value.copy(playlistStatus = "Navidrome scannt…")
        // A failed scan request is ignored, and a fixed 4 s pause follows in place of waiting for
        // the scan to finish.
        runCatching { repo.startScan() }
        delay(4000)

        // Lowercases the text and drops everything but letters and digits, so "Don't Stop!" and
        // "dont stop" both become "dontstop".
        fun norm(s: String) = s.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "")

        val ids = ArrayList<String>()
        var missing = 0
        for (t in tracks) {
            // Tracks without a title are skipped. They count neither as found nor as missing, but
            // they still count in tracks.size.
            val title = t.trackName ?: continue
            // First searches for artist plus title, then for the title alone. A hit must match the
            // normalized title exactly. A search that throws counts as not found.
            val match = runCatching {
                val query = listOfNotNull(t.artistName, title).joinToString(" ")
                repo.search(query).song.firstOrNull { norm(it.title) == norm(title) }
                    ?: repo.search(title).song.firstOrNull { norm(it.title) == norm(title) }
            }.getOrNull()
            if (match != null) ids += match.id else missing++
            _state.value = _state.value.copy(
                playlistStatus = "Playlist: ${ids.size}/${tracks.size} gefunden…",
            )
        }

        // With no matches at all, no playlist is created and only a status message is shown.
        if (ids.isEmpty()) {
            _state.value = _state.value.copy(
                playlistStatus = "Keine Titel in Navidrome gefunden — Playlist nicht angelegt.",
            )
            return
        }
        // Example: with 8 of 10 tracks found, the status reads "Playlist "Name" angelegt: 8/10
        // Titel (2 nicht gefunden)".
        val result = runCatching { repo.createPlaylist(name, ids) }
        _state.value = _state.value.copy(
            playlistStatus = result.fold(
                onSuccess = {
                    val skipped = if (missing > 0) " ($missing nicht gefunden)" else ""
                    "Playlist \"$name\" angelegt: ${ids.size}/${tracks.size} Titel$skipped"
                },
                onFailure = { "Playlist fehlgeschlagen: ${it.message}" },
            ),
        )
    }

    /**
     * Only the two known codes get German explanations; any other code is shown as it is.
     */
    private fun mapError(code: String): String = when {
        code == "EDITORIAL_PLAYLIST" ->
            "Editorial Playlist: Spotify sperrt eigene kuratierte Playlists. Kopiere sie in eine eigene Playlist und importiere diese."
        code == "RATE_LIMITED" -> "Spotify Rate-Limit erreicht — bitte kurz warten."
        else -> code
    }
}
