package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * A track the backend resolved from a Spotify, SoundCloud or YouTube link. Everything is optional.
 */
@Serializable
data class ImportTrack(
    val trackName: String? = null,
    val artistName: String? = null,
    val collectionName: String? = null,
    val artworkUrl100: String? = null,
    val previewUrl: String? = null,
    val trackTimeMillis: Long? = null,
)
