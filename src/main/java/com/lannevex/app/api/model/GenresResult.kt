/*
 * Wraps a list of genres; an absent list decodes as empty.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GenresResult(val genre: List<Genre> = emptyList())
