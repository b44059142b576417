/*
 * Pairs the me string with a ScrobbleUser list; missing fields decode to defaults.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ScrobbleUsersResponse(
    val me: String = "",
    val users: List<ScrobbleUser> = emptyList()
)
