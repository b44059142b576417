/*
 * Talks to the import backend: resolve sends a link to the platform-specific resolve endpoint,
 * download posts a job, status reads a job's progress by id, and deleteSong asks for a song's
 * removal. Every call goes through one shared Ktor client and the trimmed base URL. close shuts
 * that client, so it belongs after the last call. platformFor gives the platform segment that
 * resolve expects.
 */
package com.lannevex.app.api

import com.lannevex.app.api.model.DeleteSongRequest
import com.lannevex.app.api.model.DownloadRequest
import com.lannevex.app.api.model.DownloadStatus
import com.lannevex.app.api.model.ImportResolveResponse
import com.lannevex.app.api.model.ResolveRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class ImporterClient(private val backendUrl: String) {

    /**
     * expectSuccess is left at its default, so non-2xx replies are not thrown by the client;
     * resolve and status still try to parse their bodies.
     */
    private val http = HttpClient(Android) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                coerceInputValues = true
            })
        }
        // A request or idle socket past 40 s, or a connect past 12 s, fails the call with a
        // timeout exception.
        install(HttpTimeout) {
            requestTimeoutMillis = 40_000
            connectTimeoutMillis = 12_000
            socketTimeoutMillis = 40_000
        }
    }

    private val base: String get() = backendUrl.trimEnd('/')

    /** POST /api/{spotify|soundcloud|youtube}/resolve. */
    suspend fun resolve(platform: String, url: String): ImportResolveResponse =
        http.post("$base/api/$platform/resolve") {
            contentType(ContentType.Application.Json)
            setBody(ResolveRequest(url))
        }.body()

    /**
     * POST /api/download. The response status is not checked.
     */
    suspend fun download(request: DownloadRequest) {
        http.post("$base/api/download") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
    }

    /** GET /api/status/{jobId}. */
    suspend fun status(jobId: String): DownloadStatus =
        http.get("$base/api/status/$jobId").body()

    /** POST /api/delete-song; throws if the response status is not a success. */
    suspend fun deleteSong(ndUrl: String, user: String, pass: String, songId: String) {
        val res = http.post("$base/api/delete-song") {
            contentType(ContentType.Application.Json)
            // The ndUrl sent to the backend also loses its trailing slashes.
            setBody(DeleteSongRequest(ndUrl.trimEnd('/'), user, pass, songId))
        }
        // This is the only status check in the class; a 404, for example, throws
        // IllegalStateException "HTTP 404".
        if (!res.status.isSuccess()) error("HTTP ${res.status.value}")
    }

    fun close() = http.close()

    companion object {
        fun platformFor(url: String): String? = when {
            "spotify.com" in url -> "spotify"
            "soundcloud.com" in url -> "soundcloud"
            "youtube.com" in url || "youtu.be" in url -> "youtube"
            else -> null
        }
    }
}
