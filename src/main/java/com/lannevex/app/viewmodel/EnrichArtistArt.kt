/*
 * Fills in missing artist artwork by running one album search per artist in parallel and taking
 * the artwork of the first collection result. The enriched list is written to the shared state
 * only if the state still holds the same artist ids in the same order.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.model.ItunesItem

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun ExploreViewModel.enrichArtistArtWork(artists: List<ItunesItem>) = coroutineScope {
    val enriched = artists.map { artist ->
        async {
            if (!artist.artworkUrl100.isNullOrBlank()) return@async artist
            val name = artist.artistName ?: return@async artist
            // A failed search or no collection result leaves the artist unchanged.
            val art = runCatching {
                ItunesClient.search(name, "album", 1)
                    .results.firstOrNull { it.wrapperType == "collection" }?.artworkUrl100
            }.getOrNull()
            if (art != null) artist.copy(artworkUrl100 = art) else artist
        }
    }.awaitAll()
    // Only apply if the artist list has not been replaced in the meantime
    if (_state.value.artists.map { it.artistId } == artists.map { it.artistId })
        _state.value = _state.value.copy(artists = enriched)
}
