/*
 * Serializable media record whose defaults let decoding succeed when any field is absent.
 */
package com.lannevex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class AbsMedia(
    val metadata: AbsMediaMetadata = AbsMediaMetadata(),
    val duration: Double = 0.0,
    val numFiles: Int = 0,
    val chapters: List<AbsChapter> = emptyList(),
)
