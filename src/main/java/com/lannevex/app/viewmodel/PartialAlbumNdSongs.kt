/*
 * Loads the local album's songs; a thrown lookup error or a null song list gives an empty list.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.Song

internal suspend fun loadPartialAlbumNdSongs(model: ExploreViewModel, nd: Album): List<Song> {
    return runCatching { model.repo.getAlbum(nd.id).song }.getOrNull().orEmpty()
}
