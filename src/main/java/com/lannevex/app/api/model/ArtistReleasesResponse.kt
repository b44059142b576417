/*
 * Serializable payload whose two string and release lists default to empty, so missing JSON keys
 * decode without error.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ArtistReleasesResponse(
    val releases: List<ArtistRelease> = emptyList(),
    val ohneZuordnung: List<String> = emptyList(),
)
