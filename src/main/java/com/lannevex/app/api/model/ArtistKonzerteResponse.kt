/*
 * Serializable concert reply whose defaults let absent JSON keys decode as empty lists or false.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ArtistKonzerteResponse(
    val konzerte: List<ArtistKonzert> = emptyList(),
    val ohneTermine: List<String> = emptyList(),
    val keinSchluessel: Boolean = false,
)
