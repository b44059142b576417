package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.ItunesItem
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Returns one item per input, in input order; all lookups run concurrently and are awaited in that
 * order.
 */
internal suspend fun lookupMissingTrackCounts(
    iAlbums: List<ItunesItem>,
    ndAlbums: List<Album>,
    changed: AtomicBoolean,
): List<ItunesItem> = coroutineScope {
    // Every async call starts inside the first map before the second map awaits any of them, so
    // lookups overlap while results keep input order.
    iAlbums.map { item ->
        val collectionId = item.collectionId
        // A null count and a zero count both count as missing.
        val hasTrackCount = (item.trackCount ?: 0) > 0
        // Names match when equal, or when one (longer than 3 chars) is a prefix of the other.
        val ndHasAlbum = ndAlbums.any { nd ->
            val a = ExploreViewModel.norm(nd.name)
            val b = ExploreViewModel.norm(item.collectionName)
            // "abcd" matches "abcdef", but "abc" does not match "abcde" because the prefix must
            // exceed 3 chars.
            a == b || (a.length > 3 && b.startsWith(a)) || (b.length > 3 && a.startsWith(b))
        }
        // Only albums without a track count that also exist locally get their count looked up.
        if (!hasTrackCount && ndHasAlbum && collectionId != null) {
            // All concurrent lookups receive the same changed flag, so it must accept writes from
            // several coroutines at once.
            async {
                countAlbumTracks(item, collectionId, changed)
            }
        } else {
            // Skipped items are wrapped in async too, so every entry can be awaited the same way.
            async { unchangedItem(item) }
        }
    }.map { it.await() }
}
