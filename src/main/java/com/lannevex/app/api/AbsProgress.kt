package com.lannevex.app.api

import kotlinx.serialization.Serializable

// ── Audiobookshelf: Hörfortschritt (GET /api/me/progress/{id}) ────────

@Serializable data class AbsProgress(
    val libraryItemId: String = "", val currentTime: Double = 0.0,
    val duration: Double = 0.0, val progress: Double = 0.0,
    val isFinished: Boolean = false,
)
