package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so any omitted JSON key still deserializes; missing tracks yield an
 * empty list.
 */
@Serializable
data class ImportResolveResponse(
    val type: String? = null,
    val name: String? = null,
    val artist: String? = null,
    val artworkUrl: String? = null,
    val tracks: List<ImportTrack> = emptyList(),
    val skippedLocal: Int = 0,
    val error: String? = null
)
