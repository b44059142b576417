/*
 * Serializable wrapper for a list of artist references; unlike the concert record, the list has no
 * default.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ArtistKonzerteRequest(
    val artists: List<ArtistRef>,
)
