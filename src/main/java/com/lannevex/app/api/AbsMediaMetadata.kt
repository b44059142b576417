/*
 * Serializable metadata whose nullable text fields default to null when absent.
 */
package com.lannevex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class AbsMediaMetadata(
    val title: String? = null,
    val authorName: String? = null,
    val description: String? = null,
)
