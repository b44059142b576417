package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * An album's genres as Deezer nests them: {"data":[{"name":…}]}.
 */
@Serializable
data class DzGenres(
    val data: List<DzGenre> = emptyList()
)

/** One Deezer genre; only its name is used. */
@Serializable
data class DzGenre(
    val id: Long? = null,
    val name: String? = null,
)
