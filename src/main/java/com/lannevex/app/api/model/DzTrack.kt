/*
 * Holds one decoded track record; a field missing from the input takes its default, so only
 * explicit_lyrics is never null.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class DzTrack(
    val id: Long? = null,
    val title: String? = null,
    val duration: Long? = null,
    val track_position: Int? = null,
    val disk_number: Int? = null,
    val explicit_lyrics: Boolean = false,
    val preview: String? = null,
    val artist: DzArtist? = null,
    val album: DzAlbum? = null
)
