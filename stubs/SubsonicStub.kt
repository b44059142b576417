/*
 * Serves a Subsonic-style music API, plus Navidrome's login and playlist-image calls, from the
 * in-memory Library, and keeps stars, play counts, playlists and images in memory for each user.
 * Unlike the real servers, it always answers in JSON whatever the f parameter asks for, and it
 * sends generated WAV tones and gradient pictures instead of real files.
 */
package com.lannevex.stubs

import java.util.UUID
import kotlinx.serialization.json.JsonObject

/**
 * The music library behind the stand-ins, read from `stubs/data/library.json` (users, artists,
 * albums with their tracks, seed play counts, stars and playlists). Song ids are
 * `<albumId>-<track>`; the cover art id of a song is its album id. The backend stand-in adds
 * downloaded songs and removes deleted ones, so every access locks on the library.
 */
class Library(val data: JsonObject) {
    class Artist(val id: String, val name: String, val bio: String)
    class Album(val id: String, val name: String, val artistId: String, val year: Int, val genre: String, val created: String)
    class Song(val id: String, val title: String, val albumId: String, val artistId: String, val track: Int,
               val duration: Int, val genre: String, val year: Int)

    val users: Map<String, String> = (data["users"] as JsonObject).mapValues { it.value.text }
    val artists = ArrayList<Artist>()
    val albums = ArrayList<Album>()
    val songs = ArrayList<Song>()

    init {
        data.arr("artists").forEach { artists += Artist(it.str("id")!!, it.str("name")!!, it.str("bio").orEmpty()) }
        data.arr("albums").forEach { a ->
            val al = Album(a.str("id")!!, a.str("name")!!, a.str("artist")!!, a.num("year")!!.toInt(), a.str("genre")!!, a.str("created")!! + "T12:00:00Z")
            albums += al
            a.arr("tracks").forEachIndexed { i, t ->
                songs += Song("${al.id}-${i + 1}", t.at(0)!!, al.id, al.artistId, i + 1, t.at(1)!!.toInt(), t.at(2) ?: al.genre, al.year)
            }
        }
    }

    fun artist(id: String?) = artists.find { it.id == id }
    fun album(id: String?) = albums.find { it.id == id }
    fun song(id: String?) = songs.find { it.id == id }
    fun albumSongs(id: String) = songs.filter { it.albumId == id }.sortedBy { it.track }
    fun artistAlbums(id: String) = albums.filter { it.artistId == id }.sortedBy { it.year }

    /** Adds a downloaded song, creating artist and album when they are new; null when it exists already. */
    fun add(artist: String, album: String, title: String, duration: Int, genre: String, year: Int): Song? = synchronized(this) {
        val ar = artists.find { norm(it.name) == norm(artist) }
            ?: Artist("ar${artists.size + 1}-${UUID.randomUUID().toString().take(4)}", artist, "").also { artists += it }
        val al = albums.find { it.artistId == ar.id && norm(it.name) == norm(album) }
            ?: Album("al${albums.size + 1}-${UUID.randomUUID().toString().take(4)}", album, ar.id, year, genre, iso(System.currentTimeMillis()))
                .also { albums += it }
        if (albumSongs(al.id).any { norm(it.title) == norm(title) }) return null
        val n = (albumSongs(al.id).maxOfOrNull { it.track } ?: 0) + 1
        Song("${al.id}-$n", title, al.id, ar.id, n, duration, genre, year).also { songs += it }
    }

    /** Removes a song; albums and artists left without songs go too. */
    fun remove(songId: String): Song? = synchronized(this) {
        val s = song(songId) ?: return null
        songs.remove(s)
        albums.removeIf { al -> songs.none { it.albumId == al.id } }
        artists.removeIf { ar -> albums.none { it.artistId == ar.id } }
        s
    }
}

/**
 * Stand-in for the Subsonic-API music server (Navidrome, API 1.16.1) at `/rest/<call>[.view]`,
 * plus Navidrome's native `POST /auth/login` and `POST`/`DELETE /api/playlist/{id}/image`.
 * Checks `u`, `t` = md5(password + `s`), `v` and `c`; answers `{"subsonic-response":{"status":"ok",
 * "version":"1.16.1",…}}`, errors as status "failed" with `error:{code,message}` (10 missing
 * parameter, 40 wrong credentials, 50 not owner, 70 not found, 0 other). Stars, play counts,
 * playlists and playlist images are kept per user. `stream` sends a WAV as long as the song (Range
 * supported), `getCoverArt` a PNG or the uploaded playlist image; `/img/<id>` the same without auth.
 */
class SubsonicStub(private val lib: Library) {
    private class Pl(val id: String, var name: String, val owner: String, var comment: String, var public: Boolean,
                     val songs: MutableList<String>, val created: Long = System.currentTimeMillis(), var changed: Long = created)

    private class ApiError(val code: Int, msg: String) : Exception(msg)

    private val stars = HashMap<String, Long>()          // "user|id" → time
    private val plays = HashMap<String, Int>()           // "user|songId" → count
    private val played = HashMap<String, Long>()         // "user|songId" → time
    private val playlists = LinkedHashMap<String, Pl>()
    private val images = HashMap<String, Pair<String, ByteArray>>()
    private val ndTokens = HashMap<String, String>()
    private var lastScan = System.currentTimeMillis()
    private var nextPl = 1

    init {
        val now = System.currentTimeMillis()
        lib.data["plays"].let { p -> (p as? JsonObject)?.keys?.forEachIndexed { i, id ->
            plays["demo|$id"] = p.num(id)!!.toInt(); played["demo|$id"] = now - (i + 1) * 3_600_000L } }
        lib.data.arr("starred").forEachIndexed { i, id -> stars["demo|${id.text}"] = now - i * 60_000L }
        lib.data.arr("playlists").forEach { p ->
            val id = "${nextPl++}"
            playlists[id] = Pl(id, p.str("name")!!, p.str("owner")!!, p.str("comment").orEmpty(), p.str("public") == "true",
                p.arr("songs").map { it.text }.toMutableList())
        }
    }

    internal fun handle(c: Call) {
        val p = c.path
        when {
            p == "/auth/login" && c.method == "POST" -> login(c)
            p.startsWith("/api/playlist/") && p.endsWith("/image") -> playlistImage(c)
            c.seg.size == 2 && c.seg[0] == "img" -> cover(c, c.seg[1])
            c.seg.size == 2 && c.seg[0] == "rest" -> rest(c, c.seg[1].removeSuffix(".view"))
            else -> c.json(404, mapOf("error" to "Not found"))
        }
    }

    private fun rest(c: Call, call: String) {
        try {
            val u = need(c, "u")
            // Only token authentication works here. A request with the plain p password and no t
            // fails with code 10, although the Subsonic API also accepts p. The v value is only
            // checked for presence, so codes 20 and 30 never occur.
            val t = need(c, "t")
            if (lib.users[u]?.let { md5(it + need(c, "s")).equals(t, true) } != true) throw ApiError(40, "Wrong username or password")
            need(c, "v"); need(c, "c")
            when (call) {
                "stream" -> {
                    val song = synchronized(lib) { lib.song(need(c, "id")) } ?: throw ApiError(70, "Song not found")
                    // Stream options such as maxBitRate, format and timeOffset are ignored. The
                    // audio is always an 8 kHz WAV tone lasting the song's duration, not the
                    // transcoded file that the real server would stream.
                    c.sendWav(song.duration, song.id.hashCode())
                }
                "getCoverArt" -> if (!cover(c, need(c, "id"))) throw ApiError(70, "Artwork not found")
                else -> {
                    val body = synchronized(lib) { call(c, call, u) }
                    c.json(200, mapOf("subsonic-response" to mapOf("status" to "ok", "version" to "1.16.1", "type" to "lannevex-stub") + body))
                }
            }
        } catch (e: ApiError) {
            c.json(200, mapOf("subsonic-response" to mapOf("status" to "failed", "version" to "1.16.1",
                "error" to mapOf("code" to e.code, "message" to e.message))))
        }
    }

    private fun need(c: Call, name: String) = c.q(name)?.takeIf { it.isNotEmpty() } ?: throw ApiError(10, "Required parameter is missing: $name")

    private fun call(c: Call, call: String, u: String): Map<String, Any?> = when (call) {
        "ping" -> emptyMap()
        "getAlbumList2" -> {
            val type = need(c, "type")
            val all = lib.albums
            // The list types byYear, byGenre, highest and alphabeticalByArtist are defined by the
            // Subsonic API but unknown in this stub. They fall through to the error with code 0.
            val list = when (type) {
                "newest" -> all.sortedByDescending { it.created }
                "recent" -> all.filter { albumPlayed(it, u) > 0 }.sortedByDescending { albumPlayed(it, u) }
                "frequent" -> all.filter { albumPlays(it, u) > 0 }.sortedByDescending { albumPlays(it, u) }
                "random" -> all.shuffled()
                "alphabeticalByName" -> all.sortedBy { it.name.lowercase() }
                "starred" -> all.filter { "$u|${it.id}" in stars }
                else -> throw ApiError(0, "Unknown list type: $type")
            }
            val page = list.drop(c.int("offset", 0)).take(c.int("size", 10).coerceIn(0, 500))
            mapOf("albumList2" to mapOf("album" to page.map { albumJson(it, u, false) }))
        }
        "getAlbum" -> mapOf("album" to albumJson(lib.album(need(c, "id")) ?: throw ApiError(70, "Album not found"), u, true))
        "getArtists" -> mapOf("artists" to mapOf("ignoredArticles" to "The El La Los Las Le Les",
            "index" to lib.artists.groupBy { sortName(it.name).first().uppercaseChar().let { ch -> if (ch.isLetter()) "$ch" else "#" } }
                .toSortedMap().map { (k, v) -> mapOf("name" to k, "artist" to v.sortedBy { sortName(it.name) }.map { artistJson(it, u, false) }) }))
        "getArtist" -> mapOf("artist" to artistJson(lib.artist(need(c, "id")) ?: throw ApiError(70, "Artist not found"), u, true))
        "getSong" -> mapOf("song" to songJson(lib.song(need(c, "id")) ?: throw ApiError(70, "Song not found"), u))
        "search3" -> {
            val q = (c.q("query") ?: throw ApiError(10, "Required parameter is missing: query")).trim().trim('"')
            fun <T> page(l: List<T>, k: String) = l.drop(c.int("${k}Offset", 0)).take(c.int("${k}Count", 20))
            mapOf("searchResult3" to mapOf(
                "artist" to page(lib.artists.filter { hit(q, it.name) }, "artist").map { artistJson(it, u, false) },
                "album" to page(lib.albums.filter { hit(q, it.name + " " + lib.artist(it.artistId)!!.name) }, "album").map { albumJson(it, u, false) },
                "song" to page(lib.songs.filter { hit(q, "${it.title} ${lib.artist(it.artistId)!!.name} ${lib.album(it.albumId)!!.name}") }, "song")
                    .map { songJson(it, u) }))
        }
        "getPlaylists" -> mapOf("playlists" to mapOf("playlist" to playlists.values.filter { it.owner == u || it.public }.map { plJson(it, false) }))
        "getPlaylist" -> mapOf("playlist" to plJson(visible(need(c, "id"), u), true, u))
        "createPlaylist" -> {
            val ids = c.all("songId").onEach { if (lib.song(it) == null) throw ApiError(70, "Song not found: $it") }
            val pl = c.q("playlistId")?.let { owned(it, u).apply { songs.clear(); songs += ids; changed = System.currentTimeMillis() } }
                ?: Pl("${nextPl++}", need(c, "name"), u, "", false, ids.toMutableList()).also { playlists[it.id] = it }
            c.q("name")?.let { pl.name = it }
            mapOf("playlist" to plJson(pl, true, u))
        }
        "updatePlaylist" -> {
            val pl = owned(need(c, "playlistId"), u)
            c.q("name")?.let { pl.name = it }
            c.q("comment")?.let { pl.comment = it }
            c.q("public")?.let { pl.public = it == "true" }
            val drop = c.all("songIndexToRemove").mapNotNull { it.toIntOrNull() }.toSet()
            val keep = pl.songs.filterIndexed { i, _ -> i !in drop }
            val add = c.all("songIdToAdd").onEach { if (lib.song(it) == null) throw ApiError(70, "Song not found: $it") }
            pl.songs.clear(); pl.songs += keep + add
            pl.changed = System.currentTimeMillis()
            emptyMap()
        }
        "deletePlaylist" -> { playlists.remove(owned(need(c, "id"), u).id); emptyMap() }
        "getStarred2" -> {
            fun on(id: String) = "$u|$id" in stars
            mapOf("starred2" to mapOf(
                "artist" to lib.artists.filter { on(it.id) }.map { artistJson(it, u, false) },
                "album" to lib.albums.filter { on(it.id) }.map { albumJson(it, u, false) },
                "song" to lib.songs.filter { on(it.id) }.map { songJson(it, u) }))
        }
        "star", "unstar" -> {
            val ids = c.all("id") + c.all("albumId") + c.all("artistId")
            if (ids.isEmpty()) throw ApiError(10, "Required parameter is missing: id")
            ids.forEach { if (lib.song(it) == null && lib.album(it) == null && lib.artist(it) == null) throw ApiError(70, "Item not found: $it") }
            ids.forEach { if (call == "star") stars["$u|$it"] = System.currentTimeMillis() else stars.remove("$u|$it") }
            emptyMap()
        }
        "scrobble" -> {
            val ids = c.all("id").ifEmpty { throw ApiError(10, "Required parameter is missing: id") }
            ids.forEach { if (lib.song(it) == null) throw ApiError(70, "Song not found: $it") }
            if (c.q("submission") != "false") ids.forEachIndexed { i, id ->
                plays.merge("$u|$id", 1, Int::plus)
                played["$u|$id"] = c.all("time").getOrNull(i)?.toLongOrNull() ?: System.currentTimeMillis()
            }
            // Here submission=false records nothing, whereas the real server marks the song as now
            // playing.
            emptyMap()
        }
        "getRandomSongs" -> {
            val g = c.q("genre"); val from = c.int("fromYear", 0); val to = c.int("toYear", 9999)
            mapOf("randomSongs" to mapOf("song" to lib.songs.filter { (g == null || it.genre.equals(g, true)) && it.year in from..to }
                .shuffled().take(c.int("size", 10).coerceIn(0, 500)).map { songJson(it, u) }))
        }
        "getSimilarSongs2" -> {
            val id = need(c, "id")
            val artistId = lib.song(id)?.artistId ?: lib.album(id)?.artistId ?: lib.artist(id)?.id ?: throw ApiError(70, "Item not found: $id")
            // Here similarity means only sharing a genre with the item's artist, and the songs
            // come in random order. The real call draws on an outside similarity source instead.
            val genres = lib.songs.filter { it.artistId == artistId }.map { it.genre }.toSet()
            mapOf("similarSongs2" to mapOf("song" to
                lib.songs.filter { it.artistId != artistId && it.genre in genres }.shuffled().take(c.int("count", 50)).map { songJson(it, u) }))
        }
        "getArtistInfo2" -> {
            val ar = lib.artist(need(c, "id")) ?: throw ApiError(70, "Artist not found")
            val genres = lib.songs.filter { it.artistId == ar.id }.map { it.genre }.toSet()
            // Similar artists here are ranked by how many genres they share with this artist. The
            // biography is only the text from the data file.
            val similar = lib.artists.filter { it.id != ar.id }
                .map { o -> o to lib.songs.filter { it.artistId == o.id }.map { it.genre }.toSet().intersect(genres).size }
                .filter { it.second > 0 }.sortedByDescending { it.second }.take(c.int("count", 20)).map { artistJson(it.first, u, false) }
            val img = "${c.base}/img/${ar.id}?size="
            mapOf("artistInfo2" to mapOf("biography" to ar.bio,
                "smallImageUrl" to "${img}150", "mediumImageUrl" to "${img}300", "largeImageUrl" to "${img}600", "similarArtist" to similar))
        }
        "getTopSongs" -> {
            val name = need(c, "artist")
            // Songs are ranked by the play counts of all users together, then by newer year and
            // lower track number. The real call takes top songs from last.fm data.
            mapOf("topSongs" to mapOf("song" to lib.songs.filter { lib.artist(it.artistId)!!.name.equals(name, true) }
                .sortedWith(compareByDescending<Library.Song> { s -> plays.filterKeys { it.endsWith("|${s.id}") }.values.sum() }.thenByDescending { it.year }.thenBy { it.track })
                .take(c.int("count", 50)).map { songJson(it, u) }))
        }
        "getGenres" -> mapOf("genres" to mapOf("genre" to lib.songs.groupBy { it.genre }.toSortedMap().map { (g, l) ->
            mapOf("value" to g, "songCount" to l.size, "albumCount" to l.map { it.albumId }.distinct().size) }))
        "getSongsByGenre" -> {
            val g = need(c, "genre")
            mapOf("songsByGenre" to mapOf("song" to lib.songs.filter { it.genre.equals(g, true) }
                .sortedWith(compareBy({ it.albumId }, { it.track })).drop(c.int("offset", 0)).take(c.int("count", 10).coerceIn(0, 500)).map { songJson(it, u) }))
        }
        "startScan", "getScanStatus" -> {
            // No scan runs here: startScan only resets lastScan, and scanning is always reported
            // as false. The real server scans the music folders in the background.
            if (call == "startScan") lastScan = System.currentTimeMillis()
            mapOf("scanStatus" to mapOf("scanning" to false, "count" to lib.songs.size, "folderCount" to lib.albums.size, "lastScan" to iso(lastScan)))
        }
        else -> throw ApiError(0, "Unknown API call: $call")
    }

    private fun sortName(n: String) = n.replace(Regex("^(The|El|La|Los|Las|Le|Les) ", RegexOption.IGNORE_CASE), "")
    private fun albumPlays(al: Library.Album, u: String) = lib.albumSongs(al.id).sumOf { plays["$u|${it.id}"] ?: 0 }
    private fun albumPlayed(al: Library.Album, u: String) = lib.albumSongs(al.id).maxOfOrNull { played["$u|${it.id}"] ?: 0L } ?: 0L
    private fun star(u: String, id: String) = stars["$u|$id"]?.let(::iso)

    private fun visible(id: String, u: String) = playlists[id]?.takeIf { it.owner == u || it.public } ?: throw ApiError(70, "Playlist not found")
    private fun owned(id: String, u: String) = visible(id, u).also { if (it.owner != u) throw ApiError(50, "User not authorized to change this playlist") }

    private fun songJson(s: Library.Song, u: String): Map<String, Any?> {
        val al = lib.album(s.albumId)!!
        val ar = lib.artist(s.artistId)!!
        return mapOf("id" to s.id, "parent" to s.albumId, "title" to s.title, "album" to al.name,
            "artist" to ar.name, "track" to s.track, "year" to s.year, "genre" to s.genre, "coverArt" to s.albumId,
            "size" to wavSize(s.duration), "contentType" to "audio/wav", "suffix" to "wav", "duration" to s.duration,
            "bitRate" to RATE * 8 / 1000, "playCount" to (plays["$u|${s.id}"] ?: 0), "played" to played["$u|${s.id}"]?.let(::iso),
            "created" to al.created, "albumId" to al.id, "artistId" to ar.id, "starred" to star(u, s.id))
    }

    private fun albumJson(al: Library.Album, u: String, withSongs: Boolean): Map<String, Any?> {
        val songs = lib.albumSongs(al.id)
        return mapOf("id" to al.id, "name" to al.name, "artist" to lib.artist(al.artistId)!!.name, "artistId" to al.artistId,
            "coverArt" to al.id, "songCount" to songs.size, "duration" to songs.sumOf { it.duration }, "playCount" to albumPlays(al, u),
            "played" to albumPlayed(al, u).takeIf { it > 0 }?.let(::iso), "created" to al.created, "year" to al.year,
            "genre" to al.genre, "starred" to star(u, al.id), "song" to if (withSongs) songs.map { songJson(it, u) } else null)
    }

    private fun artistJson(ar: Library.Artist, u: String, withAlbums: Boolean): Map<String, Any?> {
        val albums = lib.artistAlbums(ar.id)
        return mapOf("id" to ar.id, "name" to ar.name, "coverArt" to ar.id, "albumCount" to albums.size,
            "artistImageUrl" to null, "starred" to star(u, ar.id), "album" to if (withAlbums) albums.map { albumJson(it, u, false) } else null)
    }

    private fun plJson(p: Pl, withSongs: Boolean, u: String = p.owner): Map<String, Any?> {
        val songs = p.songs.mapNotNull { lib.song(it) }
        return mapOf("id" to p.id, "name" to p.name, "comment" to p.comment, "owner" to p.owner, "public" to p.public,
            "songCount" to songs.size, "duration" to songs.sumOf { it.duration }, "created" to iso(p.created), "changed" to iso(p.changed),
            "coverArt" to "pl-${p.id}_${p.changed}", "entry" to if (withSongs) songs.map { songJson(it, u) } else null)
    }

    /** Sends the picture of an album, artist, song or playlist id; false when the id is unknown. */
    private fun cover(c: Call, coverArt: String): Boolean {
        // A playlist's cover id carries its change time (so clients load a new picture anew).
        val id = if (coverArt.startsWith("pl-")) coverArt.substringBefore('_') else coverArt
        val key = synchronized(lib) {
            images[id]?.let { (type, bytes) -> return c.send(200, type, bytes).let { true } }
            lib.album(id)?.id ?: lib.artist(id)?.id ?: lib.song(id)?.albumId ?: id.takeIf { it.removePrefix("pl-") in playlists }
        } ?: return false.also { if (c.seg[0] == "img") c.json(404, mapOf("error" to "Not found")) }
        // Without a size parameter this stub sends a 600-pixel picture, and any size is clamped to
        // 16 to 1200 pixels. The real getCoverArt sends the original image when no size is given.
        c.send(200, "image/png", png(c.int("size", 600).coerceIn(16, 1200), key))
        return true
    }

    private fun login(c: Call) {
        val user = c.json.str("username")
        if (user == null || lib.users[user] != c.json.str("password")) return c.json(401, mapOf("error" to "Invalid username or password"))
        val token = UUID.randomUUID().toString()
        synchronized(lib) { ndTokens[token] = user }
        c.json(200, mapOf("id" to user, "name" to user, "username" to user, "isAdmin" to (user == "demo"), "token" to token))
    }

    private fun playlistImage(c: Call) {
        val user = synchronized(lib) { ndTokens[c.header("X-Nd-Authorization")?.removePrefix("Bearer ")?.trim()] }
            ?: return c.json(401, mapOf("error" to "Not authenticated"))
        val pl = synchronized(lib) { playlists[c.seg[2]] } ?: return c.json(404, mapOf("error" to "Playlist not found"))
        if (pl.owner != user) return c.json(403, mapOf("error" to "Not the owner of this playlist"))
        when (c.method) {
            "POST" -> {
                val part = multipart(c, "image") ?: return c.json(400, mapOf("error" to "Multipart field 'image' missing"))
                synchronized(lib) { images["pl-${pl.id}"] = part; pl.changed = System.currentTimeMillis() }
                c.json(200, mapOf("id" to pl.id, "coverArt" to "pl-${pl.id}_${pl.changed}", "size" to part.second.size))
            }
            "DELETE" -> {
                synchronized(lib) { images.remove("pl-${pl.id}"); pl.changed = System.currentTimeMillis() }
                c.json(200, mapOf("id" to pl.id))
            }
            else -> c.json(405, mapOf("error" to "Method not allowed"))
        }
    }

    /** (content type, bytes) of the multipart/form-data field [field], or null. */
    private fun multipart(c: Call, field: String): Pair<String, ByteArray>? {
        val boundary = Regex("boundary=\"?([^\";]+)").find(c.header("Content-Type") ?: return null)?.groupValues?.get(1) ?: return null
        val text = String(c.body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary").drop(1)) {
            val headEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val head = part.substring(0, headEnd)
            if (Regex("(?<![a-zA-Z])name=\"?([^\";\r\n]+)").find(head)?.groupValues?.get(1) != field) continue
            val type = Regex("Content-Type:\\s*([^\r\n;]+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1) ?: "application/octet-stream"
            return type to part.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        return null
    }
}
