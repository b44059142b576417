/*
 * Looks up the iTunes album's tracks by collection id; a missing id, a null result or a failed
 * lookup gives an empty list.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.model.ItunesItem

internal suspend fun loadPartialAlbumTracks(ia: ItunesItem): List<ItunesItem> {
    return ia.collectionId
        ?.let { id -> runCatching { ItunesClient.lookupAlbum(id) }.getOrNull() }
        ?: emptyList()
}
