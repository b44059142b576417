package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * A Subsonic song ("child"). Only id and title are required; everything else defaults to null so
 * partial payloads and locally built songs (offline, queue restore) decode and construct alike.
 * Duration is in seconds, starred is the server's timestamp when the song is starred, playCount the
 * server's count of the user's plays.
 */
@Serializable
data class Song(
    val id: String,
    val title: String,
    val album: String? = null,
    val albumId: String? = null,
    val artist: String? = null,
    val artistId: String? = null,
    val track: Int? = null,
    val year: Int? = null,
    val genre: String? = null,
    val coverArt: String? = null,
    val duration: Int? = null,
    val suffix: String? = null,
    val contentType: String? = null,
    val bitRate: Int? = null,
    val size: Long? = null,
    val starred: String? = null,
    val playCount: Int? = null,
)
