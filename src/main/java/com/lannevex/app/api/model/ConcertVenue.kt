/*
 * Serializable venue; name, city and country default to null when absent.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ConcertVenue(
    val name: String? = null,
    val city: String? = null,
    val country: String? = null
)
