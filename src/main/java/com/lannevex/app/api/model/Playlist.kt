package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * A playlist as getPlaylists lists it (without songs).
 */
@Serializable
data class Playlist(
    val id: String,
    val name: String,
    val comment: String? = null,
    val owner: String? = null,
    val songCount: Int = 0,
    val duration: Int? = null,
    val coverArt: String? = null,
)
