package com.lannevex.app.player

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession

import com.google.common.util.concurrent.SettableFuture

/**
 * Helper for onSetMediaItems — expands the requested items through
 * [MusicService.LibraryCallback.expandForPlayback] before setting them as playable media items.
 */
suspend fun MusicService.LibraryCallback.setMediaItems(
    mediaItems: MutableList<MediaItem>,
    startIndex: Int,
    startPosition: Long,
    settable: SettableFuture<MediaSession.MediaItemsWithStartPosition>,
) {
    try {
        val (expanded, resolvedStartIndex) = expandForPlayback(mediaItems)
        // If expanded, use the resolved index; otherwise keep the original startIndex, clamped to the list
        val useIndex = if (expanded.size != mediaItems.size) resolvedStartIndex
                       else startIndex.coerceIn(0, (expanded.size - 1).coerceAtLeast(0))
        settable.set(MediaSession.MediaItemsWithStartPosition(expanded, useIndex, startPosition))
    } catch (e: Exception) {
        // On failure the request is passed through unchanged, with its original start index.
        settable.set(MediaSession.MediaItemsWithStartPosition(mediaItems, startIndex, startPosition))
    }
}
