/*
 * Holds the book hits of a search, which are an empty list when the book key is missing.
 */
package com.lannevex.app.api

import kotlinx.serialization.Serializable

@Serializable
data class AbsSearchResponse(
    val book: List<AbsSearchBookResult> = emptyList()
)
