/*
 * Pairs an optional label with optional attributes; either field absent from input decodes as
 * null.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ItunesId(
    val label: String? = null,
    val attributes: ItunesIdAttributes? = null
)
