/*
 * Serializable model pairing a name with artists, defaulting to an empty list when the artist
 * field is absent.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ArtistIndex(
    val name: String,
    val artist: List<Artist> = emptyList()
)
