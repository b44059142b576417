/*
 * Deserializes the optional JSON key "im:id" into imId, which stays null when the key is absent.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ItunesIdAttributes(
    @SerialName("im:id") val imId: String? = null
)
