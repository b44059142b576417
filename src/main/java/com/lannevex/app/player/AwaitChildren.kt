package com.lannevex.app.player

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult

import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.SettableFuture

import kotlinx.coroutines.Deferred

/**
 * Helper extension on LibraryCallback to await children list asynchronously.
 */
suspend fun MusicService.LibraryCallback.awaitChildren(
    settable: SettableFuture<LibraryResult<ImmutableList<MediaItem>>>,
    deferred: Deferred<ImmutableList<MediaItem>>
) {
    // Every path sets the future exactly once; a failed or cancelled deferred becomes an
    // unknown-error result rather than an exception.
    try {
        val result = deferred.await()
        // The null means no library params are attached to the returned list.
        settable.set(LibraryResult.ofItemList(result, null))
    } catch (e: Exception) {
        settable.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN))
    }
}
