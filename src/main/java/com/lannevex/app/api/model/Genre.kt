/*
 * Serializable genre name with song and album counts; either count decodes as zero when absent.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Genre(
    val value: String,
    val songCount: Int = 0,
    val albumCount: Int = 0,
)
