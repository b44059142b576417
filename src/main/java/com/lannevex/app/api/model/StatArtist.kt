/*
 * Serializable artist tally of plays and seconds, a Long; absent fields decode as null or zero.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class StatArtist(
    val name: String? = null,
    val artistId: String? = null,
    val plays: Int = 0,
    val seconds: Long = 0,
)
