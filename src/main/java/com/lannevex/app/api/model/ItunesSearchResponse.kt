/*
 * Holds a decoded search reply: a count and ItunesItem list, zero or empty when absent.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ItunesSearchResponse(
    val resultCount: Int = 0,
    val results: List<ItunesItem> = emptyList(),
)
