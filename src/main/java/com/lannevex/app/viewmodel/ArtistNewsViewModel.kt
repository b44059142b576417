/*
 * Backs a screen showing new releases and concerts of the user's starred artists, fetched from a
 * configured backend, and starts album downloads there. Every load resets the status flags in the
 * shared state flow, then stops early with a flag when no backend URL or no starred artist exists.
 * Release loading also builds a set of normalized artist~album keys already owned, which hatSchon
 * checks.
 */
package com.lannevex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lannevex.app.getApp
import com.lannevex.app.api.ImporterClient
import com.lannevex.app.api.ReleasesClient
import com.lannevex.app.api.model.ArtistRef
import com.lannevex.app.api.model.ArtistRelease
import com.lannevex.app.api.model.DownloadRequest
import com.lannevex.app.data.NotificationStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ArtistNewsViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = app.getApp().repository

    private val _state = MutableStateFlow(ArtistNewsUiState())
    val state: StateFlow<ArtistNewsUiState> = _state

    /**
     * Loads a 90-day release window as soon as the view model is created.
     */
    init { laden(90) }

    fun zeigeReiter(r: NewsReiter) {
        _state.value = _state.value.copy(reiter = r)
        // Concerts load only once per session on switching tabs; later refreshes must call
        // ladeKonzerte directly.
        if (r == NewsReiter.KONZERTE && _state.value.konzerte.isEmpty()) ladeKonzerte()
    }

    /** Releases für ein bestimmtes Zeitfenster (Tage) neu laden. */
    fun setzeTage(tage: Int) = laden(tage)

    fun ladeKonzerte() = viewModelScope.launch {
        // Unlike laden, this keeps the current tab and also clears keinSchluessel.
        _state.value = _state.value.copy(isLoading = true, error = null, keinBackend = false, keineGefolgten = false, keinSchluessel = false)
        try {
            // A failing URL lookup counts as blank, so it shows keinBackend instead of an error.
            val backendUrl = runCatching { repo.getBackendUrl() }.getOrDefault("")
            if (backendUrl.isBlank()) { _state.value = _state.value.copy(isLoading = false, keinBackend = true); return@launch }
            val starred = repo.getStarred()
            val quellen = starred.artist.map { ArtistRef(it.id, it.name) }
            if (quellen.isEmpty()) { _state.value = _state.value.copy(isLoading = false, keineGefolgten = true); return@launch }
            val r = ReleasesClient.konzerte(backendUrl, quellen)
            _state.value = _state.value.copy(konzerte = r.konzerte, keinSchluessel = r.keinSchluessel, isLoading = false)
        } catch (e: Exception) {
            _state.value = _state.value.copy(isLoading = false, error = e.message)
        }
    }

    /**
     * The default is read on each call, so laden() reloads the current window; any call switches
     * back to the releases tab.
     */
    fun laden(tage: Int = _state.value.tage) = viewModelScope.launch {
        _state.value = _state.value.copy(reiter = NewsReiter.RELEASES, tage = tage, isLoading = true, error = null, keinBackend = false, keineGefolgten = false)
        try {
            val backendUrl = runCatching { repo.getBackendUrl() }.getOrDefault("")
            if (backendUrl.isBlank()) { _state.value = _state.value.copy(isLoading = false, keinBackend = true); return@launch }

            // Markierte Künstler als Quellen für den Abgleich
            val starred = repo.getStarred()
            val quellen = starred.artist.map { ArtistRef(it.id, it.name) }
            if (quellen.isEmpty()) { _state.value = _state.value.copy(isLoading = false, keineGefolgten = true); return@launch }

            val r = ReleasesClient.fetch(backendUrl, quellen, tage)

            // Bereits vorhanden: markiert (favoriten) + Bibliothek (selektierte Künstler), gebündelt
            val vorhanden = withContext(Dispatchers.IO) {
                val s = LinkedHashSet<String>()
                starred.album.forEach { s += schluessel(it.artist ?: "", it.name) }
                // Artists are queried in parallel batches of six, e.g. 14 artists give batches of
                // 6, 6 and 2. A failing artist adds nothing and does not abort the others.
                quellen.chunked(6).forEach { b ->
                    b.map { q -> async { runCatching { repo.getArtist(q.id).album.map { schluessel(q.name, it.name) } }.getOrDefault(emptyList()) } }
                        .awaitAll().forEach { s += it }
                }
                s
            }

            // The set of already-owned albums is replaced only together with fresh releases, so a
            // failed load keeps the previous results.
            _state.value = _state.value.copy(releases = r.releases, ohneZuordnung = r.ohneZuordnung, vorhanden = vorhanden, isLoading = false)
        } catch (e: Exception) {
            _state.value = _state.value.copy(isLoading = false, error = e.message)
        }
    }

    /** Release bereits in der Bibliothek/markiert? */
    fun hatSchon(rel: ArtistRelease): Boolean = schluessel(rel.artistName, rel.title) in _state.value.vorhanden

    /** Startet den Album-Download über das Backend und meldet das Ergebnis über onDone. */
    fun herunterladen(rel: ArtistRelease, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val backendUrl = runCatching { repo.getBackendUrl() }.getOrDefault("")
            if (backendUrl.isBlank()) { onDone(false, "Kein Backend konfiguriert"); return@launch }
            // The job id comes from the current time. A blank cover becomes null, and non-numeric
            // album or artist ids become null.
            val req = DownloadRequest(
                jobId = "job_" + System.currentTimeMillis(),
                type = "album",
                title = rel.title,
                artist = rel.artistName,
                cover = rel.cover.ifBlank { null },
                deezerAlbumId = rel.albumId.toLongOrNull(),
                deezerArtistId = rel.deezerArtistId?.toLongOrNull()
            )
            val client = ImporterClient(backendUrl)
            runCatching { client.download(req) }
                .onSuccess {
                    // Job global verfolgen
                    NotificationStore.startPoll(backendUrl, req.jobId, req.title, req.artist ?: "", "album", rel.title, rel.artistName)
                    onDone(true, "✓ Download gestartet")
                }
                .onFailure { onDone(false, "Backend nicht erreichbar: ${it.message}") }
            // Runs after either outcome, since runCatching keeps the download error from escaping.
            client.close()
        }
    }

    private companion object {
        /**
         * Example: "AC/DC" and "Back in Black" give "acdc~~backinblack".
         */
        fun schluessel(kuenstler: String, album: String) = norm(kuenstler) + "~~" + norm(album)
        /**
         * Removal happens after lowercasing, so accented letters are dropped too: "Für" becomes
         * "fr".
         */
        fun norm(s: String) = s.lowercase().replace(Regex("[^a-z0-9]"), "")
    }
}
