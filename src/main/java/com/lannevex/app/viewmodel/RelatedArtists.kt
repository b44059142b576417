/*
 * Asks iTunes for artists related to a pinned artist with a limit of 12, giving an empty list on
 * any failure.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.model.ItunesItem

internal suspend fun relatedArtists(pinnedArtistId: Long): List<ItunesItem> =
    runCatching { ItunesClient.lookupRelatedArtists(pinnedArtistId, limit = 12) }.getOrDefault(emptyList())
