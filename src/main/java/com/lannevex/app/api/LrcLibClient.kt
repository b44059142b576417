package com.lannevex.app.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

fun parseLrc(lrc: String): List<LrcLine> {
    val regex = Regex("""\[(\d+):(\d{2})[.:](\d{2,3})]\s*(.*)""")
    return lrc.lines().mapNotNull { line ->
        val m = regex.find(line.trim()) ?: return@mapNotNull null
        val min = m.groupValues[1].toLong()
        val sec = m.groupValues[2].toLong()
        val centi = m.groupValues[3]
        // Two-digit fractions are hundredths, otherwise milliseconds.
        val ms = when (centi.length) {
            2 -> centi.toLong() * 10
            else -> centi.toLong()
        }
        val timeMs = min * 60_000L + sec * 1_000L + ms
        val text = m.groupValues[4].trim()
        if (text.isNotEmpty()) LrcLine(timeMs, text) else null
    }.sortedBy { it.timeMs }
}

/**
 * Fetches lyrics from LRCLIB.net with in-memory caching and synced (LRC) preference.
 */
object LrcLibClient {

    /** LRCLIB-Host; Tests und der Start zeigen ihn auf den Stand-in. */
    var baseUrl = "https://lrclib.net"

    private val client = HttpClient(Android) {
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true; isLenient = true })
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 8000
            connectTimeoutMillis = 5000
            socketTimeoutMillis  = 8000
        }
        install(UserAgent) {
            agent = "LanneVex/1.0 (+https://code.example/lannevex)"
        }
    }

    private val cache = HashMap<String, LrcLibResponse?>()
    private val locks = ConcurrentHashMap<String, Mutex>()

    // Instrumental tracks count as content even without lyrics text.
    private fun hasContent(r: LrcLibResponse?) =
        r != null && (
            r.instrumental || !r.syncedLyrics.isNullOrBlank() || !r.plainLyrics.isNullOrBlank()
        )

    /** Returns the best-duration-matching candidate, preferring synced lyrics. */
    private fun bestMatch(candidates: List<LrcLibResponse>?, durationSecs: Int?): LrcLibResponse? {
        if (candidates.isNullOrEmpty()) return null
        val synced = candidates.filter { !it.syncedLyrics.isNullOrBlank() }
        // When nothing is synced, duration matching runs over all candidates instead of returning
        // null.
        val list = synced.ifEmpty { candidates }
        return if (durationSecs != null && durationSecs > 0) {
            // A candidate is accepted only within 5 seconds of the given duration, e.g. 212
            // against 215 passes but 222 does not; otherwise the first synced candidate, then the
            // first of all, is returned.
            list.minByOrNull { abs(it.duration - durationSecs) }
                ?.takeIf { abs(it.duration - durationSecs) <= 5.0 }
                ?: synced.firstOrNull()
                ?: candidates.firstOrNull()
        } else {
            list.firstOrNull()
        }
    }

    suspend fun getLyrics(
        artist: String,
        title: String,
        album: String?,
        durationSecs: Int?
    ): LrcLibResponse? {
        // Album and duration are not in the key, so two calls for the same artist and title share
        // one cached answer even when their album or duration differs.
        val key = "$artist|$title"

        // A cached null is returned too, so a track that found nothing is never fetched again for
        // the life of the process.
        if (cache.containsKey(key)) return cache[key]

        // One mutex per key lets different tracks fetch in parallel while repeat calls for the
        // same track wait and then read the cache.
        val mutex = locks.getOrPut(key) { Mutex() }
        mutex.withLock {
            // Another caller may have filled the cache while this one waited for the lock
            if (cache.containsKey(key)) return cache[key]

            var result: LrcLibResponse? = null

            // Step 1 — exact match, with album and duration when known
            val exact1 = runCatching {
                client.get("$baseUrl/api/get") {
                    parameter("artist_name", artist)
                    parameter("track_name", title)
                    if (!album.isNullOrBlank()) parameter("album_name", album)
                    if (durationSecs != null && durationSecs > 0) parameter("duration", durationSecs)
                }.takeIf { it.status == HttpStatusCode.OK }
                    ?.body<LrcLibResponse>()
            }.getOrNull()

            if (hasContent(exact1)) {
                result = exact1
            } else {
                // Step 2 — exact match with album but no duration
                val exact2 = if (durationSecs != null && !album.isNullOrBlank()) {
                    runCatching {
                        client.get("$baseUrl/api/get") {
                            parameter("artist_name", artist)
                            parameter("track_name", title)
                            parameter("album_name", album)
                        }.takeIf { it.status == HttpStatusCode.OK }
                            ?.body<LrcLibResponse>()
                    }.getOrNull()
                } else null

                if (hasContent(exact2)) {
                    result = exact2
                } else {
                    // Step 3 — fuzzy: search with artist then without
                    result = coroutineScope {
                        val artistDef = async {
                            runCatching {
                                client.get("$baseUrl/api/search") {
                                    parameter("track_name", title)
                                    if (artist.isNotBlank()) parameter("artist_name", artist)
                                }.takeIf { it.status == HttpStatusCode.OK }
                                    ?.body<List<LrcLibResponse>>()
                            }.getOrNull()
                        }
                        val titleDef = async {
                            runCatching {
                                client.get("$baseUrl/api/search") {
                                    parameter("track_name", title)
                                }.takeIf { it.status == HttpStatusCode.OK }
                                    ?.body<List<LrcLibResponse>>()
                            }.getOrNull()
                        }
                        // Both searches start together, but the search with the artist is awaited
                        // first and wins whenever it yields any candidate; the title-only result
                        // is used only when the first gives null.
                        bestMatch(artistDef.await(), durationSecs) ?: bestMatch(titleDef.await(), durationSecs)
                    }
                }
            }

            // Written even when null, so failed lookups and timeouts are cached as misses.
            cache[key] = result
            return result
        }
    }
}

/** One line of synced lyrics: its start in milliseconds and its text. */
data class LrcLine(val timeMs: Long, val text: String)

/**
 * An LRCLIB record (/api/get, /api/search). Either lyrics field may be null; duration is in seconds.
 */
@Serializable
data class LrcLibResponse(
    val id: Long? = null,
    val trackName: String? = null,
    val artistName: String? = null,
    val albumName: String? = null,
    val duration: Double = 0.0,
    val instrumental: Boolean = false,
    val plainLyrics: String? = null,
    val syncedLyrics: String? = null,
)
