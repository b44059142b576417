/*
 * Holds one album decoded with kotlinx.serialization, nesting genre, artist and track objects.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so absent keys decode as null, and property names must match
 * the input keys exactly.
 */
@Serializable
data class DzAlbum(
    val id: Long? = null,
    val title: String? = null,
    val cover_medium: String? = null,
    val cover_big: String? = null,
    val cover_xl: String? = null,
    val release_date: String? = null,
    val nb_tracks: Int? = null,
    val record_type: String? = null,
    val genres: DzGenres? = null,
    val artist: DzArtist? = null,
    val tracks: DzList<DzTrack>? = null,
    val position: Int? = null
)
