package com.lannevex.app.api

import kotlinx.serialization.Serializable

// ── Audiobookshelf: Wiedergabe-Sitzung (POST /api/items/{id}/play) ────────

@Serializable data class AbsPlaySession(
    val id: String = "", val libraryItemId: String = "",
    val audioTracks: List<AbsAudioTrack> = emptyList(),
    val chapters: List<AbsChapter> = emptyList(),
    val duration: Double = 0.0, val currentTime: Double = 0.0,
)
