package com.lannevex.app.viewmodel

import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.model.ItunesItem

/**
 * A failed lookup gives an empty list instead of throwing.
 */
internal suspend fun artistAlbums(iTunesArtistId: Long): List<ItunesItem> =
    runCatching { ItunesClient.lookupArtistAlbums(iTunesArtistId) }.getOrDefault(emptyList())
