package com.lannevex.stubs

import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Stand-in for the scrobble service. `GET /scrobble/health` (no auth); with `u`, `t` =
 * md5(password + `s`), `s` (else 401 `{error}`): `POST /scrobble/plays {plays:[PlayEntry]}` →
 * `{accepted, duplicates, rejected}` (uuid dedupe, metadata filled from the library);
 * `GET /scrobble/stats?from&to (Unix s, to exclusive)&tz (offset s)&bucket=month|day&limit` →
 * `{firstPlayedAt, totalPlays, totalSeconds, topArtists, topAlbums, topTracks, topGenres,
 * series:[{bucket, plays, seconds}], byHour}`; `GET /scrobble/users` → `{me, users}`;
 * `GET /scrobble/compare?with=` → `{userA, userB, matchScore, battle:{kategorien:[{key, label,
 * textA, textB, sieger "A"|"B"}], punkteA, punkteB}, totalsA, totalsB, sharedArtists:[{name,
 * artistId, playsA, playsB}], sharedTracks:[{songId, title, artist, albumId, coverArt, playsA,
 * playsB}], onlyA, onlyB}`. Users and seeded plays (last 120 days) from `library.json`.
 */
class ScrobbleStub(private val lib: Library) {
    private class Play(val user: String, val uuid: String, val songId: String, val title: String?, val artist: String?, val artistId: String?,
                       val album: String?, val albumId: String?, val coverArt: String?, val genre: String?, val duration: Int, val playedAt: Long)

    private val plays = ArrayList<Play>()

    init {
        val now = System.currentTimeMillis() / 1000
        val seed = lib.data["scrobbleSeed"] as? JsonObject
        seed?.keys?.forEach { user ->
            val r = Random(user.hashCode())
            val fav = seed[user].arr("genres").map { it.text }.toSet()
            val skip = seed[user].arr("skip").map { it.text }.toSet()
            val pool = lib.songs.filter { it.genre !in skip }.flatMap { s -> List(if (s.genre in fav) 5 else 1) { s } }
            repeat(seed[user].num("plays")!!.toInt()) { i ->
                val day = now - now % 86_400 - r.nextLong(0, 120) * 86_400
                add(fromSong(user, "seed-$user-$i", pool[r.nextInt(pool.size)], day + r.nextLong(7, 23) * 3600 + r.nextLong(3600)))
            }
        }
    }

    private fun fromSong(user: String, uuid: String, s: Library.Song, at: Long): Play {
        val al = lib.album(s.albumId)!!
        return Play(user, uuid, s.id, s.title, lib.artist(s.artistId)!!.name, s.artistId, al.name, al.id, al.id, s.genre, s.duration, at)
    }

    private fun add(p: Play): Boolean = plays.none { it.user == p.user && it.uuid == p.uuid }.also { if (it) plays += p }

    internal fun handle(c: Call) = synchronized(this) { route(c) }

    private fun route(c: Call) {
        val s = c.seg
        if (s.firstOrNull() != "scrobble") return c.json(404, mapOf("error" to "not found"))
        if (s.getOrNull(1) == "health") return c.json(200, mapOf("status" to "ok", "plays" to plays.size))
        val u = c.q("u"); val t = c.q("t"); val salt = c.q("s")
        if (u == null || t == null || salt == null) return c.json(401, mapOf("error" to "missing auth (u, t, s)"))
        val pw = lib.users[u]
        if (pw == null || !md5(pw + salt).equals(t, true)) return c.json(401, mapOf("error" to "invalid credentials"))
        when (s.getOrNull(1)) {
            "plays" -> {
                if (c.method != "POST") return c.json(405, mapOf("error" to "POST only"))
                val list = (c.json as? JsonObject)?.get("plays") as? JsonArray ?: return c.json(400, mapOf("error" to "body must be {plays:[…]}"))
                var ok = 0; var dup = 0; var bad = 0
                for (p in list) {
                    val songId = p.str("songId"); val at = p.num("playedAt"); val uuid = p.str("uuid")
                    if (songId == null || at == null || uuid == null) { bad++; continue }
                    val known = synchronized(lib) { lib.song(songId)?.let { fromSong(u, uuid, it, at) } }
                    val play = Play(u, uuid, songId, p.str("title") ?: known?.title, p.str("artist") ?: known?.artist, p.str("artistId") ?: known?.artistId,
                        p.str("album") ?: known?.album, p.str("albumId") ?: known?.albumId, p.str("coverArt") ?: known?.coverArt,
                        p.str("genre") ?: known?.genre, p.num("duration")?.toInt() ?: known?.duration ?: 0, at)
                    if (add(play)) ok++ else dup++
                }
                c.json(200, mapOf("accepted" to ok, "duplicates" to dup, "rejected" to bad))
            }
            "stats" -> {
                val from = c.q("from")?.toLongOrNull() ?: 0L
                val to = c.q("to")?.toLongOrNull() ?: (System.currentTimeMillis() / 1000 + 1)
                val tz = c.q("tz")?.toIntOrNull() ?: 0
                val bucket = c.q("bucket") ?: "month"
                if (bucket != "month" && bucket != "day") return c.json(400, mapOf("error" to "bucket must be month or day"))
                if (tz !in -64_800..64_800) return c.json(400, mapOf("error" to "tz out of range"))
                val limit = c.int("limit", 10).coerceIn(1, 100)
                val mine = plays.filter { it.user == u }
                val sel = mine.filter { it.playedAt in from until to }
                fun local(p: Play) = Instant.ofEpochSecond(p.playedAt).atOffset(ZoneOffset.ofTotalSeconds(tz))
                fun <K> top(key: (Play) -> K, f: (K, List<Play>) -> Map<String, Any?>) =
                    sel.groupBy(key).entries.sortedByDescending { it.value.size }.take(limit).map { f(it.key, it.value) }
                c.json(200, mapOf("firstPlayedAt" to mine.minOfOrNull { it.playedAt }, "totalPlays" to sel.size, "totalSeconds" to sel.sumOf { it.duration.toLong() },
                    "topArtists" to top({ it.artistId ?: it.artist }) { _, l -> mapOf("name" to l[0].artist, "artistId" to l[0].artistId, "plays" to l.size,
                        "seconds" to l.sumOf { it.duration.toLong() }) },
                    "topAlbums" to top({ it.albumId ?: it.album }) { _, l -> mapOf("name" to l[0].album, "albumId" to l[0].albumId, "artist" to l[0].artist,
                        "coverArt" to l[0].coverArt, "plays" to l.size) },
                    "topTracks" to top({ it.songId }) { _, l -> mapOf("songId" to l[0].songId, "title" to l[0].title, "artist" to l[0].artist,
                        "albumId" to l[0].albumId, "coverArt" to l[0].coverArt, "plays" to l.size) },
                    "topGenres" to top({ it.genre }) { g, l -> mapOf("name" to g, "plays" to l.size) },
                    "series" to sel.groupBy { local(it).toLocalDate().toString().let { d -> if (bucket == "month") d.take(7) else d } }.toSortedMap()
                        .map { (b, l) -> mapOf("bucket" to b, "plays" to l.size, "seconds" to l.sumOf { it.duration.toLong() }) },
                    "byHour" to (0..23).map { h -> mapOf("hour" to h, "plays" to sel.count { local(it).hour == h }) }))
            }
            "users" -> c.json(200, mapOf("me" to u, "users" to lib.users.keys.sorted().map { n ->
                val l = plays.filter { it.user == n }
                mapOf("user" to n, "plays" to l.size, "lastPlayedAt" to l.maxOfOrNull { it.playedAt })
            }))
            "compare" -> {
                val other = c.q("with")?.takeIf { it.isNotBlank() } ?: return c.json(400, mapOf("error" to "with is required"))
                if (other !in lib.users) return c.json(404, mapOf("error" to "unknown user $other"))
                c.json(200, compare(u, other))
            }
            else -> c.json(404, mapOf("error" to "not found"))
        }
    }

    private fun compare(a: String, b: String): Map<String, Any?> {
        val pa = plays.filter { it.user == a }; val pb = plays.filter { it.user == b }
        val artA = pa.groupBy { it.artist.orEmpty() }; val artB = pb.groupBy { it.artist.orEmpty() }
        val score = if (pa.isEmpty() || pb.isEmpty()) 0 else
            (100 * (artA.keys intersect artB.keys).sumOf { minOf(artA[it]!!.size.toDouble() / pa.size, artB[it]!!.size.toDouble() / pb.size) }).roundToInt()
        fun totals(l: List<Play>) = mapOf("plays" to l.size, "seconds" to l.sumOf { it.duration.toLong() }, "artists" to l.map { it.artist }.distinct().size)
        fun only(x: Map<String, List<Play>>, y: Map<String, List<Play>>) = (x.keys - y.keys).sortedByDescending { x[it]!!.size }.take(10)
            .map { mapOf("name" to it, "artistId" to x[it]!![0].artistId, "plays" to x[it]!!.size) }
        fun fav(m: Map<String, List<Play>>, n: Int) = m.maxByOrNull { it.value.size }?.let { "${it.key} (${100 * it.value.size / n} %)" } ?: "—"
        fun kat(key: String, label: String, ta: String, tb: String, x: Double, y: Double) =
            mapOf("key" to key, "label" to label, "textA" to ta, "textB" to tb, "sieger" to if (x > y) "A" else if (y > x) "B" else null)
        fun share(m: Map<String, List<Play>>, n: Int) = (m.values.maxOfOrNull { it.size } ?: 0).toDouble() / maxOf(1, n)
        val kats = listOf(
            kat("plays", "Meiste Plays", "${pa.size} Plays", "${pb.size} Plays", pa.size.toDouble(), pb.size.toDouble()),
            kat("zeit", "Längste Hörzeit", hm(pa), hm(pb), pa.sumOf { it.duration }.toDouble(), pb.sumOf { it.duration }.toDouble()),
            kat("vielfalt", "Meiste Künstler", "${artA.size} Künstler", "${artB.size} Künstler", artA.size.toDouble(), artB.size.toDouble()),
            kat("treue", "Größte Treue", fav(artA, pa.size), fav(artB, pb.size), share(artA, pa.size), share(artB, pb.size)))
        val tracksA = pa.groupBy { it.songId }; val tracksB = pb.groupBy { it.songId }
        return mapOf("userA" to a, "userB" to b, "matchScore" to score,
            "battle" to mapOf("kategorien" to kats, "punkteA" to kats.count { it["sieger"] == "A" }, "punkteB" to kats.count { it["sieger"] == "B" }),
            "totalsA" to totals(pa), "totalsB" to totals(pb),
            "sharedArtists" to (artA.keys intersect artB.keys).sortedByDescending { minOf(artA[it]!!.size, artB[it]!!.size) }.take(10)
                .map { mapOf("name" to it, "artistId" to artA[it]!![0].artistId, "playsA" to artA[it]!!.size, "playsB" to artB[it]!!.size) },
            "sharedTracks" to (tracksA.keys intersect tracksB.keys).sortedByDescending { minOf(tracksA[it]!!.size, tracksB[it]!!.size) }.take(10)
                .map { id -> tracksA[id]!![0].let { p -> mapOf("songId" to id, "title" to p.title, "artist" to p.artist, "albumId" to p.albumId,
                    "coverArt" to p.coverArt, "playsA" to tracksA[id]!!.size, "playsB" to tracksB[id]!!.size) } },
            "onlyA" to only(artA, artB), "onlyB" to only(artB, artA))
    }

    private fun hm(l: List<Play>) = l.sumOf { it.duration }.let { "${it / 3600} h ${it % 3600 / 60} min" }
}
