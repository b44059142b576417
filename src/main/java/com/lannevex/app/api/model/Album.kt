package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * A Subsonic album (ID3). The song list is only filled by getAlbum; list calls leave it empty.
 */
@Serializable
data class Album(
    val id: String,
    val name: String,
    val artist: String? = null,
    val artistId: String? = null,
    val coverArt: String? = null,
    val songCount: Int = 0,
    val duration: Int? = null,
    val year: Int? = null,
    val genre: String? = null,
    val created: String? = null,
    val starred: String? = null,
    val song: List<Song> = emptyList(),
)
