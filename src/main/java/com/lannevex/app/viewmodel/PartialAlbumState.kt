/*
 * Pairs an Album and its songs with an ItunesItem and its tracks; both lists start empty and
 * loading starts true.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.ItunesItem
import com.lannevex.app.api.model.Song

data class PartialAlbumState(
    val ndAlbum: Album,
    val itunesAlbum: ItunesItem,
    val ndSongs: List<Song> = emptyList(),
    val iTracks: List<ItunesItem> = emptyList(),
    val isLoading: Boolean = true
)
