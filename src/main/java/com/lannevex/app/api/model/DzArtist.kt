package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Every field is nullable with a null default; snake_case names match Deezer's keys.
 */
@Serializable
data class DzArtist(
    val id: Long? = null,
    val name: String? = null,
    val picture_medium: String? = null,
    val picture_big: String? = null,
    val picture_xl: String? = null,
    val nb_album: Int? = null,
    val nb_fan: Long? = null,
)
