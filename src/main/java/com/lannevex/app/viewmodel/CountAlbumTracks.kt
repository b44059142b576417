/*
 * Looks up an album by id and, when it has tracks, returns the item with that track count and sets
 * the shared changed flag.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.model.ItunesItem

import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun countAlbumTracks(item: ItunesItem, cid: Long, changed: AtomicBoolean): ItunesItem {
    // A failed lookup counts as zero, so the item comes back as it was and the flag is left alone.
    val count = runCatching {
        ItunesClient.lookupAlbum(cid).size
    }.getOrDefault(0)
    return if (count > 0) {
        changed.set(true)
        item.copy(trackCount = count)
    } else item
}
