package com.lannevex.app.api

import com.lannevex.app.api.model.ConcertEvent
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.net.URLEncoder

/**
 * Asks the backend for upcoming live events for an artist.
 *
 * The JSON parser ignores unknown keys and coerces input values.
 */
object EventsClient {

    private val http = HttpClient(Android) {
        expectSuccess = true
        install(HttpTimeout) {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 10_000
        }
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                coerceInputValues = true
            })
        }
    }

    /**
     * GETs `{backendUrl}/api/events/{encodedArtist}` and returns the event list.
     * A blank [backendUrl] yields an empty list.
     */
    suspend fun fetchEvents(backendUrl: String, artistName: String): List<ConcertEvent> {
        if (backendUrl.isBlank()) return emptyList()
        val base = backendUrl.trimEnd('/')
        // URLEncoder encodes for forms ("+" for a space); a path segment needs "%20".
        val encodedArtist = URLEncoder.encode(artistName, "UTF-8").replace("+", "%20")
        val response = http.get("$base/api/events/$encodedArtist")
        return response.body<List<ConcertEvent>>()
    }
}
