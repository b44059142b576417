package com.lannevex.app.api

import kotlinx.serialization.Serializable

// ── Audiobookshelf: Buch ────────

@Serializable data class AbsLibraryItem(
    val id: String = "", val libraryId: String = "",
    val media: AbsMedia = AbsMedia(),
)
