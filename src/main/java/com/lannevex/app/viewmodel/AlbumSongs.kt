/*
 * Looks up an album's songs by id through the view model's repo.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.Song

internal suspend fun ArtistViewModel.albumSongs(navidromeAlbum: Album): List<Song> {
    // Any thrown failure gives an empty list.
    return runCatching { repo.getAlbum(navidromeAlbum.id).song }.getOrDefault(emptyList())
}
