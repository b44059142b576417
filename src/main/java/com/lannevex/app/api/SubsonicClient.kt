/*
 * Wraps a Subsonic-style REST server behind suspend functions that return parsed model objects. It
 * also calls separate /auth and /api paths for playlist cover images. Most calls go through get,
 * which merges fresh token-and-salt auth parameters with the call's arguments, sends a GET to
 * /rest/<endpoint>, decodes the JSON envelope and throws SubsonicException unless its status is
 * "ok"; getList does the same for calls that repeat a parameter name. coverArtUrl and streamUrl
 * only build URL strings for other code to load. The cover-image calls first post the credentials
 * for a bearer token, which is cached on the instance, and all calls share one HttpClient until
 * close.
 */
package com.lannevex.app.api

import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.Artist
import com.lannevex.app.api.model.ArtistIndex
import com.lannevex.app.api.model.ArtistInfo
import com.lannevex.app.api.model.Genre
import com.lannevex.app.api.model.Playlist
import com.lannevex.app.api.model.PlaylistWithSongs
import com.lannevex.app.api.model.SearchResult3
import com.lannevex.app.api.model.Song
import com.lannevex.app.api.model.Starred2
import com.lannevex.app.api.model.SubsonicResponse
import com.lannevex.app.api.model.SubsonicWrapper

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

import java.security.MessageDigest

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import kotlin.random.Random

/**
 * The password is kept because every auth token is recomputed from it, and the cover-image login
 * posts it as is.
 */
class SubsonicClient(
    private val serverUrl: String,
    private val username: String,
    private val password: String,
    private val clientName: String = "LanneVex",
    private val apiVersion: String = "1.16.1"
) {
    private val http = HttpClient(Android) {
        install(ContentNegotiation) {
            json(Json {
                // Unknown JSON keys are skipped instead of failing decoding, and coerceInputValues
                // makes a null for a non-nullable property with a default fall back to that
                // default.
                ignoreUnknownKeys = true
                coerceInputValues = true
            })
        }
        install(HttpTimeout) {
            // A request may take 20 seconds in total, connecting 12, and the gap between socket
            // packets 20; exceeding any of these fails the call with an exception.
            requestTimeoutMillis = 20_000
            connectTimeoutMillis = 12_000
            socketTimeoutMillis  = 20_000
        }
        install(Logging) {
            level = LogLevel.INFO
        }
    }

    /**
     * Called anew for each request, so every request carries its own salt and token.
     */
    private fun authParams(): Map<String, String> {
        // nextInt excludes the upper bound, so the salt is a six-digit number from 100000 to
        // 999998.
        val salt = Random.nextInt(100_000, 999_999).toString()
        // The token is the hex MD5 of password followed by salt, so the password itself never
        // appears in the query.
        val token = md5("$password$salt")
        return mapOf("u" to username, "t" to token, "s" to salt, "v" to apiVersion, "c" to clientName, "f" to "json")
    }

    private fun md5(input: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, so the 16-byte digest gives 32 characters; a
        // negative byte prints unsigned, e.g. -1 becomes "ff".
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Trailing slashes on the server URL are stripped, so a URL that ends in a slash still yields
     * a single slash before rest.
     */
    private fun url(path: String) = "${serverUrl.trimEnd('/')}/rest/$path"

    private suspend fun get(path: String, extra: Map<String, Any?> = emptyMap()): SubsonicResponse {
        // Null extras are dropped and the rest stringified, so mapOf("id" to "a1", "x" to null,
        // "submission" to true) sends id=a1 and submission=true only; extras come second in the
        // sum, so one sharing an auth key would replace it.
        val params = authParams() + extra.filterValues { it != null }.mapValues { it.value.toString() }
        val response = http.get(url(path)) {
            params.forEach { (k, v) -> parameter(k, v) }
        }.body<SubsonicWrapper>()
        // The body is decoded before this check, so a non-JSON error body fails in decoding; a
        // missing error object maps to code -1 and "Unknown error".
        if (response.response.status != "ok") {
            throw SubsonicException(response.response.error?.code ?: -1, response.response.error?.message ?: "Unknown error")
        }
        return response.response
    }

    /**
     * The constant salt means the same password, id and size always produce the same URL string.
     */
    fun coverArtUrl(id: String, size: Int = 300): String {
        val salt = "lannevex"
        val token = md5("$password$salt")
        return "${url("getCoverArt.view")}?id=$id&size=$size&u=$username&t=$token&s=$salt&v=$apiVersion&c=$clientName&f=json"
    }

    fun streamUrl(id: String, maxBitRate: Int? = null): String {
        val salt = "lannevex"
        val token = md5("$password$salt")
        // maxBitRate is added only when given, e.g. 192 appends "&maxBitRate=192" after the id,
        // and null appends nothing.
        val br = if (maxBitRate != null) "&maxBitRate=$maxBitRate" else ""
        return "${url("stream.view")}?id=$id${br}&u=$username&t=$token&s=$salt&v=$apiVersion&c=$clientName&f=json"
    }

    suspend fun ping(): SubsonicResponse = get("ping.view")

    suspend fun getAlbumList(type: String = "newest", size: Int = 30, offset: Int = 0): List<Album> {
        // offset pages through the list; offset 30 with size 30 asks for the second page.
        val r = get("getAlbumList2.view", mapOf("type" to type, "size" to size, "offset" to offset))
        // A missing section gives an empty list, while the single-item lookups below throw
        // SubsonicException with code -1 even though the status was ok.
        return r.albumList2?.album ?: emptyList()
    }

    suspend fun getAlbum(id: String): Album =
        get("getAlbum.view", mapOf("id" to id)).album ?: throw SubsonicException(-1, "Album not found")

    suspend fun getArtists(): List<ArtistIndex> =
        get("getArtists.view").artists?.index ?: emptyList()

    suspend fun getArtist(id: String): Artist =
        get("getArtist.view", mapOf("id" to id)).artist ?: throw SubsonicException(-1, "Artist not found")

    suspend fun getSong(id: String): Song =
        get("getSong.view", mapOf("id" to id)).song ?: throw SubsonicException(-1, "Song not found")

    /**
     * Each count limits its own result type, so the defaults request at most 10 albums, 5 artists
     * and 20 songs.
     */
    suspend fun search(query: String, albumCount: Int = 10, artistCount: Int = 5, songCount: Int = 20): SearchResult3 {
        val r = get("search3.view", mapOf("query" to query, "albumCount" to albumCount, "artistCount" to artistCount, "songCount" to songCount))
        return r.searchResult3 ?: SearchResult3()
    }

    suspend fun getPlaylists(): List<Playlist> =
        get("getPlaylists.view").playlists?.playlist ?: emptyList()

    suspend fun getPlaylist(id: String): PlaylistWithSongs =
        get("getPlaylist.view", mapOf("id" to id)).playlist ?: throw SubsonicException(-1, "Playlist not found")

    suspend fun getStarred(): Starred2 =
        get("getStarred2.view").starred2 ?: Starred2()

    suspend fun getRandomSongs(size: Int = 50): List<Song> {
        val r = get("getRandomSongs.view", mapOf("size" to size))
        return r.randomSongs?.song ?: emptyList()
    }

    suspend fun getSimilarSongs(songId: String, count: Int = 20): List<Song> {
        val r = get("getSimilarSongs2.view", mapOf("id" to songId, "count" to count))
        return r.similarSongs2?.song ?: emptyList()
    }

    /**
     * Success is shown only by get not throwing; the returned envelope carries no extra data here.
     */
    suspend fun star(id: String): SubsonicResponse = get("star.view", mapOf("id" to id))

    suspend fun unstar(id: String): SubsonicResponse = get("unstar.view", mapOf("id" to id))

    suspend fun scrobble(id: String, submission: Boolean = true): SubsonicResponse =
        get("scrobble.view", mapOf("id" to id, "submission" to submission))

    suspend fun getArtistInfo(id: String, count: Int = 10): ArtistInfo {
        val r = get("getArtistInfo2.view", mapOf("id" to id, "count" to count))
        return r.artistInfo2 ?: ArtistInfo()
    }

    suspend fun getTopSongs(artist: String, count: Int = 10, artistId: String? = null): List<Song> {
        // The id parameter is left out for null, empty or blank ids, so "  " is not sent.
        val params = buildMap<String, Any> {
            put("artist", artist)
            put("count", count)
            if (!artistId.isNullOrBlank()) put("id", artistId)
        }
        val r = get("getTopSongs.view", params)
        return r.topSongs?.song ?: emptyList()
    }

    suspend fun getGenres(): List<Genre> =
        get("getGenres.view").genres?.genre ?: emptyList()

    suspend fun getSongsByGenre(genre: String, count: Int = 50): List<Song> {
        val r = get("getSongsByGenre.view", mapOf("genre" to genre, "count" to count))
        return r.songsByGenre?.song ?: emptyList()
    }

    suspend fun addSongToPlaylist(playlistId: String, songId: String): SubsonicResponse {
        return getList("updatePlaylist.view", listOf("playlistId" to playlistId, "songIdToAdd" to songId))
    }

    suspend fun startScan(): SubsonicResponse = get("startScan.view")

    suspend fun createPlaylist(name: String, songIds: List<String> = emptyList()): PlaylistWithSongs {
        // Mehrere songId-Werte als wiederholte Parameter
        val params = mutableListOf<Pair<String, String>>("name" to name)
        // Each id becomes its own songId pair, so an empty list sends only the name.
        songIds.forEach { params.add("songId" to it) }
        val r = getList("createPlaylist.view", params)
        // An ok status without a playlist section still counts as failure.
        return r.playlist ?: throw SubsonicException(-1, "Failed to create playlist")
    }

    suspend fun updatePlaylistMeta(playlistId: String, name: String, comment: String? = null): SubsonicResponse {
        // listOfNotNull drops the comment pair when comment is null, while an empty string is
        // still sent.
        return getList("updatePlaylist.view", listOfNotNull(
            "playlistId" to playlistId,
            "name" to name,
            comment?.let { "comment" to it }
        ))
    }

    suspend fun removeSongsFromPlaylist(playlistId: String, indices: List<Int>): SubsonicResponse {
        // Ein songIndexToRemove-Parameter je Index
        return getList("updatePlaylist.view",
            listOf("playlistId" to playlistId) + indices.map { "songIndexToRemove" to it.toString() })
    }

    /**
     * Deletion names the parameter id, not playlistId as in updatePlaylist.
     */
    suspend fun deletePlaylist(playlistId: String): SubsonicResponse =
        getList("deletePlaylist.view", listOf("id" to playlistId))

    @Serializable private data class NdLoginReq(val username: String, val password: String)
    /**
     * token defaults to empty, so a response lacking it still decodes and is caught by the blank
     * check in ndToken.
     */
    @Serializable private data class NdLoginResp(val token: String = "")

    /**
     * Bearer token from the first successful login, reused by every later cover-image call on this
     * instance.
     */
    private var cachedNdToken: String? = null

    /** Navidrome-spezifische REST-API Anmeldung */
    private suspend fun ndToken(): String {
        // Only the first call posts credentials; later calls return the cached value without a
        // request.
        cachedNdToken?.let { return it }
        val resp = http.post("${serverUrl.trimEnd('/')}/auth/login") {
            contentType(ContentType.Application.Json)
            setBody(NdLoginReq(username, password))
        }.body<NdLoginResp>()
        // Nothing is cached on a blank token, so the next call logs in again.
        if (resp.token.isBlank()) throw Exception("Navidrome login fehlgeschlagen")
        cachedNdToken = resp.token
        return resp.token
    }

    /** Playlist-Cover hochladen: POST /api/playlist/{id}/image */
    suspend fun uploadPlaylistCover(playlistId: String, imageBytes: ByteArray, mimeType: String) {
        val token = ndToken()
        val res = http.post("${serverUrl.trimEnd('/')}/api/playlist/$playlistId/image") {
            // The token goes in X-Nd-Authorization with a Bearer prefix, not in the standard
            // Authorization header.
            header("X-Nd-Authorization", "Bearer $token")
            // The image is one multipart field named image, carrying the caller's MIME type and a
            // fixed file name.
            setBody(MultiPartFormDataContent(formData {
                append("image", imageBytes, Headers.build {
                    append(HttpHeaders.ContentType, mimeType)
                    append(HttpHeaders.ContentDisposition, "filename=\"cover\"")
                })
            }))
        }
        // expectSuccess is off for this client, so a rejected upload is only seen in the status.
        if (!res.status.isSuccess()) error("HTTP ${res.status.value}")
    }

    /** Playlist-Cover entfernen: DELETE /api/playlist/{id}/image */
    suspend fun removePlaylistCover(playlistId: String) {
        val token = ndToken()
        val res = http.delete("${serverUrl.trimEnd('/')}/api/playlist/$playlistId/image") {
            header("X-Nd-Authorization", "Bearer $token")
        }
        // error throws IllegalStateException, so a 404 surfaces as the message "HTTP 404".
        if (!res.status.isSuccess()) error("HTTP ${res.status.value}")
    }

    /**
     * Closing the client ends all further requests through it; URLs from streamUrl keep working,
     * since their consumers share nothing with this client.
     */
    fun close() = http.close()

    /** Hilfsfunktion für API-Calls mit mehrfachen gleichnamigen Parametern (z.B. songId). */
    private suspend fun getList(path: String, params: List<Pair<String, String>>): SubsonicResponse {
        // A list of pairs keeps repeated names, and parameter appends rather than replaces, so
        // songId=a and songId=b both reach the query after the auth pairs.
        val allParams = authParams().toList() + params
        val response = http.get(url(path)) {
            allParams.forEach { (k, v) -> parameter(k, v) }
        }.body<SubsonicWrapper>()
        // Same envelope check and fallbacks as get.
        if (response.response.status != "ok") {
            throw SubsonicException(response.response.error?.code ?: -1, response.response.error?.message ?: "Unknown error")
        }
        return response.response
    }
}
