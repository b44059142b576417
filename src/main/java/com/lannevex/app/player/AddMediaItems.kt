package com.lannevex.app.player

import androidx.media3.common.MediaItem

import com.google.common.util.concurrent.SettableFuture

/**
 * Helper for onAddMediaItems — expands the requested items through
 * [MusicService.LibraryCallback.expandForPlayback] before they are added.
 */
suspend fun MusicService.LibraryCallback.addMediaItems(
    settable: SettableFuture<MutableList<MediaItem>>,
    mediaItems: MutableList<MediaItem>,
) {
    // Any failure still completes the future, so the controller is never left waiting on it.
    try {
        // Only the expanded list is used here; the resolved start index that expandForPlayback
        // also returns is dropped because adding items carries no start position.
        val (expanded) = expandForPlayback(mediaItems)
        settable.set(expanded.toMutableList())
    } catch (e: Exception) {
        // If expansion fails, pass through the original items
        settable.set(mediaItems)
    }
}
