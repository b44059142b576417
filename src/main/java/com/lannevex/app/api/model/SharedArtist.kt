package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * An artist both users of a comparison played, with each user's play count.
 */
@Serializable
data class SharedArtist(
    val name: String? = null,
    val artistId: String? = null,
    val playsA: Int = 0,
    val playsB: Int = 0,
)
