/*
 * Pairs a required scanning flag with an optional count, and input with no count decodes as null.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ScanStatus(
    val scanning: Boolean,
    val count: Long? = null,
)
