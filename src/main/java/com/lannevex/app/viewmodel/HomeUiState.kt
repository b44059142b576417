/*
 * Holds everything the home screen shows: a hero album with its label, several album lists,
 * genres, the username, and loading and error status. The defaults describe an empty screen that
 * is not loading.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.Genre

data class HomeUiState(
    val heroAlbum: Album? = null,
    val heroLabel: String = "",
    val recentAlbums: List<Album> = emptyList(),
    val recentlyPlayedAlbums: List<Album> = emptyList(),
    val frequentAlbums: List<Album> = emptyList(),
    val randomAlbums: List<Album> = emptyList(),
    val genres: List<Genre> = emptyList(),
    val username: String = "",
    val isLoading: Boolean = false,
    val error: String? = null
)
