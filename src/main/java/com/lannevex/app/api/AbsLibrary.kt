package com.lannevex.app.api

import kotlinx.serialization.Serializable

// ── Audiobookshelf: Bibliothek ────────

@Serializable data class AbsLibrary(
    val id: String = "", val name: String = "",
    val mediaType: String = "book",
)

/** GET /api/libraries */
@Serializable data class AbsLibrariesResponse(
    val libraries: List<AbsLibrary> = emptyList(),
)

/** GET /api/libraries/{id}/items: one page of items and the total over all pages. */
@Serializable data class AbsItemsResponse(
    val results: List<AbsLibraryItem> = emptyList(),
    val total: Int = 0, val limit: Int = 0, val page: Int = 0,
)
