/*
 * Serializable payload holding artist references and a day count; both fields have no default, so
 * each must be present.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ArtistReleasesRequest(
    val artists: List<ArtistRef>,
    val days: Int,
)
