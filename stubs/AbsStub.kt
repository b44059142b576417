/*
 * Serves an Audiobookshelf-style HTTP API from book data parsed once at construction. handle
 * streams audio files outside the lock and routes every other request under synchronized(this), so
 * the progress and session maps are changed one request at a time.
 */
package com.lannevex.stubs

import java.util.UUID
import kotlinx.serialization.json.JsonObject

/**
 * Stand-in for an Audiobookshelf server over `stubs/data/books.json`: `/api/me`, `GET`/`PATCH /api/me/progress/{id}`, `/api/libraries`, `/api/libraries/{id}/items`
 * (limit, page, sort, desc), `/api/libraries/{id}/search?q=`, `/api/items/{id}` (chapters, tracks),
 * `POST /api/items/{id}/play` (session with audioTracks, chapters, currentTime from the progress),
 * `POST /api/session/{id}/sync|close`, `/api/items/{id}/cover` (PNG) and a track's contentUrl
 * `/api/items/{id}/file/{index}` (WAV as long as the track, Range supported). `/api` needs
 * `Authorization: Bearer <API key>` or `?token=`, else 401 "Unauthorized". Progress and sessions
 * are kept per user; each book's chapters are spread over its `files`.
 */
class AbsStub(data: JsonObject) {
    private class User(val id: String, val name: String, val token: String)
    private class Chapter(val id: Int, val start: Double, val end: Double, val title: String)
    private class Track(val index: Int, val start: Double, val duration: Double)
    private class Book(val id: String, val lib: String, val title: String, val author: String, val narrator: String,
                       val year: String, val genres: List<String>, val desc: String, val chapters: List<Chapter>, val tracks: List<Track>,
                       val added: Long) {
        val duration get() = chapters.last().end
    }
    private class Progress(var currentTime: Double, var duration: Double, var isFinished: Boolean = false, var lastUpdate: Long = 0)
    private class Session(val id: String, val user: User, val book: Book, var currentTime: Double, val started: Long)

    private val users = data.arr("users").map { User(it.str("id")!!, it.str("username")!!, it.str("token")!!) }
    private val libraries = data.arr("libraries").map { it.str("id")!! to it.str("name")!! }
    private val books = data.arr("books").mapIndexed { n, b ->
        var t = 0.0
        val chapters = b.arr("chapters").mapIndexed { i, c -> Chapter(i, t, t + c.at(1)!!.toDouble(), c.at(0)!!).also { t = it.end } }
        val per = (chapters.size + b.num("files")!!.toInt() - 1) / b.num("files")!!.toInt()
        val tracks = chapters.chunked(per).mapIndexed { i, cs -> Track(i + 1, cs.first().start, cs.last().end - cs.first().start) }
        Book(b.str("id")!!, b.str("lib")!!, b.str("title")!!, b.str("author")!!, b.str("narrator")!!, b.str("year")!!,
            b.arr("genres").map { it.text }, b.str("desc")!!, chapters, tracks, 1_700_000_000_000L + n * 86_400_000L)
    }
    /**
     * Progress lives only in this in-memory map and is lost with the object, whereas
     * Audiobookshelf keeps media progress in its database.
     */
    private val progress = HashMap<String, Progress>()   // "userId|itemId"
    private val sessions = HashMap<String, Session>()

    /** The API key of [user]. */
    fun tokenOf(user: String) = users.first { it.name == user }.token

    internal fun handle(c: Call) {
        val s = c.seg
        // audio is streamed outside the lock; books never change
        if (s.size == 5 && s[0] == "api" && s[1] == "items" && s[3] == "file") {
            if (user(c) == null) return c.text(401, "Unauthorized")
            val b = books.find { it.id == s[2] }
            // The file route sends a generated WAV as long as the track, not a stored audio file
            // as Audiobookshelf serves.
            return b?.tracks?.find { "${it.index}" == s[4] }?.let { c.sendWav(it.duration.toInt(), "${b.id}${it.index}".hashCode()) }
                ?: c.text(404, "Not Found")
        }
        synchronized(this) { route(c) }
    }

    private fun user(c: Call) = (c.header("Authorization")?.removePrefix("Bearer ")?.trim() ?: c.q("token")).let { t -> users.find { it.token == t } }

    private fun route(c: Call) {
        val s = c.seg
        if (s.firstOrNull() != "api") return c.text(404, "Not Found")
        val u = user(c) ?: return c.text(401, "Unauthorized")
        val book = books.find { it.id == s.getOrNull(2) }
        when {
            s == listOf("api", "me") -> c.json(200, meJson(u))
            s.size == 4 && s[1] == "me" && s[2] == "progress" -> {
                val b = books.find { it.id == s[3] } ?: return c.text(404, "Not Found")
                val key = "${u.id}|${b.id}"
                when (c.method) {
                    "GET" -> progress[key]?.let { c.json(200, progressJson(b, it)) } ?: c.text(404, "Not Found")
                    "PATCH" -> {
                        val j = c.json ?: return c.text(400, "Invalid body")
                        val p = progress.getOrPut(key) { Progress(0.0, b.duration) }
                        j.str("duration")?.toDoubleOrNull()?.let { p.duration = it }
                        j.str("currentTime")?.toDoubleOrNull()?.let { p.currentTime = it }
                            ?: j.str("progress")?.toDoubleOrNull()?.let { p.currentTime = it * p.duration }
                        j.str("isFinished")?.let { p.isFinished = it == "true" }
                        p.lastUpdate = System.currentTimeMillis()
                        c.json(200, progressJson(b, p))
                    }
                    else -> c.text(405, "Method Not Allowed")
                }
            }
            s == listOf("api", "libraries") -> c.json(200, mapOf("libraries" to libraries.mapIndexed { i, (id, _) -> libJson(id, i) }))
            s.size >= 3 && s[1] == "libraries" -> {
                val i = libraries.indexOfFirst { it.first == s[2] }.takeIf { it >= 0 } ?: return c.text(404, "Library not found")
                val inLib = books.filter { it.lib == s[2] }
                when (s.getOrNull(3)) {
                    null -> c.json(200, libJson(s[2], i))
                    "items" -> {
                        val sort = c.q("sort") ?: "media.metadata.title"
                        var list = when (sort) {
                            "media.metadata.authorName" -> inLib.sortedBy { it.author }
                            "media.duration" -> inLib.sortedBy { it.duration }
                            "addedAt" -> inLib.sortedBy { it.added }
                            "media.metadata.publishedYear" -> inLib.sortedBy { it.year }
                            else -> inLib.sortedBy { it.title.lowercase() }
                        }
                        if (c.q("desc") == "1") list = list.reversed()
                        val limit = c.int("limit", 0); val page = c.int("page", 0)
                        val shown = if (limit > 0) list.drop(limit * page).take(limit) else list
                        c.json(200, mapOf("results" to shown.map { itemJson(it) }, "total" to list.size, "limit" to limit, "page" to page,
                            "sortBy" to sort, "sortDesc" to (c.q("desc") == "1"), "offset" to limit * page))
                    }
                    "search" -> {
                        val q = c.q("q")?.trim()?.takeIf { it.isNotEmpty() } ?: return c.text(400, "No query string")
                        val found = inLib.filter { hit(q, "${it.title} ${it.author} ${it.narrator} ${it.genres}") }.take(c.int("limit", 12))
                        c.json(200, mapOf("book" to found.map { b -> mapOf("libraryItem" to itemJson(b),
                            "matchKey" to if (hit(q, b.title)) "title" else "authors", "matchText" to if (hit(q, b.title)) b.title else b.author) },
                            "authors" to inLib.map { it.author }.distinct().filter { hit(q, it) }.map { mapOf("id" to "aut_${norm(it)}", "name" to it) }))
                    }
                    else -> c.text(404, "Not Found")
                }
            }
            s.size >= 3 && s[1] == "items" -> {
                val b = book ?: return c.text(404, "Not Found")
                when {
                    s.size == 3 -> c.json(200, itemJson(b))
                    s[3] == "cover" -> c.send(200, "image/png", png(c.int("width", 400).coerceIn(16, 1200), b.id))
                    s[3] == "play" && c.method == "POST" -> {
                        val p = progress["${u.id}|${b.id}"]
                        val ses = Session("play_" + UUID.randomUUID().toString().take(12), u, b, p?.currentTime ?: 0.0, System.currentTimeMillis())
                        sessions[ses.id] = ses
                        c.json(200, mapOf("id" to ses.id, "userId" to u.id, "libraryId" to b.lib, "libraryItemId" to b.id, "episodeId" to null,
                            "mediaType" to "book", "chapters" to chaptersJson(b), "displayTitle" to b.title,
                            "displayAuthor" to b.author, "coverPath" to "/metadata/items/${b.id}/cover.png", "duration" to b.duration,
                            "playMethod" to 0, "mediaPlayer" to c.json.str("mediaPlayer"), "startTime" to ses.currentTime,
                            "currentTime" to ses.currentTime, "startedAt" to ses.started, "audioTracks" to tracksJson(b)))
                    }
                    else -> c.text(404, "Not Found")
                }
            }
            s.size == 4 && s[1] == "session" && c.method == "POST" && (s[3] == "sync" || s[3] == "close") -> {
                val ses = sessions[s[2]] ?: return c.text(404, "Not Found")
                if (ses.user != u) return c.text(403, "Forbidden")
                c.json.str("currentTime")?.toDoubleOrNull()?.let { t ->
                    ses.currentTime = t
                    val p = progress.getOrPut("${u.id}|${ses.book.id}") { Progress(0.0, ses.book.duration) }
                    p.currentTime = t; p.lastUpdate = System.currentTimeMillis()
                    if (t >= ses.book.duration * 0.99) p.isFinished = true
                }
                if (s[3] == "close") sessions.remove(ses.id)
                c.text(200, "OK")
            }
            else -> c.text(404, "Not Found")
        }
    }

    private fun libJson(id: String, i: Int) = mapOf("id" to id, "name" to libraries[i].second, "displayOrder" to i + 1, "icon" to "audiobookshelf", "mediaType" to "book")

    /**
     * The user type is "root" only for the user named demo, whereas Audiobookshelf returns each
     * account's stored type.
     */
    private fun meJson(u: User) = mapOf("id" to u.id, "username" to u.name, "type" to if (u.name == "demo") "root" else "user", "token" to u.token,
        "mediaProgress" to progress.filterKeys { it.startsWith("${u.id}|") }.map { (k, p) -> progressJson(books.first { it.id == k.substringAfter('|') }, p) }, "isActive" to true)

    private fun progressJson(b: Book, p: Progress) = mapOf("id" to "prog_${b.id}", "libraryItemId" to b.id, "episodeId" to null,
        "duration" to p.duration, "progress" to if (p.duration > 0) (p.currentTime / p.duration).coerceIn(0.0, 1.0) else 0.0,
        "currentTime" to p.currentTime, "isFinished" to p.isFinished, "hideFromContinueListening" to false, "lastUpdate" to p.lastUpdate)

    /**
     * Language "de", explicit false and an empty series list are fixed for every book, whereas
     * Audiobookshelf returns each item's own metadata.
     */
    private fun metaJson(b: Book) = mapOf("title" to b.title, "subtitle" to null, "authors" to listOf(mapOf("id" to "aut_${norm(b.author)}", "name" to b.author)),
        "narrators" to listOf(b.narrator), "series" to emptyList<Any>(), "genres" to b.genres, "publishedYear" to b.year,
        "description" to b.desc, "language" to "de", "explicit" to false, "authorName" to b.author, "narratorName" to b.narrator)

    private fun chaptersJson(b: Book) = b.chapters.map { mapOf("id" to it.id, "start" to it.start, "end" to it.end, "title" to it.title) }

    private fun tracksJson(b: Book) = b.tracks.map { t -> mapOf("index" to t.index, "startOffset" to t.start, "duration" to t.duration,
        "title" to "${b.title} - Teil ${t.index}.wav", "contentUrl" to "/api/items/${b.id}/file/${t.index}", "mimeType" to "audio/wav") }

    private fun itemJson(b: Book): Map<String, Any?> = mapOf("id" to b.id, "libraryId" to b.lib, "addedAt" to b.added, "mediaType" to "book",
        "numFiles" to b.tracks.size + 1,
        "size" to b.tracks.sumOf { wavSize(it.duration.toInt()) },
        "media" to mapOf("id" to "med_${b.id}", "libraryItemId" to b.id, "metadata" to metaJson(b), "coverPath" to "/metadata/items/${b.id}/cover.png",
            "tags" to emptyList<Any>(), "chapters" to chaptersJson(b), "duration" to b.duration, "numTracks" to b.tracks.size,
            "numAudioFiles" to b.tracks.size, "numChapters" to b.chapters.size, "tracks" to tracksJson(b)))
}
