package com.lannevex.app.api.model

import kotlinx.serialization.Serializable

/**
 * Body of POST /api/delete-song: the backend deletes the file of songId on the music server at ndUrl.
 */
@Serializable
data class DeleteSongRequest(
    val ndUrl: String,
    val user: String,
    val pass: String,
    val songId: String,
)
