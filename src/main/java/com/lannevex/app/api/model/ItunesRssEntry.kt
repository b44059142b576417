package com.lannevex.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry of the album chart, in the iTunes RSS shape; the last image is the largest.
 */
@Serializable
data class ItunesRssEntry(
    @SerialName("im:name") val name: ItunesLabel = ItunesLabel(),
    @SerialName("im:artist") val artist: ItunesLabel = ItunesLabel(),
    @SerialName("im:image") val image: List<ItunesLabel> = emptyList(),
    val id: ItunesId = ItunesId(),
)
