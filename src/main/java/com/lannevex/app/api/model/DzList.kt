package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Deezer's list wrapper; a missing data key decodes to an empty list.
 */
@Serializable
data class DzList<T>(
    val data: List<T> = emptyList(),
    val total: Int? = null,
)
