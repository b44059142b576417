package com.lannevex.stubs

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

/**
 * Stand-in for the Deezer API (`https://api.deezer.com`) over `stubs/data/deezer.json`: `/search`,
 * `/search/album`, `/search/artist` (q, index, limit), `/chart/{genreId}/albums`, `/album/{id}`,
 * `/artist/{id}` and its `/albums`, `/top`, `/related`. The catalogue overlaps the music library in
 * part: albums with `lib` copy a library album (plus `more` tracks); the others the library lacks. Release date "-9" = nine days ago.
 * Track id = album id × 100 + position; previews (`/preview/{trackId}`, 30 s WAV) and pictures
 * (`/img/{album|artist}/{id}/{px}`) come from here. Errors as Deezer's, with HTTP 200:
 * `{"error":{"type":"DataException","message":"no data","code":800}}`.
 */
class DeezerStub(data: JsonObject, lib: Library) {
    class Artist(val id: Long, val name: String, val fans: Long)
    class Album(val id: Long, val title: String, val artist: Artist, val date: String, val type: String, val genre: String) {
        val tracks = ArrayList<Track>()
    }
    class Track(val id: Long, val title: String, val duration: Int, val pos: Int, val album: Album) {
        /**
         * The rank is worked out here from the artist's fans, the track position and a title hash,
         * so it only gives a repeatable order. Deezer reports its own popularity rank instead.
         */
        val rank: Long get() = album.artist.fans * 7 / pos + (title.hashCode() and 0xffff)
    }

    val artists = data.arr("artists").map { Artist(it.num("id")!!, it.str("name")!!, it.num("fans")!!) }
    val albums = data.arr("albums").map { a ->
        val d = a.str("date")!!
        val la = lib.album(a.str("lib"))   // an album of the library: its title, genre and tracks, plus "more"
        val list = lib.albumSongs(la?.id.orEmpty()).map { listOf(it.title, "${it.duration}") } + (a.arr("tracks") + a.arr("more")).map { listOf(it.at(0)!!, it.at(1)!!) }
        Album(a.num("id")!!, la?.name ?: a.str("title")!!, artists.first { it.id == a.num("artist") },
            if (d.startsWith("-")) LocalDate.now().minusDays(d.drop(1).toLong()).toString() else d, a.str("type")!!, la?.genre ?: a.str("genre")!!)
            .apply { list.forEachIndexed { i, t -> tracks += Track(id * 100 + i + 1, t[0], t[1].toInt(), i + 1, this) } }
    }
    val tracks get() = albums.flatMap { it.tracks }

    fun artistByName(name: String) = artists.find { norm(it.name) == norm(name) }
    fun albumsOf(a: Artist) = albums.filter { it.artist == a }
    fun track(id: Long?) = tracks.find { it.id == id }
    fun album(id: Long?) = albums.find { it.id == id }
    fun findTrack(artist: String?, title: String?) = tracks.find { norm(it.title) == norm(title) && (artist == null || norm(it.album.artist.name) == norm(artist)) }
    fun cover(base: String, a: Album, px: Int = 1000) = "$base/img/album/${a.id}/$px"
    fun preview(base: String, t: Track) = "$base/preview/${t.id}"

    internal fun handle(c: Call) {
        val s = c.seg
        val b = c.base
        fun id(i: Int) = s.getOrNull(i)?.toLongOrNull()
        val res: Any? = when {
            s.size == 4 && s[0] == "img" -> return c.send(200, "image/png", png(s[3].toIntOrNull()?.coerceIn(16, 1000) ?: 500, "${s[1]}/${s[2]}"))
            s.size == 2 && s[0] == "preview" -> track(id(1))?.let { return c.sendWav(30, it.id.toInt()) }
            s.firstOrNull() == "search" -> {
                val q = c.q("q")?.takeIf { it.isNotBlank() }
                    ?: return c.json(200, mapOf("error" to mapOf("type" to "MissingParameterException", "message" to "Missing parameters: q", "code" to 501)))
                when (s.getOrNull(1)) {
                    null, "track" -> page(c, tracks.filter { hit(q, "${it.title} ${it.album.artist.name} ${it.album.title}") }.sortedByDescending { it.rank }) { trackJson(b, it) }
                    "album" -> page(c, albums.filter { hit(q, "${it.title} ${it.artist.name}") }) { albumJson(b, it, false) }
                    "artist" -> page(c, artists.filter { hit(q, it.name) }.sortedByDescending { it.fans }) { artistJson(b, it, true) }
                    else -> null
                }
            }
            s.size == 3 && s[0] == "chart" && s[2] == "albums" -> {
                val g = id(1) ?: 0
                page(c, albums.filter { g == 0L || genreId(it.genre) == g }.sortedByDescending { it.artist.fans * (if (it.date >= LocalDate.now().minusYears(1).toString()) 4 else 1) }, 10) {
                    albumJson(b, it, false)
                }.let { r -> (r["data"] as List<*>).mapIndexed { i, a -> (a as Map<*, *>) + ("position" to i + 1) }.let { r + ("data" to it) } }
            }
            s.size == 2 && s[0] == "album" -> album(id(1))?.let { albumJson(b, it, true) }
            s.size >= 2 && s[0] == "artist" -> artists.find { it.id == id(1) }?.let { a ->
                when (s.getOrNull(2)) {
                    null -> artistJson(b, a, true)
                    "albums" -> page(c, albumsOf(a).sortedByDescending { it.date }, 25) { albumJson(b, it, false) }
                    "top" -> page(c, albumsOf(a).flatMap { it.tracks }.sortedByDescending { it.rank }, 5) { trackJson(b, it) }
                    "related" -> {
                        val genres = albumsOf(a).map { it.genre }.toSet()
                        // Related artists here are all other artists who share a genre with this
                        // one, sorted by fans. Deezer instead returns its own list of related
                        // artists.
                        page(c, artists.filter { o -> o != a && albumsOf(o).any { it.genre in genres } }.sortedByDescending { it.fans }, 20) { artistJson(b, it, true) }
                    }
                    else -> null
                }
            }
            else -> null
        }
        c.json(200, res ?: mapOf("error" to mapOf("type" to "DataException", "message" to "no data", "code" to 800)))
    }

    private fun <T> page(c: Call, all: List<T>, def: Int = 25, f: (T) -> Map<String, Any?>): Map<String, Any?> {
        val index = c.int("index", 0).coerceAtLeast(0)
        val limit = c.int("limit", def).coerceIn(0, 2000)
        // Pages here carry only data and total. Deezer also adds next and prev links when more
        // results exist, and this stub never sends them.
        return mapOf("data" to all.drop(index).take(limit).map(f), "total" to all.size)
    }

    private fun genreId(g: String) = when (g) { "Pop" -> 132L; "Rock" -> 152L; "Jazz" -> 129L; "Electronic" -> 106L; "Indie" -> 85L; else -> 0L }

    private fun pics(b: String, kind: String, id: Long, key: String) = mapOf(key to "$b/img/$kind/$id/120", "${key}_small" to "$b/img/$kind/$id/56",
        "${key}_medium" to "$b/img/$kind/$id/250", "${key}_big" to "$b/img/$kind/$id/500", "${key}_xl" to "$b/img/$kind/$id/1000")

    fun artistJson(b: String, a: Artist, full: Boolean): Map<String, Any?> = mapOf("id" to a.id, "name" to a.name) + pics(b, "artist", a.id, "picture") +
        (if (full) mapOf("nb_album" to albumsOf(a).size, "nb_fan" to a.fans) else emptyMap()) + mapOf("type" to "artist")

    fun albumJson(b: String, a: Album, full: Boolean): Map<String, Any?> = mapOf("id" to a.id, "title" to a.title) + pics(b, "album", a.id, "cover") +
        mapOf("genre_id" to genreId(a.genre), "nb_tracks" to a.tracks.size, "release_date" to a.date, "record_type" to a.type, "type" to "album") +
        (if (!full) mapOf("artist" to artistJson(b, a.artist, false)) else mapOf(
            "genres" to mapOf("data" to listOf(mapOf("id" to genreId(a.genre), "name" to a.genre, "type" to "genre"))),
            "duration" to a.tracks.sumOf { it.duration }, "fans" to a.artist.fans / 10, "artist" to artistJson(b, a.artist, false),
            "tracks" to mapOf("data" to a.tracks.map { trackJson(b, it, false) })))

    /**
     * Track objects here leave out fields that Deezer returns, such as link, readable and
     * explicit_lyrics.
     */
    fun trackJson(b: String, t: Track, withAlbum: Boolean = true): Map<String, Any?> = mapOf("id" to t.id, "title" to t.title,
        "duration" to t.duration, "track_position" to t.pos, "rank" to t.rank, "preview" to preview(b, t),
        "artist" to mapOf("id" to t.album.artist.id, "name" to t.album.artist.name, "type" to "artist"),
        "album" to if (withAlbum) mapOf("id" to t.album.id, "title" to t.album.title) + pics(b, "album", t.album.id, "cover") + mapOf("type" to "album") else null,
        "type" to "track")
}
