/*
 * Wraps the backend's artist override endpoints in suspend calls that load, store and delete
 * overrides keyed by a Navidrome-side artist id. All requests share one Ktor HttpClient, built
 * once with JSON content negotiation and timeouts. Writes report success as a Boolean from the
 * HTTP status, while loadAll decodes the response body straight into a map. close() shuts down the
 * shared client, so it belongs after the last request.
 */
package com.lannevex.app.api

import com.lannevex.app.api.model.ArtistOverride
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPath
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Client for the backend's artist override endpoints.
 *
 *   GET    {backend}/api/artist-overrides
 *   POST   {backend}/api/artist-overrides   { ndArtistId, deezerArtistId, name, image, fanCount }
 *   DELETE {backend}/api/artist-overrides/{ndArtistId}
 */
class ArtistOverrideClient(private val backendUrl: String) {

    private val http = HttpClient(Android) {
        install(ContentNegotiation) {
            // Unknown keys from the server are skipped, and coerceInputValues replaces nulls or
            // unknown enum values for non-null fields with their declared defaults.
            json(Json {
                ignoreUnknownKeys = true
                coerceInputValues = true
            })
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 8_000
        }
    }

    /**
     * trimEnd strips every trailing slash, so "host//" becomes "host" and appended paths never
     * double their slashes.
     */
    private val base: String get() = backendUrl.trimEnd('/')

    /** Fetch every persisted artist override, keyed by ndArtistId. */
    suspend fun loadAll(): Map<String, ArtistOverride> {
        val resp = http.prepareGet("$base/api/artist-overrides").execute()
        return resp.body()
    }

    /**
     * Flattens the override into a SetReq body; true only for a 2xx status.
     */
    suspend fun set(ndArtistId: String, ov: ArtistOverride): Boolean {
        val resp = http.post("$base/api/artist-overrides") {
            contentType(ContentType.Application.Json)
            setBody(SetReq(ndArtistId, ov.deezerArtistId, ov.name, ov.image, ov.fanCount))
        }
        return resp.status.isSuccess()
    }

    suspend fun remove(ndArtistId: String): Boolean {
        // The id is path-encoded before being appended as the final segment.
        val resp = http.delete("$base/api/artist-overrides/${ndArtistId.encodeURLPath()}")
        return resp.status.isSuccess()
    }

    fun close() = http.close()

    @Serializable
    private data class SetReq(
        val ndArtistId: String,
        val deezerArtistId: String,
        val name: String,
        val image: String,
        val fanCount: Long?
    )
}
