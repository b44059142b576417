/*
 * Holds an artist's id and name as a serializable value.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails if either field is missing, since neither has a default.
 */
@Serializable
data class ArtistRef(val id: String, val name: String)
