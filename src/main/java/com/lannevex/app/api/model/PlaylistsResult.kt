package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * A server without playlists leaves out the playlist key, which decodes to an empty list.
 */
@Serializable
data class PlaylistsResult(
    val playlist: List<Playlist> = emptyList()
)
