/*
 * Serializable offer with nullable url and status; missing keys decode to null.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ConcertOffer(
    val url: String? = null,
    val status: String? = null
)
