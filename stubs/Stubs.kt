package com.lannevex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Starts the stand-ins for every server LanneVex talks to, on 127.0.0.1: music server
 * ([SubsonicStub]), Audiobookshelf ([AbsStub]), the app's backend ([BackendStub]), the scrobble
 * service ([ScrobbleStub]), Deezer ([DeezerStub]) and LRCLIB ([LrcLibStub]).
 *
 * User **demo** / password **demo123** (music server, `/auth/login`, scrobble service); its
 * Audiobookshelf API key is [Urls.absToken]. A second user **mara** / **mara123** has plays to compare.
 *
 * Ports: free ones by default; `-Dlannevex.stubs.port=4533` fixes them: music server 4533, ABS +1,
 * backend +2, scrobble +3, Deezer +4, LRCLIB +5. Data: `stubs/data/`, searched from the working
 * directory upwards, or `-Dlannevex.stubs.data=<dir>`. A backend job takes one track per
 * `-Dlannevex.stubs.jobStepMs` (700). Alone: `java -cp <test classpath> com.lannevex.stubs.StubsKt`.
 */
object Stubs {
    const val USER = "demo"
    const val PASSWORD = "demo123"

    /** Starts a fresh set of stand-ins (own state each call); [Urls.stop] ends them. */
    fun startAll(basePort: Int = Integer.getInteger("lannevex.stubs.port", 0)): Urls {
        fun port(i: Int) = if (basePort == 0) 0 else basePort + i
        val lib = Library(loadData("library.json"))
        val deezer = DeezerStub(loadData("deezer.json"), lib)
        val abs = AbsStub(loadData("books.json"))
        val sSub = serve(port(0), SubsonicStub(lib)::handle)
        val sAbs = serve(port(1), abs::handle)
        val sDz = serve(port(4), deezer::handle)
        val backend = BackendStub(loadData("backend.json"), lib, deezer, url(sDz))
        val sBe = serve(port(2), backend::handle)
        val sScr = serve(port(3), ScrobbleStub(lib)::handle)
        val sLrc = serve(port(5), LrcLibStub(loadData("lyrics.json"))::handle)
        return Urls(url(sSub), url(sAbs), abs.tokenOf(USER), url(sBe), url(sScr), url(sDz), url(sLrc), USER, PASSWORD) {
            backend.close()
            listOf(sSub, sAbs, sDz, sBe, sScr, sLrc).forEach { it.stop(0) }
        }
    }

    private fun url(s: HttpServer) = "http://127.0.0.1:${s.address.port}"
}

/** Base URLs (no trailing slash) of one running set of stand-ins, plus the login. */
class Urls(
    val subsonic: String, val abs: String, val absToken: String, val backend: String,
    val scrobble: String, val deezer: String, val lrclib: String,
    val user: String, val password: String, private val stopper: () -> Unit,
) {
    /** Stops all servers of this set. */
    fun stop() = stopper()

    override fun toString() = """
        |Subsonic/Navidrome  $subsonic   (user $user, password $password)
        |Audiobookshelf      $abs   (API key $absToken)
        |Backend             $backend
        |Scrobble            $scrobble
        |Deezer API          $deezer
        |LRCLIB              $lrclib""".trimMargin()
}

/** Starts all stand-ins (fixed ports from 4533 unless `-Dlannevex.stubs.port` says otherwise) and blocks. */
fun main() {
    val urls = Stubs.startAll(Integer.getInteger("lannevex.stubs.port", 4533))
    println(urls)
    System.out.flush()
    CountDownLatch(1).await()
}

// ── shared helpers for the stand-ins ─────────────────────────────────────────

/** One request: method, decoded path segments, query (and urlencoded form) parameters, body. */
internal class Call(val ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.rawPath
    /**
     * URLDecoder decodes form data, so a '+' in a path segment becomes a space here, although in a
     * URI path it stays a plus.
     */
    val seg: List<String> = path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    val json: JsonElement? by lazy { runCatching { Json.parseToJsonElement(body.decodeToString()) }.getOrNull() }
    val base: String get() = "http://" + (header("Host") ?: "127.0.0.1:${ex.localAddress.port}")
    val params: Map<String, List<String>> by lazy {
        val form = if (header("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) body.decodeToString() else null
        listOfNotNull(ex.requestURI.rawQuery, form).joinToString("&").split('&').filter { it.isNotEmpty() }
            .map { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
            .groupBy({ it.first }, { it.second })
    }

    fun q(name: String): String? = params[name]?.firstOrNull()
    fun all(name: String): List<String> = params[name].orEmpty()
    fun int(name: String, def: Int): Int = q(name)?.toIntOrNull() ?: def
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    fun send(status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    fun json(status: Int, v: Any?) = send(status, "application/json; charset=utf-8", j(v).toString().toByteArray())
    fun text(status: Int, s: String) = send(status, "text/plain; charset=utf-8", s.toByteArray())

    /** Sends [total] bytes produced by [fill] (offset, buffer, count), honouring a `Range` header. */
    fun sendRange(total: Long, type: String, fill: (Long, ByteArray, Int) -> Unit) {
        var from = 0L
        var to = total - 1
        var status = 200
        val m = Regex("bytes=(\\d*)-(\\d*)").find(header("Range") ?: "")
        if (m != null) {
            val (a, b) = m.destructured
            if (a.isEmpty()) from = max(0, total - (b.toLongOrNull() ?: 0)) else {
                from = a.toLong()
                if (b.isNotEmpty()) to = min(to, b.toLong())
            }
            if (from > to) {
                ex.responseHeaders.set("Content-Range", "bytes */$total")
                return send(416, type, ByteArray(0))
            }
            status = 206
            ex.responseHeaders.set("Content-Range", "bytes $from-$to/$total")
        }
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, to - from + 1)
        val buf = ByteArray(65536)
        var off = from
        ex.responseBody.use { out ->
            while (off <= to) {
                val n = min(buf.size.toLong(), to - off + 1).toInt()
                fill(off, buf, n)
                out.write(buf, 0, n)
                off += n
            }
        }
    }

    /** Sends a generated WAV (8 kHz, 8 bit, mono) of [seconds] length, a quiet tone chosen by [seed]. */
    fun sendWav(seconds: Int, seed: Int) {
        val total = wavSize(seconds)
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt((total - 8).toInt()); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(RATE); putInt(RATE); putShort(1); putShort(8)
            put("data".toByteArray()); putInt((total - 44).toInt())
        }.array()
        val step = 2 * PI * 220.0 * 2.0.pow((seed and 0x7fffffff) % 12 / 12.0) / RATE
        sendRange(total, "audio/wav") { off, buf, n ->
            for (k in 0 until n) {
                val i = off + k
                buf[k] = if (i < 44) head[i.toInt()] else (128 + 24 * sin((i - 44) * step)).toInt().toByte()
            }
        }
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
}

internal const val RATE = 8000

/** Byte size of the WAV that [Call.sendWav] sends for [seconds]. */
internal fun wavSize(seconds: Int): Long = 44L + seconds.toLong() * RATE

/** Starts an HttpServer on 127.0.0.1:[port] (0 = free port) that hands every request to [handler]. */
internal fun serve(port: Int, handler: (Call) -> Unit): HttpServer {
    val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    s.createContext("/") { ex ->
        val c = Call(ex)
        try {
            handler(c)
        } catch (e: Exception) {
            runCatching { c.json(500, mapOf("error" to e.toString())) }
        } finally {
            ex.close()
        }
    }
    s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
    s.start()
    return s
}

/** Reads `stubs/data/<name>` (see [Stubs]) as a JSON object. */
internal fun loadData(name: String): JsonObject {
    val dir = System.getProperty("lannevex.stubs.data")?.let(::File)
        ?: generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, "stubs/data") }.firstOrNull { File(it, name).isFile }
    val text = dir?.let { File(it, name) }?.takeIf { it.isFile }?.readText()
        ?: error("stubs/data/$name not found (set -Dlannevex.stubs.data)")
    return Json.parseToJsonElement(text).jsonObject
}

/** Turns maps (null values dropped), lists, strings, numbers and booleans into JSON. */
internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> JsonPrimitive(v.toString())
}

internal fun JsonElement?.str(k: String): String? =
    ((this as? JsonObject)?.get(k) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

internal fun JsonElement?.num(k: String): Long? = str(k)?.toDoubleOrNull()?.toLong()
internal fun JsonElement?.arr(k: String): List<JsonElement> = ((this as? JsonObject)?.get(k) as? JsonArray).orEmpty()
internal fun JsonElement.at(i: Int): String? = ((this as? JsonArray)?.getOrNull(i) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

internal val JsonElement.text: String get() = (this as JsonPrimitive).content

internal fun md5(s: String): String =
    MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

internal fun iso(ms: Long): String = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()

/** Lower case, letters and digits only: "Don't Stop!" → "dontstop". */
internal fun norm(s: String?): String = s.orEmpty().lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "")

/** True when every word of [query] occurs in [text] (case-insensitive). */
internal fun hit(query: String, text: String): Boolean {
    val t = text.lowercase()
    return query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.all { it in t }
}

private val pngCache = ConcurrentHashMap<String, ByteArray>()

/** A [size]×[size] PNG with a diagonal two-colour gradient chosen by [key]. */
internal fun png(size: Int, key: String): ByteArray = pngCache.getOrPut("$size/$key") {
    val r = Random(key.hashCode())
    val c1 = Color(40 + r.nextInt(180), 40 + r.nextInt(180), 40 + r.nextInt(180))
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { paint = GradientPaint(0f, 0f, c1, size.toFloat(), size.toFloat(), c1.darker().darker()); fillRect(0, 0, size, size) }
    ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
