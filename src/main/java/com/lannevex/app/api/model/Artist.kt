package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * A Subsonic artist (ID3). The album list is only filled by getArtist.
 */
@Serializable
data class Artist(
    val id: String,
    val name: String,
    val coverArt: String? = null,
    val albumCount: Int = 0,
    val starred: String? = null,
    val album: List<Album> = emptyList(),
)
