package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * The error of a failed Subsonic response, e.g. 40 for wrong credentials or 70 for not found.
 */
@Serializable
data class SubsonicError(
    val code: Int,
    val message: String? = null,
)
