/*
 * Decoded artist entry: a missing name or artistId becomes null, and missing plays becomes zero.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class UniqueArtist(
    val name: String? = null,
    val artistId: String? = null,
    val plays: Int = 0
)
