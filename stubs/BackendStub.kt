package com.lannevex.stubs

import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.LocalDate
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Stand-in for the app's own backend; it downloads nothing. Data: `stubs/data/backend.json`
 * (links, failing titles, concerts, app version), the [Library] (downloads land there, delete-song
 * removes) and the Deezer catalogue. `GET /api/health`; `/api/abs-proxy/<path>` → `X-ABS-URL` +
 * path with `Bearer <X-ABS-Token>` (loopback only); `/api/artist-overrides` GET (map by ndArtistId)
 * / POST / `DELETE …/{id}`; `GET /api/events/{artist}`; `POST /api/artist-releases {artists, days}`
 * → `{releases, ohneZuordnung}` (Deezer releases of the last days); `POST /api/artist-concerts`
 * → `{konzerte, ohneTermine, keinSchluessel}`; `POST /api/{spotify|soundcloud|youtube}/resolve {url}`
 * → `{type, name, artist, artworkUrl, tracks:[{trackName, artistName, collectionName,
 * trackTimeMillis, previewUrl, artworkUrl100, trackId}], skippedLocal}` or `{error}`;
 * `POST /api/download {jobId, type, title|name, artist, tracks, deezerAlbumId|collectionId…}` and
 * `GET /api/status/{jobId}` → `{status: pending|running|done|error, message, completed, total}`
 * (one track per `jobStepMs`; `failTitles` are not taken over, a job of only those and invalid
 * requests end in "error");
 * `POST /api/delete-song {ndUrl, user, pass, songId}`.
 *
 * App update: `GET /api/app-update` (alias `/api/app/version`) →
 * `{"versionCode":30,"version":"1.30","url":"<backend>/api/app-update/lannevex-1.30.apk",
 * "size":…,"sha256":"…","notes":"…"}`; `GET <url>` sends the package
 * (`application/vnd.android.package-archive`; a small zip, not installable).
 */
class BackendStub(private val data: JsonObject, private val lib: Library, private val dz: DeezerStub, private val dzUrl: String) {
    private class Item(val artist: String, val album: String, val title: String, val duration: Int, val genre: String, val year: Int)
    private class Job(val id: String, val type: String, val title: String, val items: List<Item>, val invalid: String?) {
        val started = System.currentTimeMillis()
        var done = 0; var added = 0; var status = "pending"; var message: String? = null
        val failed = ArrayList<String>()
    }

    private val jobs = LinkedHashMap<String, Job>()
    private val overrides = LinkedHashMap<String, Map<String, Any?>>()
    private val started = System.currentTimeMillis()
    private val stepMs = java.lang.Long.getLong("lannevex.stubs.jobStepMs", 700L)
    private val http = HttpClient.newHttpClient()
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-jobs").apply { isDaemon = true } }
    private val update = data["appUpdate"]
    private val apkName = "lannevex-${update.str("version")}.apk"
    private val apk: ByteArray = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z ->
            z.putNextEntry(ZipEntry("STAND-IN.txt").apply { time = 315_532_800_000L })
            z.write("LanneVex ${update.str("version")} (${update.str("versionCode")}), stand-in package".toByteArray())
        }
    }.toByteArray()

    init {
        ticker.scheduleAtFixedRate({ synchronized(this) { jobs.values.forEach(::advance) } }, 100, 100, TimeUnit.MILLISECONDS)
    }

    /** Stops the job ticker. */
    fun close() { ticker.shutdownNow() }

    internal fun handle(c: Call) {
        val s = c.seg
        if (s.getOrNull(0) != "api") return c.json(404, mapOf("error" to "Not found"))
        if (s.getOrNull(1) == "abs-proxy") return proxy(c)
        synchronized(this) { route(c, s.drop(1)) }
    }

    private fun route(c: Call, s: List<String>) {
        val body = c.json
        when {
            s == listOf("health") -> c.json(200, mapOf("status" to "ok", "uptime" to (System.currentTimeMillis() - started) / 1000, "jobs" to jobs.size))
            s == listOf("app-update") || s == listOf("app", "version") -> c.json(200, mapOf("versionCode" to update.num("versionCode"),
                "version" to update.str("version"), "url" to "${c.base}/api/app-update/$apkName", "size" to apk.size,
                "sha256" to MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }, "notes" to update.str("notes")))
            s.size == 2 && s[0] == "app-update" -> if (s[1] != apkName) c.json(404, mapOf("error" to "Unbekanntes Paket")) else {
                c.ex.responseHeaders.set("Content-Disposition", "attachment; filename=\"$apkName\"")
                c.send(200, "application/vnd.android.package-archive", apk)
            }
            s.firstOrNull() == "artist-overrides" -> when {
                c.method == "GET" && s.size == 1 -> c.json(200, overrides)
                c.method == "POST" && s.size == 1 -> {
                    val id = body.str("ndArtistId"); val dzId = body.str("deezerArtistId")
                    if (id.isNullOrBlank() || dzId.isNullOrBlank()) return c.json(400, mapOf("error" to "ndArtistId und deezerArtistId nötig"))
                    overrides[id] = mapOf("deezerArtistId" to dzId, "name" to body.str("name").orEmpty(), "image" to body.str("image").orEmpty(), "fanCount" to body.num("fanCount"))
                    c.json(200, mapOf("ok" to true))
                }
                c.method == "DELETE" && s.size == 2 -> if (overrides.remove(s[1]) != null) c.json(200, mapOf("ok" to true)) else c.json(404, mapOf("error" to "Keine Zuordnung für ${s[1]}"))
                else -> c.json(405, mapOf("error" to "Method not allowed"))
            }
            s.size == 2 && s[0] == "events" -> c.json(200, events(s[1]).filter { it[4] != "cancelled" }.map { e ->
                mapOf("datetime" to "${e[0]}T20:00:00", "venue" to mapOf("name" to e[1], "city" to e[2], "country" to e[3]),
                    "offers" to listOf(mapOf("url" to ticketUrl(s[1], e), "status" to e[4])))
            })
            s == listOf("artist-releases") || s == listOf("artist-concerts") -> {
                if (c.method != "POST") return c.json(405, mapOf("error" to "POST only"))
                val artists = body.arr("artists").mapNotNull { a -> a.str("name")?.let { (a.str("id") ?: "") to it } }
                if (artists.isEmpty()) return c.json(400, mapOf("error" to "artists fehlt"))
                if (s[0] == "artist-concerts") return c.json(200, mapOf("konzerte" to artists.flatMap { (id, name) ->
                    events(name).map { e -> mapOf("artistId" to id, "artistName" to name, "eventId" to "ev-${norm(name + e[0] + e[2]).hashCode().toUInt()}",
                        "titel" to "$name live", "datum" to "${e[0]}T20:00:00", "ort" to e[1], "stadt" to e[2], "land" to e[3], "url" to ticketUrl(name, e),
                        "abgesagt" to (e[4] == "cancelled")) }
                }.sortedBy { it["datum"] as String }, "ohneTermine" to artists.map { it.second }.filter { events(it).isEmpty() }, "keinSchluessel" to false))
                val days = body.num("days") ?: return c.json(400, mapOf("error" to "days fehlt"))
                val since = LocalDate.now().minusDays(days).toString()
                c.json(200, mapOf("releases" to artists.flatMap { (id, name) ->
                    dz.artistByName(name)?.let { a -> dz.albumsOf(a).filter { it.date >= since }.map { al ->
                        mapOf("artistId" to id, "artistName" to name, "deezerArtistId" to "${a.id}", "albumId" to "${al.id}", "title" to al.title,
                            "cover" to dz.cover(dzUrl, al), "releaseDate" to al.date, "recordType" to al.type, "trackCount" to al.tracks.size, "explicit" to false)
                    } }.orEmpty()
                }.sortedByDescending { it["releaseDate"] as String }, "ohneZuordnung" to artists.map { it.second }.filter { dz.artistByName(it) == null }))
            }
            s.size == 2 && s[1] == "resolve" && s[0] in setOf("spotify", "soundcloud", "youtube") -> resolve(c, s[0], body.str("url")?.trim())
            s == listOf("download") && c.method == "POST" -> {
                val id = body.str("jobId")?.takeIf { it.isNotBlank() } ?: return c.json(400, mapOf("error" to "jobId fehlt"))
                if (id in jobs) return c.json(409, mapOf("error" to "Job $id existiert schon"))
                val (items, invalid) = plan(body!!)
                jobs[id] = Job(id, body.str("type").orEmpty(), body.str("title") ?: body.str("name").orEmpty(), items, invalid)
                c.json(200, mapOf("ok" to true, "jobId" to id, "total" to items.size))
            }
            s.size == 2 && s[0] == "status" -> jobs[s[1]]?.let { j ->
                c.json(200, mapOf("jobId" to j.id, "status" to j.status, "message" to j.message, "completed" to j.done, "total" to j.items.size,
                    "type" to j.type, "title" to j.title))
            } ?: c.json(404, mapOf("jobId" to s[1], "status" to "error", "message" to "Job nicht gefunden"))
            s == listOf("delete-song") && c.method == "POST" -> {
                val url = body.str("ndUrl"); val user = body.str("user"); val pass = body.str("pass"); val id = body.str("songId")
                if (url.isNullOrBlank() || user == null || pass == null || id.isNullOrBlank()) return c.json(400, mapOf("error" to "ndUrl, user, pass und songId nötig"))
                if (lib.users[user] != pass) return c.json(401, mapOf("error" to "Navidrome-Login fehlgeschlagen"))
                val gone = lib.remove(id) ?: return c.json(404, mapOf("error" to "Song $id nicht gefunden"))
                c.json(200, mapOf("ok" to true, "deleted" to mapOf("id" to gone.id, "title" to gone.title)))
            }
            else -> c.json(404, mapOf("error" to "Not found"))
        }
    }

    /** Concerts of [artist]: [date, venue, city, country, status], dates "+N" = N days from today. */
    private fun events(artist: String): List<List<String>> = (data["events"] as JsonObject).entries.find { norm(it.key) == norm(artist) }?.value
        ?.let { it as? JsonArray }.orEmpty()
        .map { e -> List(5) { e.at(it)!! }.let { l -> listOf(LocalDate.now().plusDays(l[0].removePrefix("+").toLong()).toString()) + l.drop(1) } }

    private fun ticketUrl(artist: String, e: List<String>) = "https://tickets.example/${norm(artist)}/${e[0]}-${norm(e[2])}"

    private fun resolve(c: Call, platform: String, url: String?) {
        if (url.isNullOrBlank()) return c.json(400, mapOf("error" to "url fehlt"))
        val hosts = mapOf("spotify" to listOf("spotify.com"), "soundcloud" to listOf("soundcloud.com"), "youtube" to listOf("youtube.com", "youtu.be"))
        if (hosts[platform]!!.none { it in url }) return c.json(400, mapOf("error" to "INVALID_URL"))
        val links = data["links"] as JsonObject
        val e = links[url] ?: links[url.replace(Regex("[?&]si=[^&]*"), "").trimEnd('/')] ?: return c.json(404, mapOf("error" to "NOT_FOUND"))
        e.str("error")?.let { return c.json(200, mapOf("error" to it)) }
        val all = e.arr("tracks").map { t -> t.at(0)!! to t.at(1)!! }
        val local = synchronized(lib) { all.filter { (a, t) -> lib.songs.any { norm(it.title) == norm(t) && norm(lib.artist(it.artistId)?.name) == norm(a) } } }
        val found = all.map { (a, t) -> dz.findTrack(a, t) }
        c.json(200, mapOf("type" to e.str("type"), "name" to (e.str("name") ?: all.first().second), "artist" to (e.str("artist") ?: all.first().first),
            "artworkUrl" to found.firstNotNullOfOrNull { it }?.let { dz.cover(dzUrl, it.album) },
            "tracks" to all.zip(found).filter { it.first !in local }.map { (at, t) ->
                mapOf("trackName" to at.second, "artistName" to at.first, "collectionName" to t?.album?.title, "trackTimeMillis" to t?.duration?.times(1000L),
                    "previewUrl" to t?.let { dz.preview(dzUrl, it) }, "artworkUrl100" to t?.let { dz.cover(dzUrl, it.album, 250) }, "trackId" to t?.id)
            }, "skippedLocal" to local.size))
    }

    /** The tracks a download request stands for, or the reason it is invalid. */
    private fun plan(j: JsonElement): Pair<List<Item>, String?> {
        val type = j.str("type"); val title = j.str("title") ?: j.str("name"); val artist = j.str("artist")
        if (title.isNullOrBlank()) return emptyList<Item>() to "Kein Titel angegeben"
        fun of(t: DeezerStub.Track) = Item(t.album.artist.name, t.album.title, t.title, t.duration, t.album.genre, t.album.date.take(4).toInt())
        val ids = listOf("deezerAlbumId", "collectionId", "itunesCollectionId", "deezerTrackId", "trackId").mapNotNull { j.num(it) }
        val year = LocalDate.now().year
        val items = when (type) {
            "track" -> listOf(ids.firstNotNullOfOrNull { dz.track(it) }?.let(::of) ?: dz.findTrack(artist, title)?.let(::of)
                ?: Item(artist ?: return emptyList<Item>() to "Kein Künstler angegeben", j.str("album") ?: title, title, 180, "Unbekannt", year))
            "album" -> (ids.firstNotNullOfOrNull { dz.album(it) } ?: dz.albums.find { norm(it.title) == norm(title) && (artist == null || norm(it.artist.name) == norm(artist)) })
                ?.tracks?.map(::of) ?: return emptyList<Item>() to "Album nicht gefunden: $title"
            "artist" -> dz.artistByName(artist ?: title)?.let { a -> dz.albumsOf(a).flatMap { it.tracks }.map(::of) }
                ?: return emptyList<Item>() to "Künstler nicht gefunden: ${artist ?: title}"
            "playlist" -> j.arr("tracks").mapNotNull { t ->
                val name = t.str("trackName") ?: t.str("title") ?: return@mapNotNull null
                val a = t.str("artistName") ?: t.str("artist") ?: artist ?: "Unbekannt"
                dz.findTrack(a, name)?.let(::of) ?: Item(a, t.str("collectionName") ?: title, name, ((t.num("trackTimeMillis") ?: 180_000) / 1000).toInt(), "Unbekannt", year)
            }
            else -> return emptyList<Item>() to "Unbekannter Typ: $type"
        }
        return items to if (items.isEmpty()) "Keine Titel in der Anfrage" else null
    }

    private fun advance(j: Job) {
        if (j.status == "done" || j.status == "error") return
        j.invalid?.let { j.status = "error"; j.message = it; return }
        val fail = data.arr("failTitles").map { norm(it.text) }
        val target = minOf(j.items.size.toLong(), (System.currentTimeMillis() - j.started) / stepMs).toInt()
        while (j.done < target) {
            val it = j.items[j.done++]
            if (norm(it.title) in fail) j.failed += it.title
            else if (lib.add(it.artist, it.album, it.title, it.duration, it.genre, it.year) != null) j.added++
        }
        // Fertig ist ein Job, sobald wenigstens ein Titel übernommen wurde; "error" nur, wenn keiner ankam.
        j.status = if (j.done < j.items.size) (if (j.done == 0) "pending" else "running") else if (j.failed.size < j.items.size) "done" else "error"
        if (j.status == "error") j.message = "${data.str("failMessage")} — 0 von ${j.items.size} Titeln übernommen"
        if (j.status == "done") j.message = "${j.added} Titel heruntergeladen" +
            (j.items.size - j.added - j.failed.size).let { if (it > 0) ", $it schon vorhanden" else "" } +
            (if (j.failed.isEmpty()) "" else "; fehlgeschlagen: ${j.failed.joinToString(", ")}")
    }

    private fun proxy(c: Call) {
        val abs = c.header("X-ABS-URL")?.trimEnd('/'); val token = c.header("X-ABS-Token")
        if (abs.isNullOrBlank() || token.isNullOrBlank()) return c.json(400, mapOf("error" to "X-ABS-URL und X-ABS-Token nötig"))
        val target = runCatching { URI(abs + c.path.removePrefix("/api/abs-proxy") + (c.ex.requestURI.rawQuery?.let { "?$it" } ?: "")) }.getOrNull()
        if (target?.host !in setOf("127.0.0.1", "localhost", "[::1]")) return c.json(502, mapOf("error" to "Der Stand-in leitet nur an lokale ABS-Server weiter"))
        val req = HttpRequest.newBuilder(target).header("Authorization", "Bearer $token")
            .method(c.method, if (c.body.isEmpty()) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofByteArray(c.body))
        c.header("Content-Type")?.let { req.header("Content-Type", it) }
        val r = runCatching { http.send(req.build(), HttpResponse.BodyHandlers.ofByteArray()) }
            .getOrElse { return c.json(502, mapOf("error" to "ABS nicht erreichbar: ${it.message}")) }
        c.send(r.statusCode(), r.headers().firstValue("Content-Type").orElse("application/octet-stream"), r.body())
    }
}
