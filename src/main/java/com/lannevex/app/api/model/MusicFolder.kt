/*
 * Serializable folder record: id is required, name falls back to null when missing.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class MusicFolder(
    val id: String,
    val name: String? = null,
)
