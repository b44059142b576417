package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.ItunesItem
import com.lannevex.app.api.model.Song

// ─── iTunes Artist detail state ───────────────────────────────────────────────

data class ItunesArtistState(
    val artist: ItunesItem,
    val isLoading: Boolean = true,
    val ndAlbums: List<Album> = emptyList(),
    val iAlbums: List<ItunesItem> = emptyList(),
    val iTracks: List<ItunesItem> = emptyList(),
    val topSongs: List<Song> = emptyList(),
    val error: String? = null
)
