/*
 * Loads an artist's iTunes data by name, passing the optional override pin through unchanged.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.Artist
import com.lannevex.app.api.model.ArtistOverride

suspend fun ArtistViewModel.loadArtistItunes(artist: Artist, pin: ArtistOverride?) {
    loadItunesData(artist.name, pin)
}
