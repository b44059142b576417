/*
 * Serializable album play tally; when a field is absent it decodes to null, or to zero for plays.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class StatAlbum(
    val name: String? = null,
    val albumId: String? = null,
    val artist: String? = null,
    val coverArt: String? = null,
    val plays: Int = 0,
)
