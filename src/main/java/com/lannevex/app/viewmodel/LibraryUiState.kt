/*
 * Holds everything the library screen shows as one immutable value: the selected tab, two album
 * lists with the chosen AlbumSort, artist indexes, gefolgteIds with the nurGefolgte flag,
 * playlists, the current user, and loading and error status.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.ArtistIndex
import com.lannevex.app.api.model.Playlist

data class LibraryUiState(
    val tab: LibraryTab = LibraryTab.PLAYLISTS,
    val albumsByNewest: List<Album> = emptyList(),
    val albumsByName: List<Album> = emptyList(),
    val albumSort: AlbumSort = AlbumSort.NEWEST,
    val artistIndexes: List<ArtistIndex> = emptyList(),
    val gefolgteIds: Set<String> = emptySet(),
    val nurGefolgte: Boolean = false,
    val playlists: List<Playlist> = emptyList(),
    val currentUser: String = "",
    val isLoading: Boolean = false,
    val error: String? = null
)
