/*
 * Serializable record for one concert listing tied to an artist, with venue, place, link and a
 * cancellation flag.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class ArtistKonzert(
    val artistId: String = "",
    val artistName: String = "",
    val eventId: String = "",
    val titel: String = "",
    val datum: String = "",
    val ort: String = "",
    val stadt: String = "",
    val land: String = "",
    val url: String = "",
    val abgesagt: Boolean = false,
)
