/*
 * Holds the top-level JSON object and decodes its "subsonic-response" key into a SubsonicResponse.
 */
package com.lannevex.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubsonicWrapper(
    @SerialName("subsonic-response")
    val response: SubsonicResponse
)
