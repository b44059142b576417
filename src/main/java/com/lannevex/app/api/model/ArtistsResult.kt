/*
 * Serializable wrapper for an index list that decodes as empty when its key is absent.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ArtistsResult(
    val index: List<ArtistIndex> = emptyList(),
)
