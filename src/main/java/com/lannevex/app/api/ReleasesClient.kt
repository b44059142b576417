/*
 * Posts artist lists as JSON to two server endpoints and decodes the JSON replies into response
 * models, using one Ktor client shared by both calls. Both methods work the same way: with a blank
 * URL or no artists they return a default response without any network call, otherwise they join
 * the base URL to a fixed path and POST the request.
 */
package com.lannevex.app.api

import com.lannevex.app.api.model.ArtistKonzerteRequest
import com.lannevex.app.api.model.ArtistKonzerteResponse
import com.lannevex.app.api.model.ArtistRef
import com.lannevex.app.api.model.ArtistReleasesRequest
import com.lannevex.app.api.model.ArtistReleasesResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Fragt den LanneVex-Server nach frisch angekündigten Releases und
 * Konzerten der übergebenen Artists.
 */
object ReleasesClient {

    private val http = HttpClient(Android) {
        // Any non-2xx status throws a Ktor response exception instead of being decoded.
        expectSuccess = true
        install(HttpTimeout) {
            requestTimeoutMillis = 60_000
            connectTimeoutMillis = 10_000
        }
        install(ContentNegotiation) {
            json(Json {
                // Extra fields in server replies are skipped, and with coerceInputValues a null or
                // unknown value falls back to the field's default where one exists.
                ignoreUnknownKeys = true
                coerceInputValues = true
            })
        }
    }

    suspend fun fetch(
        backendUrl: String,
        artists: List<ArtistRef>,
        days: Int,
    ): ArtistReleasesResponse {
        if (backendUrl.isBlank() || artists.isEmpty()) {
            return ArtistReleasesResponse()
        }
        // Trailing slashes are stripped, so "srv//" becomes "srv/api/artist-releases".
        val url = backendUrl.trimEnd('/') + "/api/artist-releases"
        return http.post(url) {
            contentType(ContentType.Application.Json)
            setBody(ArtistReleasesRequest(artists = artists, days = days))
        }.body()
    }

    suspend fun konzerte(
        backendUrl: String,
        artists: List<ArtistRef>,
    ): ArtistKonzerteResponse {
        if (backendUrl.isBlank() || artists.isEmpty()) {
            return ArtistKonzerteResponse()
        }
        val url = backendUrl.trimEnd('/') + "/api/artist-concerts"
        return http.post(url) {
            contentType(ContentType.Application.Json)
            setBody(ArtistKonzerteRequest(artists = artists))
        }.body()
    }
}
