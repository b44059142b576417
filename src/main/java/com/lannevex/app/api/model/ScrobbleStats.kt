/*
 * Serializable holder for play statistics: an optional first-play value, two totals, and several
 * lists of per-item entries.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills any missing key with null, zero or
 * an empty list instead of failing.
 */
@Serializable
data class ScrobbleStats(
    val firstPlayedAt: Long? = null,
    val totalPlays: Int = 0,
    val totalSeconds: Long = 0,
    val topArtists: List<StatArtist> = emptyList(),
    val topAlbums: List<StatAlbum> = emptyList(),
    val topTracks: List<StatTrack> = emptyList(),
    val topGenres: List<StatGenre> = emptyList(),
    val series: List<StatBucket> = emptyList(),
    val byHour: List<StatHour> = emptyList(),
)
