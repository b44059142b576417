/*
 * Checks three api-layer rules without the shared stub servers: how parseLrc orders and filters
 * lines, how ImporterClient.platformFor maps URLs, and the Subsonic token scheme. The token test
 * starts its own local HttpServer. That server records each request's decoded query parameters and
 * answers with a minimal ok response, so the assertions see exactly what SubsonicClient sent.
 */
package com.lannevex.app.api

import android.app.Application
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Regeln der api-Schicht, auf denen die Jobs ruhen: LRC-Parser, Plattform-Erkennung, Subsonic-Token. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiRulesTest {

    @Test
    fun parseLrcReadsSyncedLinesInTimeOrderAndIgnoresPlainText() {
        // The input is out of order on purpose. "12.50" gives 12,500 ms and "01:02.345" gives
        // 62,345 ms. The stamp followed only by spaces yields no line.
        val lines = parseLrc("[00:12.50] Zweite Zeile\n[00:01.00]Erste Zeile\n[01:02.345] Dritte\n[00:20.00]   \n")
        assertEquals(listOf(1_000L, 12_500L, 62_345L), lines.map { it.timeMs })
        assertEquals(listOf("Erste Zeile", "Zweite Zeile", "Dritte"), lines.map { it.text })
        // Text without a timestamp produces nothing, so plain lyrics give an empty list.
        assertTrue(parseLrc("Nur Text\nohne Zeitstempel").isEmpty())
    }

    @Test
    fun platformForKnowsEachSupportedPlatformAndRefusesOthers() {
        assertEquals("spotify", ImporterClient.platformFor("https://open.spotify.com/playlist/37i9"))
        assertEquals("soundcloud", ImporterClient.platformFor("https://soundcloud.com/a/sets/b"))
        assertEquals("youtube", ImporterClient.platformFor("https://www.youtube.com/watch?v=x"))
        assertEquals("youtube", ImporterClient.platformFor("https://youtu.be/x"))
        assertNull(ImporterClient.platformFor("https://example.org/album/1"))
    }

    @Test
    fun subsonicTokenIsMd5OfPasswordAndAFreshSalt() = runBlocking {
        val queries = mutableListOf<Map<String, String>>()
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/rest/") { ex ->
                queries += ex.requestURI.rawQuery.split('&').associate {
                    val (k, v) = it.split('=', limit = 2); k to URLDecoder.decode(v, "UTF-8")
                }
                val body = """{"subsonic-response":{"status":"ok","version":"1.16.1"}}""".toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val client = SubsonicClient("http://127.0.0.1:${server.address.port}/", "demo", "geheim")
            // Two pings make two requests, so their salts can be compared.
            client.ping(); client.ping()
            client.close()
        } finally {
            server.stop(0)
        }
        fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(2, queries.size)
        queries.forEach {
            assertEquals("demo", it["u"])
            // The token must be the lowercase hex MD5 of the password followed by that request's
            // salt s.
            assertEquals(md5("geheim" + it["s"]), it["t"])
        }
        // The salt differs per request, so the token changes on every call even with the same
        // password.
        assertNotEquals(queries[0]["s"], queries[1]["s"])
    }
}
