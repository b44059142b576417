/*
 * Asks iTunes for an artist's top tracks with a limit of 10, giving an empty list if the lookup
 * fails.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.model.ItunesItem

internal suspend fun artistTopTracks(iTunesArtistId: Long): List<ItunesItem> =
    runCatching { ItunesClient.lookupArtistTopTracks(iTunesArtistId, limit = 10) }.getOrDefault(emptyList())
