/*
 * Immutable playback snapshot: play and buffering flags, current song with its queue index,
 * position, duration, queue and play options.
 */
package com.lannevex.app.player

import com.lannevex.app.api.model.Song

/**
 * Defaults describe an empty player: no song, index -1, empty queue, volume 1.
 */
data class PlayerState(
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val currentSong: Song? = null,
    val currentIndex: Int = -1,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val queue: List<Song> = emptyList(),
    val repeatMode: Int = 0,
    val shuffled: Boolean = false,
    val volume: Float = 1f,
    val artworkUri: String? = null,
    val radioMode: Boolean = false,
)
