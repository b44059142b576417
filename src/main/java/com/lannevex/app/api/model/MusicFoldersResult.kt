/*
 * Wraps a musicFolder list for decoding, falling back to empty when the field is missing.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class MusicFoldersResult(
    val musicFolder: List<MusicFolder> = emptyList(),
)
