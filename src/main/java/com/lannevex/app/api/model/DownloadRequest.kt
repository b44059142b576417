package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Body of POST /api/download. type is "track", "album", "artist" or "playlist"; which of the
 * optional fields are set depends on where the download was started (explore, artist, artist news,
 * importer).
 */
@Serializable
data class DownloadRequest(
    val jobId: String,
    val type: String,
    val title: String = "",
    val artist: String? = null,
    val album: String? = null,
    val name: String? = null,
    val artworkUrl: String? = null,
    val cover: String? = null,
    val coverUrl: String? = null,
    val tracks: List<ImportTrack>? = null,
    val trackId: Long? = null,
    val collectionId: Long? = null,
    val deezerTrackId: Long? = null,
    val deezerAlbumId: Long? = null,
    val deezerArtistId: Long? = null,
    val itunesCollectionId: Long? = null,
)
