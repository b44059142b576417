package com.lannevex.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.ItunesItem
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Loads the local songs and the iTunes tracks of an album in parallel and shows them as a partial album. */
fun ArtistViewModel.loadPartialAlbumDetails(navidromeAlbum: Album, iAlbum: ItunesItem) {
    viewModelScope.launch {
        // Both lookups are children of this scope, so the block finishes only after both complete.
        coroutineScope {
            // Both lookups start before either is awaited, so they run at the same time.
            val ndSongsD = async { albumSongs(navidromeAlbum) }
            val iTracksD = async { albumTracks(iAlbum) }
            // The partial album is published once, after both results are in; a failed side
            // appears as an empty list.
            _state.value = _state.value.copy(
                partialAlbum = PartialAlbumState(
                    ndAlbum = navidromeAlbum,
                    itunesAlbum = iAlbum,
                    ndSongs = ndSongsD.await(),
                    iTracks = iTracksD.await(),
                    isLoading = false
                )
            )
        }
    }
}
