/*
 * Describes one artist release as a serializable record; every field has a default, so decoding
 * fills in any missing keys.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * If absent from the input, recordType becomes album, while trackCount and deezerArtistId stay
 * null.
 */
@Serializable
data class ArtistRelease(
    val artistId: String = "",
    val artistName: String = "",
    val deezerArtistId: String? = null,
    val albumId: String = "",
    val title: String = "",
    val cover: String = "",
    val releaseDate: String = "",
    val recordType: String = "album",
    val trackCount: Int? = null,
    val explicit: Boolean = false
)
