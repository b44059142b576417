/*
 * Wraps a media server's REST API for library browsing, search, chapters, playback sessions and
 * listening progress. Every request goes through apiGet, apiPost or apiPatch, which either call
 * absUrl directly with a bearer token or, when backendUrl is non-blank, route through a backend
 * proxy that receives the server URL and key as headers. Every read method catches any Throwable
 * and returns an empty list, default object, null or false, so failures look like empty data to
 * callers. startSession is the one call that lets errors propagate. One HttpClient is shared by
 * all calls until close().
 */
package com.lannevex.app.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.net.URLEncoder

/**
 * Cliente para a API do Audiobookshelf usando Ktor.
 * Suporta leitura da biblioteca, chapters, progresso e conexão por proxy backend (se disponível).
 */
class AbsClient(
    val absUrl: String,
    val apiKey: String,
    private val backendUrl: String = "",
) {
    /**
     * ignoreUnknownKeys lets the response models declare only the fields they use, and isLenient
     * accepts relaxed JSON; a whole request may take 30 s, but connecting must finish within 8 s.
     */
    private val http = HttpClient(Android) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; isLenient = true }) }
        install(HttpTimeout) { requestTimeoutMillis = 30_000; connectTimeoutMillis = 8_000 }
    }

    // ─── Helpers Web (Proxy) ───────────────────────────────────────────

    private suspend fun apiGet(path: String): HttpResponse =
        if (backendUrl.isNotBlank()) {
            // Proxy mode keeps the API path after the proxy prefix, e.g. "/api/me" becomes
            // "$backendUrl/api/abs-proxy/api/me", and sends the key in X-ABS-Token instead of an
            // Authorization header.
            http.get("$backendUrl/api/abs-proxy$path") {
                header("X-ABS-URL", absUrl)
                header("X-ABS-Token", apiKey)
            }
        } else {
            http.get("$absUrl$path") { header(HttpHeaders.Authorization, "Bearer $apiKey") }
        }

    /**
     * The body is a prebuilt JSON string sent unchanged; callers are responsible for producing
     * valid JSON.
     */
    private suspend fun apiPost(path: String, jsonBody: String): HttpResponse =
        if (backendUrl.isNotBlank()) {
            http.post("$backendUrl/api/abs-proxy$path") {
                header("X-ABS-URL", absUrl)
                header("X-ABS-Token", apiKey)
                contentType(ContentType.Application.Json)
                setBody(jsonBody)
            }
        } else {
            http.post("$absUrl$path") {
                header(HttpHeaders.Authorization, "Bearer $apiKey")
                contentType(ContentType.Application.Json)
                setBody(jsonBody)
            }
        }

    private suspend fun apiPatch(path: String, jsonBody: String): HttpResponse =
        if (backendUrl.isNotBlank()) {
            http.patch("$backendUrl/api/abs-proxy$path") {
                header("X-ABS-URL", absUrl)
                header("X-ABS-Token", apiKey)
                contentType(ContentType.Application.Json)
                setBody(jsonBody)
            }
        } else {
            http.patch("$absUrl$path") {
                header(HttpHeaders.Authorization, "Bearer $apiKey")
                contentType(ContentType.Application.Json)
                setBody(jsonBody)
            }
        }

    // ─── Autenticação & Saúde ────────────────────────────────────────────────

    suspend fun ping(): Boolean = try {
        // Only a 200 status counts as reachable; any other status, or any exception, yields false.
        apiGet("/api/me").status == HttpStatusCode.OK
    } catch (_: Throwable) {
        false
    }

    // ─── Biblioteca ──────────────────────────────────────────────────────────

    suspend fun getLibraries(): List<AbsLibrary> = try {
        apiGet("/api/libraries").body<AbsLibrariesResponse>().libraries
    } catch (_: Throwable) {
        emptyList()
    }

    suspend fun getLibraryItems(libId: String, page: Int = 0): AbsItemsResponse = try {
        // Fetches 50 expanded items per page, sorted by title ascending; on any failure an empty
        // default response is returned.
        apiGet("/api/libraries/$libId/items?expanded=1&limit=50&page=$page&sort=media.metadata.title&asc=1").body()
    } catch (_: Throwable) {
        AbsItemsResponse()
    }

    suspend fun searchLibraryItems(libId: String, query: String): List<AbsLibraryItem> = try {
        // The query is trimmed and form-encoded, so spaces become '+'; only the book results are
        // kept, each unwrapped to its libraryItem.
        val q = URLEncoder.encode(query.trim(), "UTF-8")
        apiGet("/api/libraries/$libId/search?q=$q&limit=40").body<AbsSearchResponse>().book.map { it.libraryItem }
    } catch (_: Throwable) {
        emptyList()
    }

    // ─── Capítulos ───────────────────────────────────────────────────────────

    suspend fun getItemChapters(itemId: String): List<AbsChapter> = try {
        // Chapters come from the expanded item's media, so a failed fetch or decode gives an empty
        // chapter list.
        val item = apiGet("/api/items/$itemId?expanded=1").body<AbsLibraryItem>()
        item.media.chapters
    } catch (_: Throwable) {
        emptyList()
    }

    // ─── Sessão de Áudio ──────────────────────────────────────────────────────

    suspend fun startSession(itemId: String): AbsPlaySession {
        // The device info and the accepted audio types are fixed, and direct play is forced, so no
        // transcoding is requested.
        val body = """{"deviceInfo":{"clientName":"NovaSonic","clientVersion":"1.0"},"supportedMimeTypes":["audio/mpeg","audio/mp4","audio/aac","audio/ogg","audio/flac","audio/m4b"],"mediaPlayer":"html5","forceDirectPlay":true,"forceTranscode":false}"""
        return apiPost("/api/items/$itemId/play", body).body()
    }

    suspend fun closeSession(sessionId: String) {
        try {
            apiPost("/api/session/$sessionId/close", "{}")
        } catch (_: Throwable) {}
    }

    // ─── Progresso de Escuta ──────────────────────────────────────────────────

    suspend fun getProgress(itemId: String): AbsProgress? = try {
        apiGet("/api/me/progress/$itemId").body()
    } catch (_: Throwable) {
        null
    }

    suspend fun saveProgress(itemId: String, currentTime: Double, duration: Double) {
        // Progress is the played fraction capped at 1.0, e.g. 594 of 600 s gives 0.99, which marks
        // the item finished; a duration of zero or below gives 0.0.
        val progress   = if (duration > 0) (currentTime / duration).coerceAtMost(1.0) else 0.0
        val isFinished = progress >= 0.99
        try {
            apiPatch(
                "/api/me/progress/$itemId",
                """{"currentTime":$currentTime,"duration":$duration,"progress":$progress,"isFinished":$isFinished,"lastUpdate":${System.currentTimeMillis()}}""",
            )
        } catch (_: Throwable) {}
    }

    // ─── Helpers de URL ──────────────────────────────────────────────────────

    fun coverUrl(itemId: String): String =
        "$absUrl/api/items/$itemId/cover?token=${URLEncoder.encode(apiKey, "UTF-8")}"

    /**
     * Appends the token with '&' when contentUrl already has a query, else '?'; contentUrl is
     * joined straight onto absUrl, so it must start with '/', and the proxy is not used here.
     */
    fun audioTrackUrl(contentUrl: String): String {
        val sep   = if ('?' in contentUrl) "&" else "?"
        val token = URLEncoder.encode(apiKey, "UTF-8")
        return "$absUrl$contentUrl${sep}token=$token"
    }

    /**
     * Releases the shared client; call it once this instance is no longer needed.
     */
    fun close() = http.close()
}
