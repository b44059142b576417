/*
 * Serializable artist override; absent JSON keys decode as empty strings, with fanCount null.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ArtistOverride(
    val deezerArtistId: String = "",
    val name: String = "",
    val image: String = "",
    val fanCount: Long? = null,
)
