/*
 * Serializable holder for a song list; when the song field is absent, it decodes as an empty list.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class SongListResult(
    val song: List<Song> = emptyList()
)
