/*
 * UI state for a playlist; by default it is loading, with no playlist, no error and an empty
 * current user, and is neither saving nor deleted.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.PlaylistWithSongs

data class PlaylistUiState(
    val playlist: PlaylistWithSongs? = null,
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val deleted: Boolean = false,
    val error: String? = null,
    val currentUser: String = ""
)
