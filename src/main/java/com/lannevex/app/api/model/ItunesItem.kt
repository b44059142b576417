package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * The catalogue item the explore and artist screens work with (artist, album or track), in the
 * iTunes search shape; Deezer results are mapped into it (DeezerModels.kt).
 */
@Serializable
data class ItunesItem(
    val wrapperType: String? = null,
    val kind: String? = null,
    val artistId: Long? = null,
    val collectionId: Long? = null,
    val trackId: Long? = null,
    val artistName: String? = null,
    val collectionName: String? = null,
    val trackName: String? = null,
    val artworkUrl100: String? = null,
    val previewUrl: String? = null,
    val trackTimeMillis: Long? = null,
    val trackNumber: Int? = null,
    val releaseDate: String? = null,
    val primaryGenreName: String? = null,
    val trackCount: Int? = null,
    val fanCount: Long? = null,
)
