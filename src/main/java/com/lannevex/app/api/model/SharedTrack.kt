package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * A track both users of a comparison played, with each user's play count.
 */
@Serializable
data class SharedTrack(
    val songId: String? = null,
    val title: String? = null,
    val artist: String? = null,
    val albumId: String? = null,
    val coverArt: String? = null,
    val playsA: Int = 0,
    val playsB: Int = 0,
)
