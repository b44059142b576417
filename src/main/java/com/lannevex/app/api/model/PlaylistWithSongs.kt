package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * A playlist with its songs (getPlaylist, createPlaylist). A playlist without songs has no entry key.
 */
@Serializable
data class PlaylistWithSongs(
    val id: String,
    val name: String,
    val comment: String? = null,
    val owner: String? = null,
    val coverArt: String? = null,
    val songCount: Int = 0,
    val duration: Int? = null,
    val entry: List<Song> = emptyList(),
)
