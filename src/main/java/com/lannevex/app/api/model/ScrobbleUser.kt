/*
 * Serializable record of one user's name, play count and nullable last-play time.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ScrobbleUser(
    val user: String = "",
    val plays: Int = 0,
    val lastPlayedAt: Long? = null
)
