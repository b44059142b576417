package com.lannevex.stubs

import kotlin.math.abs
import kotlinx.serialization.json.JsonObject

/**
 * Stand-in for LRCLIB (`https://lrclib.net`) over the lyrics in `stubs/data/lyrics.json`:
 * `GET /api/get` (artist_name and track_name required, album_name and duration (±2 s) optional),
 * and `GET /api/search` (q or track_name, optional artist_name, album_name;
 * at most 20 results). Records carry id, trackName, artistName, albumName, duration, instrumental,
 * plainLyrics (for synced ones computed by dropping the `[mm:ss.xx]` tags) and syncedLyrics.
 * Not found: 404 `{"code":404,"name":"TrackNotFound","message":"Failed to find specified track"}`;
 * missing parameters: 400 `{"code":400,"name":"BadRequest",…}`.
 */
class LrcLibStub(data: JsonObject) {
    private val records = data.arr("lyrics").mapIndexed { i, l ->
        val synced = l.str("synced")
        mapOf("id" to i + 1, "name" to l.str("track"), "trackName" to l.str("track"), "artistName" to l.str("artist"),
            "albumName" to l.str("album"), "duration" to (l.num("duration") ?: 0).toDouble(), "instrumental" to (l.str("instrumental") == "true"),
            "plainLyrics" to (l.str("plain") ?: synced?.lines()?.joinToString("\n") { it.replace(Regex("^\\[\\d+:\\d+(\\.\\d+)?]\\s?"), "") }),
            "syncedLyrics" to synced)
    }

    internal fun handle(c: Call) {
        val s = c.seg
        fun eq(k: Any?, v: String?) = v.isNullOrBlank() || norm(v) == norm(k as String?)
        when {
            s == listOf("api", "get") -> {
                val track = c.q("track_name"); val artist = c.q("artist_name")
                if (track.isNullOrBlank() || artist.isNullOrBlank()) return bad(c, "track_name and artist_name are required")
                val dur = c.q("duration")?.toDoubleOrNull()
                records.find { r ->
                    eq(r["trackName"], track) && eq(r["artistName"], artist) && eq(r["albumName"], c.q("album_name")) && (dur == null || abs((r["duration"] as Double) - dur) <= 2)
                }?.let { c.json(200, it) } ?: notFound(c)
            }
            s == listOf("api", "search") -> {
                val q = c.q("q"); val track = c.q("track_name")
                if (q.isNullOrBlank() && track.isNullOrBlank()) return bad(c, "q or track_name is required")
                c.json(200, records.filter { r ->
                    (q.isNullOrBlank() || hit(q, "${r["trackName"]} ${r["artistName"]} ${r["albumName"]}")) &&
                        (track.isNullOrBlank() || norm(track) in norm(r["trackName"] as String?)) &&
                        (c.q("artist_name").isNullOrBlank() || norm(c.q("artist_name")) in norm(r["artistName"] as String?)) &&
                        (c.q("album_name").isNullOrBlank() || norm(c.q("album_name")) in norm(r["albumName"] as String?))
                }.take(20))
            }
            else -> c.json(404, mapOf("code" to 404, "name" to "NotFound", "message" to "Not found"))
        }
    }

    private fun notFound(c: Call) = c.json(404, mapOf("code" to 404, "name" to "TrackNotFound", "message" to "Failed to find specified track"))
    private fun bad(c: Call, msg: String) = c.json(400, mapOf("code" to 400, "name" to "BadRequest", "message" to msg))
}
