/*
 * Starts a backend download for an iTunes item and reports the outcome to onDone with a German
 * status message. A failed or blank backend URL lookup ends early without a request. Otherwise a
 * DownloadRequest is sent through a short-lived ImporterClient, and on success a notification poll
 * starts for the same job id.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.ImporterClient
import com.lannevex.app.api.model.DownloadRequest
import com.lannevex.app.api.model.ItunesItem
import com.lannevex.app.data.NotificationStore

suspend fun ArtistViewModel.downloadItem(onDone: (Boolean, String) -> Unit, item: ItunesItem, type: String) {
    val backendUrl = runCatching { repo.getBackendUrl() }.getOrDefault("")
    if (backendUrl.isBlank()) { onDone(false, "Kein Backend konfiguriert — bitte in Einstellungen eintragen"); return }
    val id = "job_${System.currentTimeMillis()}"
    // Swaps the 100x100bb size token for 600x600bb to ask for larger artwork; a URL without that
    // token stays unchanged, and null stays null.
    val artUrl = item.artworkUrl100?.replace("100x100bb", "600x600bb")
    // Any type other than "artist" or "album" builds a track request.
    val req: DownloadRequest = when (type) {
        "artist" -> DownloadRequest(jobId = id, type = "artist",
            title = item.artistName ?: "Unknown", artist = item.artistName, artworkUrl = artUrl)
        "album" -> DownloadRequest(jobId = id, type = "album",
            title = item.collectionName ?: item.artistName ?: "Unknown",
            artist = item.artistName, artworkUrl = artUrl,
            deezerTrackId = item.collectionId, itunesCollectionId = item.collectionId)
        else -> DownloadRequest(jobId = id, type = "track",
            title = item.trackName ?: item.collectionName ?: "Unknown",
            artist = item.artistName, album = item.collectionName, artworkUrl = artUrl,
            deezerTrackId = item.trackId, itunesCollectionId = item.collectionId)
    }
    val client = ImporterClient(backendUrl)
    runCatching { client.download(req) }
        .onSuccess { NotificationStore.startPoll(backendUrl, id, req.title, req.artist ?: ""); onDone(true, "✓ Download gestartet") }
        .onFailure { e -> onDone(false, "Backend nicht erreichbar: ${e.message}") }
    client.close()
}
