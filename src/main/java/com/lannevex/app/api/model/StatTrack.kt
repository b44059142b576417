package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to null or zero.
 */
@Serializable
data class StatTrack(
    val songId: String = "",
    val title: String? = null,
    val artist: String? = null,
    val albumId: String? = null,
    val coverArt: String? = null,
    val plays: Int = 0,
    val seconds: Long = 0,
)
