/*
 * Records song plays in a JSON file on the device, uploads them in batches to a scrobble server,
 * and reads stats, user lists and user comparisons back from it. logPlay appends under the mutex
 * and then calls flush. flush copies the queue, POSTs it, and on success removes only the uuids it
 * sent, so plays added during the request are kept. Each request signs itself with query
 * parameters built from the stored username and an MD5 of the password plus a fresh random salt.
 * Blank settings make these methods return early, or return null.
 */
package com.lannevex.app.data

import android.content.Context
import com.lannevex.app.api.model.CompareResult
import com.lannevex.app.api.model.ScrobbleStats
import com.lannevex.app.api.model.ScrobbleUsersResponse
import com.lannevex.app.api.model.Song
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.random.asKotlinRandom

/**
 * Offline-first play logger for a scrobble server:
 *
 *   1. logPlay(song) appends a PlayEntry to an on-disk JSON queue (keeping
 *      at most MAX_QUEUE entries) and then flushes.
 *   2. flush() POSTs the whole queue to /scrobble/plays and, when the server
 *      answers with success, deletes the entries that were sent. Failed
 *      batches stay in the queue and are retried on the next flush.
 */
class PlayLogClient(context: Context) {
    private val prefs = PrefsStore(context)
    private val queueFile = File(context.filesDir, "play-queue.json")
    /**
     * Guards each read-modify-write of the queue file. The network request runs outside the lock,
     * so logPlay never waits on the server.
     */
    private val mutex = Mutex()
    private val saltRandom = SecureRandom().asKotlinRandom()

    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding. encodeDefaults makes
     * the default source "android" and the null fields appear in the upload body.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val http = HttpClient(Android) {
        install(HttpTimeout) {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 8_000
        }
    }

    @Serializable
    data class PlayEntry(
        val uuid: String,
        val songId: String,
        val title: String? = null,
        val artist: String? = null,
        val artistId: String? = null,
        val album: String? = null,
        val albumId: String? = null,
        val coverArt: String? = null,
        val genre: String? = null,
        val duration: Int? = null,
        val playedAt: Long,
        val source: String = "android",
    )

    @Serializable
    private data class Batch(val plays: List<PlayEntry>)

    /**
     * Queues a play, then tries to flush the queue.
     */
    suspend fun logPlay(song: Song) {
        val settings = prefs.appSettings.first()
        /**
         * Only the URL is checked here. A play is still queued when the username or password is
         * blank, and a later flush uploads it once credentials are set.
         */
        if (settings.scrobbleUrl.isBlank()) return

        /**
         * playedAt is in Unix seconds, not milliseconds, and the uuid is what flush later uses to
         * tell sent entries from new ones.
         */
        val entry = PlayEntry(
            uuid = UUID.randomUUID().toString(),
            songId = song.id,
            title = song.title,
            artist = song.artist,
            artistId = song.artistId,
            album = song.album,
            albumId = song.albumId,
            coverArt = song.coverArt,
            genre = song.genre,
            duration = song.duration,
            playedAt = System.currentTimeMillis() / 1000,
        )
        mutex.withLock {
            val current = readQueue().toMutableList()
            current.add(entry)
            // takeLast drops the oldest entries. With 500 queued, adding one gives 501, and the
            // first one is discarded.
            writeQueue(current.takeLast(MAX_QUEUE))
        }
        flush(settings)
    }

    suspend fun flush(settings: PrefsStore.AppSettings? = null) {
        val s = settings ?: prefs.appSettings.first()
        val base = s.scrobbleUrl.trimEnd('/')
        if (base.isBlank() || s.username.isBlank() || s.password.isBlank()) return

        // Takes a copy of the queue and releases the lock before the slow network call.
        val batch = mutex.withLock { readQueue() }
        if (batch.isEmpty()) return

        val auth = authParams(s.username, s.password)
        // Any thrown error, such as a timeout or no network, counts as failure. A failed batch
        // stays queued unchanged for the next flush.
        val ok = runCatching {
            http.request("$base/scrobble/plays?$auth") {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(Batch(batch)))
            }.status.isSuccess()
        }.getOrElse { false }

        if (ok) {
            // The file is read again rather than cleared, because logPlay may have appended while
            // the POST was running. Filtering by uuid keeps those new plays.
            val sentIds = batch.map { it.uuid }.toHashSet()
            mutex.withLock {
                val remaining = readQueue().filterNot { it.uuid in sentIds }
                writeQueue(remaining)
            }
        }
    }

    suspend fun fetchStats(from: Long, to: Long, tz: Int, bucket: String, limit: Int): ScrobbleStats? {
        val s = prefs.appSettings.first()
        val base = s.scrobbleUrl.trimEnd('/')
        if (base.isBlank() || s.username.isBlank() || s.password.isBlank()) return null
        val auth = authParams(s.username, s.password)
        val url = "$base/scrobble/stats?$auth&from=$from&to=$to&tz=$tz&bucket=$bucket&limit=$limit"
        return runCatching {
            val resp = http.request(url) { method = HttpMethod.Get }
            // runCatching is inline, so this return exits fetchStats directly. A non-2xx status, a
            // network error or a body that does not decode all give null.
            if (!resp.status.isSuccess()) return null
            json.decodeFromString(ScrobbleStats.serializer(), resp.bodyAsText())
        }.getOrNull()
    }

    suspend fun fetchUsers(): ScrobbleUsersResponse? {
        val s = prefs.appSettings.first()
        val base = s.scrobbleUrl.trimEnd('/')
        if (base.isBlank() || s.username.isBlank() || s.password.isBlank()) return null
        val auth = authParams(s.username, s.password)
        return runCatching {
            val resp = http.request("$base/scrobble/users?$auth") { method = HttpMethod.Get }
            if (!resp.status.isSuccess()) return null
            json.decodeFromString(ScrobbleUsersResponse.serializer(), resp.bodyAsText())
        }.getOrNull()
    }

    suspend fun fetchCompare(with: String): CompareResult? {
        val s = prefs.appSettings.first()
        val base = s.scrobbleUrl.trimEnd('/')
        if (base.isBlank() || s.username.isBlank() || s.password.isBlank()) return null
        val auth = authParams(s.username, s.password)
        // The compared name is URL-encoded because it is free text. The user part of auth is
        // encoded the same way.
        val url = "$base/scrobble/compare?$auth&with=${with.encodeURLParameter()}"
        return runCatching {
            val resp = http.request(url) { method = HttpMethod.Get }
            if (!resp.status.isSuccess()) return null
            json.decodeFromString(CompareResult.serializer(), resp.bodyAsText())
        }.getOrNull()
    }

    // ---------- queue IO ----------

    private fun readQueue(): List<PlayEntry> = runCatching {
        // A missing file means an empty queue. Unreadable JSON also yields empty, and the next
        // writeQueue then replaces the file.
        if (!queueFile.exists()) return emptyList()
        json.decodeFromString<List<PlayEntry>>(queueFile.readText())
    }.getOrElse { emptyList() }

    private fun writeQueue(q: List<PlayEntry>) {
        // Write errors are swallowed, so the queue on disk can silently stay at its previous
        // contents.
        runCatching { queueFile.writeText(json.encodeToString(q)) }
    }

    private fun authParams(user: String, pass: String): String {
        // The upper bound is exclusive, so the salt is always six digits, from 100000 to 999998. A
        // new salt is drawn for every request.
        val salt = saltRandom.nextInt(100000, 999999).toString()
        val token = md5(pass + salt)
        // Yields a string such as u=name&t=<32 hex chars>&s=482913, where t is the MD5 of the
        // password followed by that salt.
        return "u=${user.encodeURLParameter()}&t=$token&s=$salt"
    }

    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
        // Each of the 16 digest bytes is printed as two lowercase hex digits, giving 32
        // characters. A negative byte such as -1 prints as ff.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val MAX_QUEUE = 500
    }
}
