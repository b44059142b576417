/*
 * Fetches the iTunes tracks of an album by its collection id.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.model.ItunesItem

internal suspend fun albumTracks(iAlbum: ItunesItem): List<ItunesItem> {
    // A missing collection id returns an empty list without any lookup.
    val albumId = iAlbum.collectionId ?: return emptyList()
    return runCatching { ItunesClient.lookupAlbum(albumId) }.getOrDefault(emptyList())
}
