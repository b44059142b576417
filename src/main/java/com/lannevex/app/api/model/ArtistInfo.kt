package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * getArtistInfo2: every field is optional, an artist without info decodes to ArtistInfo().
 */
@Serializable
data class ArtistInfo(
    val biography: String? = null,
    val smallImageUrl: String? = null,
    val mediumImageUrl: String? = null,
    val largeImageUrl: String? = null,
    val similarArtist: List<Artist> = emptyList(),
)
