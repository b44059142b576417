/*
 * Wraps one optional JSON "label" string, which defaults to null when the key is missing.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ItunesLabel(
    val label: String? = null
)
