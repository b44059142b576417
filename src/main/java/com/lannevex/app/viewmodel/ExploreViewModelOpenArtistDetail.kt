/*
 * Loads an artist detail view: four fetches start in parallel in the caller's scope, each falling
 * back to an empty list on any error, and their results are published together as one
 * ItunesArtistState. A second pass then enriches the partial album counts and publishes them only
 * when they changed.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.model.ItunesItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadArtistDetail(
    artist: ItunesItem,
    model: ExploreViewModel,
) {
    val artistId = artist.artistId
    // Without an artist name, nothing is fetched and the state is left untouched.
    val name = artist.artistName ?: return

    val ndAlbumsD = async { try { model.repo.getNdAlbumsForArtist(name) } catch (e: Throwable) { emptyList() } }
    val topSongsD = async { try { model.repo.getTopSongs(name) } catch (e: Throwable) { emptyList() } }
    // The iTunes lookups need an id, so a null id gives an empty list instead.
    val iAlbumsD = async {
        if (artistId != null) try { ItunesClient.lookupArtistAlbums(artistId) } catch (e: Throwable) { emptyList<ItunesItem>() }
        else emptyList()
    }
    val iTracksD = async {
        if (artistId != null) try { ItunesClient.lookupArtistTopTracks(artistId, 10) } catch (e: Throwable) { emptyList<ItunesItem>() }
        else emptyList()
    }

    val nd = ndAlbumsD.await()
    val partial = iAlbumsD.await()

    // Look up the artist for fan count and artwork when both are missing.
    val richer = if (artistId != null && artist.artworkUrl100 == null && artist.fanCount == null)
        // A failed or null lookup falls back to the original artist.
        try { ItunesClient.lookupArtist(artistId) } catch (e: Throwable) { null } ?: artist
    else artist

    model._state.value = model._state.value.copy(
        artistDetail = ItunesArtistState(
            artist = richer,
            false,
            ndAlbums = nd,
            iAlbums = partial,
            iTracks = iTracksD.await(),
            topSongs = topSongsD.await(),
        ),
    )

    // Fill in the partial album counts, then update if the same artist is still shown.
    val enriched = model.enrichPartialCounts(nd, partial)
    // An identical list reference means nothing was enriched, so the second state write is
    // skipped.
    if (enriched !== partial) {
        val cur = model._state.value.artistDetail
        // This skips the update if another artist's detail replaced this one meanwhile.
        if (cur != null && cur.artist.artistId == artist.artistId) {
            model._state.value = model._state.value.copy(
                artistDetail = cur.copy(iAlbums = enriched),
            )
        }
    }
}
