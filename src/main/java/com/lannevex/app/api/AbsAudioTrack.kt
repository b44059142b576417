package com.lannevex.app.api

import kotlinx.serialization.Serializable

// ── Audiobookshelf: Audiospur ────────

@Serializable data class AbsAudioTrack(
    val index: Int = 0, val startOffset: Double = 0.0,
    val duration: Double = 0.0, val contentUrl: String = "",
    val mimeType: String = "audio/mpeg",
)
