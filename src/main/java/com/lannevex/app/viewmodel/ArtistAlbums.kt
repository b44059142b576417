package com.lannevex.app.viewmodel

import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.model.ItunesItem

/**
 * A failed lookup gives an empty list instead of throwing.
 */
internal suspend fun artistAlbums(iTunesArtistId: Long): List<ItunesItem> =
    runCatching { ItunesClient.lookupArtistAlbums(iTunesArtistId) }.getOrDefault(emptyList())

/**
 * External search: fetch the albums of a chosen iTunes artist; empty when the id is missing or the lookup fails.
 */
suspend fun loadArtistAlbums(artistId: Long?): List<ItunesItem> {
    // With no artist id there is nothing to look up.
    if (artistId == null) return emptyList()
    // Any lookup failure or null result becomes an empty list.
    return runCatching { ItunesClient.lookupArtistAlbums(artistId) }.getOrNull().orEmpty()
}
