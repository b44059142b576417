/*
 * Serializable concert with datetime text, optional venue and offers, all defaulting when absent.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ConcertEvent(
    val datetime: String = "",
    val venue: ConcertVenue? = null,
    val offers: List<ConcertOffer> = emptyList(),
)
