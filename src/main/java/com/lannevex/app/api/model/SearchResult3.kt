package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * search3: each kind of hit may be missing and then decodes to an empty list.
 */
@Serializable
data class SearchResult3(
    val artist: List<Artist> = emptyList(),
    val album: List<Album> = emptyList(),
    val song: List<Song> = emptyList(),
)
