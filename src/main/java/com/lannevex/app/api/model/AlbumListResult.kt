package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * An empty album list has no album key and decodes to an empty list.
 */
@Serializable
data class AlbumListResult(
    val album: List<Album> = emptyList()
)
