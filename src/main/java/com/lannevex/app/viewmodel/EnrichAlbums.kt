/*
 * Fills in missing track counts for iTunes albums whose names match a known album. Each album is
 * checked and looked up concurrently, and the result keeps the input order.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.ItunesItem
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun enrichAlbums(iAlbums: List<ItunesItem>, ndAlbums: List<Album>, norm: (String?) -> String): List<ItunesItem> = coroutineScope {
    iAlbums.map { album ->
        async {
            // Albums without a track count that match a known album by name get their count looked up
            val needsEnrich = (album.trackCount ?: 0) <= 0 &&
                              album.collectionId != null &&
                              ndAlbums.any { nd ->
                                  val ndName = norm(nd.name)
                                  val itunesName = norm(album.collectionName)
                                  // After norm, names match when equal, or when one name longer
                                  // than three characters is a prefix of the other; e.g. "abbey"
                                  // matches "abbey road deluxe".
                                  ndName == itunesName ||
                                      (ndName.length > 3 && itunesName.startsWith(ndName)) ||
                                      (itunesName.length > 3 && ndName.startsWith(itunesName))
                              }
            if (needsEnrich) {
                // A failed lookup counts as zero, so that album is returned unchanged.
                val count = runCatching { ItunesClient.lookupAlbum(album.collectionId!!).size }.getOrDefault(0)
                if (count > 0) album.copy(trackCount = count) else album
            } else album
        }
    }.map { it.await() }
}
