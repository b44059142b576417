/*
 * Serializable holder for song, album and artist lists; each list decodes as empty when its field
 * is absent.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Starred2(
    val song: List<Song> = emptyList(),
    val album: List<Album> = emptyList(),
    val artist: List<Artist> = emptyList()
)
