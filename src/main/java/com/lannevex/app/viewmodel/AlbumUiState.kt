/*
 * Screen state for one album; starts loading, with no album and no error.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.api.model.Album

data class AlbumUiState(val album: Album? = null, val isLoading: Boolean = true, val error: String? = null)
