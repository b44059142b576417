package com.lannevex.app.player

/**
 * A null trackId matches no track, so toggle always starts.
 */
data class PreviewState(
    val trackId: Long? = null,
    val title: String = "",
    val artist: String = "",
    val artworkUrl: String? = null,
    val isPlaying: Boolean = false,
    /** Wiedergabeposition und Länge der Vorschau in ms (0 = unbekannt). */
    val positionMs: Long = 0,
    val durationMs: Long = 0,
)
