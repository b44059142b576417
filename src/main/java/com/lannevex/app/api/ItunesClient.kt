package com.lannevex.app.api

import com.lannevex.app.api.model.DzAlbum
import com.lannevex.app.api.model.DzArtist
import com.lannevex.app.api.model.DzList
import com.lannevex.app.api.model.DzTrack
import com.lannevex.app.api.model.ItunesItem
import com.lannevex.app.api.model.ItunesRssEntry
import com.lannevex.app.api.model.ItunesSearchResponse
import com.lannevex.app.api.model.toAlbumTrackItem
import com.lannevex.app.api.model.toItunesItem
import com.lannevex.app.api.model.toRssEntry

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.serialization.kotlinx.json.json

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Keeps the iTunes-shaped public API (search / lookupAlbum / topAlbums),
 * backed by Deezer.
 */
object ItunesClient {

    /** Deezer-Host; Tests und der Start zeigen ihn auf den Stand-in. */
    var baseUrl = "https://api.deezer.com"

    private val http: HttpClient = HttpClient(Android) {
        install(ContentNegotiation) {
            json(
                kotlinx.serialization.json.Json {
                    ignoreUnknownKeys = true
                    // With coerceInputValues, a null or unknown value for a non-null field with a
                    // default takes that default instead of failing the whole response.
                    coerceInputValues = true
                },
                contentType = io.ktor.http.ContentType.Any
            )
        }
    }

    /**
     * Search Deezer.
     * @param entity "album" searches albums only; any other value runs the combined search.
     */
    suspend fun search(
        query: String,
        entity: String = "musicTrack,album,musicArtist",
        limit: Int = 30,
        country: String = "us"
    ): ItunesSearchResponse {
        // Single-entity fast path for albums.
        if (entity == "album") {
            val resp: DzList<DzAlbum> = http.get("$baseUrl/search/album") {
                parameter("q", query)
                parameter("limit", limit)
            }.body()
            return ItunesSearchResponse(results = resp.data.map { it.toItunesItem() })
        }
        // Default: query artists, albums and songs in parallel and return them
        // grouped in that order; a failed request contributes an empty group.
        return coroutineScope {
            // Only the songs request uses the caller's limit; albums are fixed at 12 and artists
            // at 8, so a default call returns up to 30 + 12 + 8 = 50 items.
            val songsD = async {
                // runCatching also catches cancellation, so a cancelled search can still finish
                // with empty groups rather than stop at once.
                runCatching {
                    val r: DzList<DzTrack> = http.get("$baseUrl/search") {
                        parameter("q", query); parameter("limit", limit)
                    }.body()
                    r.data
                }.getOrDefault(emptyList())
            }
            val albumsD = async {
                runCatching {
                    val r: DzList<DzAlbum> = http.get("$baseUrl/search/album") {
                        parameter("q", query); parameter("limit", 12)
                    }.body()
                    r.data
                }.getOrDefault(emptyList())
            }
            val artistsD = async {
                runCatching {
                    val r: DzList<DzArtist> = http.get("$baseUrl/search/artist") {
                        parameter("q", query); parameter("limit", 8)
                    }.body()
                    r.data
                }.getOrDefault(emptyList())
            }
            // Artists are ordered by fan count, with a missing count treated as 0, so artists
            // without it go to the end of the group; Deezer's own ranking is discarded.
            val artists = artistsD.await()
                .sortedByDescending { it.nb_fan ?: 0L }
                .map { it.toItunesItem() }
            val albums = albumsD.await().map { it.toItunesItem() }
            val songs = songsD.await().map { it.toItunesItem() }
            ItunesSearchResponse(results = artists + albums + songs)
        }
    }

    /**
     * Fetches the full album resource and expands its `tracks.data` array,
     * passing each track's position along with the album.
     */
    suspend fun lookupAlbum(collectionId: Long): List<ItunesItem> {
        // Unlike the combined search, a failed request or unparsable body throws to the caller
        // here.
        val album: DzAlbum = http.get("$baseUrl/album/$collectionId").body()
        val tracks = album.tracks?.data ?: emptyList()
        // idx is the 0-based position in the returned tracks list, so the first track is passed as
        // 0.
        return tracks.mapIndexed { idx, t -> t.toAlbumTrackItem(album, idx) }
    }

    /**
     * All albums (and singles) by a Deezer artist, sorted albums → EPs → singles,
     * with any other record type last.
     */
    suspend fun lookupArtistAlbums(artistId: Long): List<ItunesItem> {
        val resp: DzList<DzAlbum> = http.get("$baseUrl/artist/$artistId/albums") {
            parameter("limit", 200)
        }.body()
        // sortedBy is stable, so albums of the same record type keep the order Deezer returned
        // them in.
        val order = mapOf("album" to 0, "ep" to 1, "single" to 2)
        return resp.data
            .sortedBy { order[it.record_type] ?: 3 }
            .map { it.toItunesItem() }
    }

    suspend fun lookupArtist(artistId: Long): ItunesItem? {
        // Any failure is turned into null, so a network error and an unknown artist look the same
        // to the caller.
        val artist: DzArtist? = runCatching {
            http.get("$baseUrl/artist/$artistId").body<DzArtist>()
        }.getOrNull()
        // A body without an id is treated as no artist, so a response that parses but holds no
        // artist gives null rather than an empty item.
        return artist?.takeIf { it.id != null }?.let { it.toItunesItem() }
    }

    suspend fun lookupArtistTopTracks(artistId: Long, limit: Int = 10): List<ItunesItem> {
        val resp: DzList<DzTrack> = http.get("$baseUrl/artist/$artistId/top") {
            parameter("limit", limit)
        }.body()
        return resp.data.map { it.toItunesItem() }
    }

    suspend fun lookupRelatedArtists(artistId: Long, limit: Int = 12): List<ItunesItem> {
        val resp: DzList<DzArtist> = http.get("$baseUrl/artist/$artistId/related") {
            parameter("limit", limit)
        }.body()
        return resp.data.map { it.toItunesItem() }
    }

    /**
     * Returns Deezer's album chart wrapped in the legacy ItunesRssEntry shape.
     */
    suspend fun topAlbums(country: String = "us", limit: Int = 25): List<ItunesRssEntry> {
        val resp: DzList<DzAlbum> = http.get("$baseUrl/chart/0/albums") {
            parameter("limit", limit)
        }.body()
        return resp.data.map { it.toRssEntry() }
    }
}
