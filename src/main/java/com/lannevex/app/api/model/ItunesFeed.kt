/*
 * Decodes a feed's entries; an absent entry list becomes empty rather than null.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ItunesFeed(
    val entry: List<ItunesRssEntry> = emptyList()
)
