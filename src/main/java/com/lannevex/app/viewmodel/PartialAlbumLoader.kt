/*
 * Fetches a local album's songs and the matching iTunes album's tracks concurrently, then
 * publishes both into the model's state as a finished partial-album view.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.ItunesItem
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun loadPartialAlbum(model: ExploreViewModel, nd: Album, ia: ItunesItem) {
    coroutineScope {
        val ndSongsD = async { loadPartialAlbumNdSongs(model, nd) }
        val iTracksD = async { loadPartialAlbumTracks(ia) }

        // The assignment waits for both fetches; a failed fetch arrives as an empty list rather
        // than an exception.
        model._state.value = model._state.value.copy(
            partialAlbum = PartialAlbumState(
                ndAlbum = nd,
                itunesAlbum = ia,
                ndSongs = ndSongsD.await(),
                iTracks = iTracksD.await(),
                isLoading = false,
            ),
        )
    }
}
