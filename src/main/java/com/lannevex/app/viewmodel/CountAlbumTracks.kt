package com.lannevex.app.viewmodel

import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.model.ItunesItem

import kotlin.jvm.internal.Ref

/**
 * Sets changed only when the album lookup returns tracks; failures count as zero and leave the
 * item untouched.
 */
internal suspend fun countAlbumTracks(item: ItunesItem, cid: Long, changed: Ref.BooleanRef): ItunesItem {
    val count = runCatching {
        ItunesClient.lookupAlbum(cid).size
    }.getOrDefault(0)
    return if (count > 0) {
        changed.element = true
        item.copy(trackCount = count)
    } else item
}
