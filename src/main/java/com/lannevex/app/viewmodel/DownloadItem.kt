/*
 * Builds a download request from a search result and sends it to the configured backend, reporting
 * the outcome through onDone as a success flag and a user-facing message. The backend URL is read
 * first, and a blank or unreadable one ends the work before any request is built. Once the backend
 * accepts the job, progress polling starts under the same job id and title as the request.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.ImporterClient
import com.lannevex.app.api.model.DownloadRequest
import com.lannevex.app.api.model.ItunesItem
import com.lannevex.app.data.NotificationStore

suspend fun ExploreViewModel.downloadItemWork(
    item: ItunesItem, type: String,
    onDone: (Boolean, String) -> Unit
) {
    // An exception from the repository is treated like an empty URL, so both end in the
    // not-configured message.
    val url = runCatching { repo.getBackendUrl() }.getOrDefault("")
    if (url.isBlank()) {
        onDone(false, "Kein Backend konfiguriert — bitte in Einstellungen eintragen")
        return
    }
    // The id is job_ followed by the current millisecond clock value.
    val jobId = "job_${System.currentTimeMillis()}"
    // Swaps the 100x100bb size marker for 600x600bb to ask for larger artwork; a URL without the
    // marker is kept as it is, and null stays null.
    val artwork = item.artworkUrl100?.replace("100x100bb", "600x600bb")
    // Any type other than album or artist becomes a track request; album requests pass the
    // collection id as both track and collection id.
    val req = when (type) {
        "album" -> DownloadRequest(
            jobId = jobId, type = "album",
            title        = item.collectionName ?: item.artistName ?: "Unknown",
            artist       = item.artistName,
            artworkUrl   = artwork,
            trackId      = item.collectionId,
            collectionId = item.collectionId
        )
        "artist" -> DownloadRequest(
            jobId = jobId, type = "artist",
            title      = item.artistName ?: "Unknown",
            artist     = item.artistName,
            artworkUrl = artwork
        )
        else -> DownloadRequest(
            jobId = jobId, type = "track",
            title      = item.trackName ?: item.collectionName ?: "Unknown",
            artist     = item.artistName,
            album      = item.collectionName,
            artworkUrl = artwork,
            trackId    = item.trackId,
            collectionId = item.collectionId
        )
    }
    val client = ImporterClient(url)
    runCatching {
        client.download(req)
    }.onSuccess {
        NotificationStore.startPoll(
            backendUrl = url, jobId = req.jobId, title = req.title, artist = req.artist ?: "",
            navType = type, navAlbum = item.collectionName ?: "", navArtist = item.artistName ?: ""
        )
        onDone(true, "✓ Download gestartet")
    }.onFailure { onDone(false, "Backend nicht erreichbar: ${it.message}") }
    // runCatching catches a failed download, so the client is closed after either outcome.
    client.close()
}
