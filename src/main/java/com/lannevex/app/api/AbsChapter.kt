package com.lannevex.app.api

import kotlinx.serialization.Serializable

// ── Audiobookshelf: Kapitel (Sekunden ab Buchbeginn) ────────

@Serializable data class AbsChapter(
    val id: Int = 0, val start: Double = 0.0,
    val end: Double = 0.0, val title: String = "",
)
