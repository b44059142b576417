/*
 * Runs each api client against stub servers that Stubs.startAll brings up once per class, and
 * checks the data those servers hold. The companion's lazy delegate starts them on first use and
 * points ItunesClient and LrcLibClient at them. The @AfterClass hook stops them only if they were
 * started. The servers are shared by every test in the class, so changes one test makes (a starred
 * song, a new playlist, saved progress, a deleted song) remain for the tests after it.
 */
package com.lannevex.app.api

import android.app.Application
import com.lannevex.app.api.model.ArtistOverride
import com.lannevex.app.api.model.ArtistRef
import com.lannevex.app.api.model.DownloadRequest
import com.lannevex.app.api.model.DownloadStatus
import com.lannevex.stubs.Stubs
import com.lannevex.stubs.Urls
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jeder Client der api-Schicht gegen seinen Stand-in (stubs/), mit den Werten aus stubs/data. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClientsTest {

    companion object {
        /**
         * Einmal je Klasse, aber erst im ersten Test gestartet: in @BeforeClass ist die
         * Robolectric-Umgebung noch nicht aufgesetzt, und kotlin.random.Random (ScrobbleStub)
         * scheitert dort an android.os.Build.
         */
        private val stubs = lazy {
            // Set before Stubs.startAll, so the property is already present when the servers
            // start.
            System.setProperty("lannevex.stubs.jobStepMs", "150")
            // Must run before any PATCH request, such as AbsClient.saveProgress in the session
            // test.
            allowHttpPatchOnJvm()
            Stubs.startAll().also {
                ItunesClient.baseUrl = it.deezer
                LrcLibClient.baseUrl = it.lrclib
            }
        }
        /**
         * Every read goes through the lazy delegate, so the first test that touches urls starts
         * the servers.
         */
        private val urls: Urls get() = stubs.value

        @JvmStatic @AfterClass
        fun stop() {
            // The isInitialized guard stops this hook from starting the servers only to shut them
            // down when no test ran.
            if (stubs.isInitialized()) stubs.value.stop()
        }
    }

    /** Startet die Stand-ins beim ersten Test (auch für ItunesClient/LrcLibClient, die [urls] sonst nicht berühren). */
    @Before
    fun stubsUp() {
        stubs.value
    }

    /**
     * Builds a new client per call. The password parameter lets errorPaths build one with a wrong
     * password.
     */
    private fun subsonic(password: String = urls.password) = SubsonicClient(urls.subsonic, urls.user, password)

    /** Fragt den Job ab, bis er "done" oder "error" ist (höchstens ~10 s); gibt alle gesehenen Stände zurück. */
    private suspend fun ImporterClient.awaitJob(jobId: String): List<DownloadStatus> {
        val seen = mutableListOf<DownloadStatus>()
        repeat(200) {
            seen += status(jobId)
            // Only "done" and "error" end the loop. Any other status, "pending" included, is
            // polled again 50 ms later.
            if (seen.last().status in setOf("done", "error")) return seen
            delay(50)
        }
        fail("Job $jobId endet nicht: ${seen.last()}")
        // Never reached, because fail throws. Kotlin still treats fail as returning normally, so
        // the function needs a value of its return type here.
        return seen
    }

    private suspend fun <T> subsonicError(block: suspend () -> T): Int =
        try { block(); fail("SubsonicException erwartet"); -1 } catch (e: SubsonicException) { e.code }

    @Test
    fun subsonicStarsAndBuildsPlaylists() = runBlocking {
        val client = subsonic()
        val album = client.getAlbum("al1")
        assertEquals(listOf("Erster Schnee", "Leuchtturm", "Kalte Hände", "Nachtfähre", "Polarnacht"), album.song.map { it.title })

        client.star(album.song[2].id)
        // al1-3 is the song starred just above. The set also expects al3-1, which must already be
        // starred before this call.
        assertEquals(setOf("al1-3", "al3-1"), client.getStarred().song.map { it.id }.toSet())

        val created = client.createPlaylist("Nachtfahrt", listOf("al1-4", "al7-1"))
        val pl = client.getPlaylist(created.id)
        assertEquals(listOf("Nachtfähre", "Frostbyte"), pl.entry.map { it.title })
        // A playlist's duration is the sum of its entries: 198 + 287 = 485.
        assertEquals(198 + 287, pl.duration)
        assertTrue(client.getPlaylists().any { it.id == created.id })
        client.close()
    }

    @Test
    fun absSessionResumesAtSavedProgress() = runBlocking {
        val abs = AbsClient(urls.abs, urls.absToken)
        assertEquals(listOf("lib_books", "lib_talks"), abs.getLibraries().map { it.id })
        assertEquals(listOf("li_fjord"), abs.searchLibraryItems("lib_books", "Fjord").map { it.id })

        val first = abs.startSession("li_fjord")
        // The expected duration is the sum of the six values, 3769 seconds, while the session
        // itself reports two audio tracks.
        assertEquals(312.0 + 845 + 768 + 902 + 655 + 287, first.duration, 0.001)
        assertEquals(listOf(1, 2), first.audioTracks.map { it.index })
        // A session with no saved progress starts at 0.
        assertEquals(0.0, first.currentTime, 0.0)

        abs.saveProgress("li_fjord", 1234.5, first.duration)
        val progress = abs.getProgress("li_fjord")!!
        assertEquals(1234.5, progress.currentTime, 0.001)
        assertFalse(progress.isFinished)
        // A new session opened after saveProgress resumes at the saved 1234.5.
        assertEquals(1234.5, abs.startSession("li_fjord").currentTime, 0.001)
        // Über den Backend-Proxy liest derselbe Nutzer denselben Stand.
        assertEquals(1234.5, AbsClient(urls.abs, urls.absToken, urls.backend).getProgress("li_fjord")!!.currentTime, 0.001)
        abs.close()
    }

    @Test
    fun importerResolvesDownloadsAndDeletes() = runBlocking {
        val importer = ImporterClient(urls.backend)
        val mix = importer.resolve("spotify", "https://open.spotify.com/playlist/3lannevexMix01")
        assertEquals(1, mix.skippedLocal) // "Lighthouse Call" liegt schon in der Bibliothek
        assertEquals(listOf("Paper Lanterns", "Ferry Song", "Rauschen", "Schmelze", "Verlorenes Lied", "Red Line"), mix.tracks.map { it.trackName })

        importer.download(DownloadRequest(jobId = "mix-1", type = "playlist", title = mix.name!!, tracks = mix.tracks))
        val seen = importer.awaitJob("mix-1")
        // The first poll still sees "pending", so download returns before the job has finished.
        assertEquals("pending", seen.first().status)
        // „Red Line“ scheitert, die übrigen fünf kommen an: der Job ist trotzdem fertig.
        assertEquals(DownloadStatus("done", "5 Titel heruntergeladen; fehlgeschlagen: Red Line", 6, 6), seen.last())

        val music = subsonic()
        val song = music.search("Paper Lanterns").song.single()
        assertEquals("Sora Vale", song.artist)
        // Deletion goes through the backend, which is handed the Subsonic URL and credentials. The
        // search after it confirms the song is gone.
        importer.deleteSong(urls.subsonic, urls.user, urls.password, song.id)
        assertTrue(music.search("Paper Lanterns").song.isEmpty())
        music.close(); importer.close()
    }

    @Test
    fun eventsListOnlyConcertsThatTakePlace() = runBlocking {
        val events = EventsClient.fetchEvents(urls.backend, "Kira Solenne")
        assertEquals(listOf("Paradiso", "Huxleys"), events.map { it.venue?.name })
        // Dates in the stub data are relative to today, so the expected datetime is built from
        // LocalDate.now(): 20 days ahead at 20:00.
        assertEquals("${LocalDate.now().plusDays(20)}T20:00:00", events[0].datetime)
        assertEquals("sold out", events[0].offers.single().status)
    }

    @Test
    fun releasesAndConcertsOfArtists() = runBlocking {
        val artists = listOf(ArtistRef("ar1", "Nordlicht"), ArtistRef("ar2", "Kira Solenne"), ArtistRef("x", "Niemand"))
        // days = 30 sets the window. The first release, dated 9 days ago, falls inside it.
        val rel = ReleasesClient.fetch(urls.backend, artists, days = 30)
        assertEquals(listOf("Schneeblind", "Paper Moons"), rel.releases.map { it.title })
        assertEquals(listOf("single", "ep"), rel.releases.map { it.recordType })
        assertEquals(LocalDate.now().minusDays(9).toString(), rel.releases[0].releaseDate)
        // An artist the backend cannot match is listed by name in ohneZuordnung rather than
        // dropped.
        assertEquals(listOf("Niemand"), rel.ohneZuordnung)

        val k = ReleasesClient.konzerte(urls.backend, listOf(ArtistRef("ar2", "Kira Solenne"), ArtistRef("ar4", "Mila Ostrova")))
        assertEquals(listOf("Amsterdam", "Berlin", "Wien"), k.konzerte.map { it.stadt })
        // Cancelled concerts stay in the list with abgesagt = true. An artist with no dates is
        // listed in ohneTermine.
        assertEquals(listOf(false, false, true), k.konzerte.map { it.abgesagt })
        assertEquals(listOf("Mila Ostrova"), k.ohneTermine)
    }

    @Test
    fun artistOverridesAreStoredAndRemoved() = runBlocking {
        val client = ArtistOverrideClient(urls.backend)
        val ov = ArtistOverride(deezerArtistId = "101", name = "Nordlicht", image = "${urls.deezer}/img/artist/101/1000", fanCount = 48210)
        assertTrue(client.set("ar1", ov))
        assertEquals(mapOf("ar1" to ov), client.loadAll())
        assertTrue(client.remove("ar1"))
        assertTrue(client.loadAll().isEmpty())
        // Removing the same key a second time returns false.
        assertFalse(client.remove("ar1"))
        client.close()
    }

    @Test
    fun deezerSearchChartAndAlbumTracks() = runBlocking {
        val found = ItunesClient.search("Nordlicht").results
        assertEquals(1 + 3 + 12, found.size) // ein Künstler, drei Alben, zwölf Titel
        assertEquals(Triple("artist", "Nordlicht", 48210L), found[0].let { Triple(it.wrapperType, it.artistName, it.fanCount) })
        assertEquals(setOf("Polarnacht", "Weiße Linien", "Schneeblind"), found.filter { it.wrapperType == "collection" }.map { it.collectionName }.toSet())
        // drop(4) skips the artist and the three albums, so results come ordered as artist, then
        // albums, then tracks.
        assertTrue(found.drop(4).all { it.wrapperType == "track" && it.artistName == "Nordlicht" })

        val chart = ItunesClient.topAlbums(limit = 3)
        assertEquals(listOf("Midnight Radio", "Paper Moons", "Lanterns"), chart.map { it.name.label })
        // imId carries each chart album's id as a string.
        assertEquals(listOf("2011", "2006", "2010"), chart.map { it.id.attributes?.imId })

        val tracks = ItunesClient.lookupAlbum(2002)
        assertEquals(listOf("Weiße Linien", "Funkstille", "Glasfaser", "Morgenrot", "Rauschen", "Abspann"), tracks.map { it.trackName })
        assertEquals((1..6).toList(), tracks.map { it.trackNumber })
        // trackTimeMillis is in milliseconds, so 224,000 is 224 seconds.
        assertEquals(224_000L, tracks[0].trackTimeMillis)
    }

    @Test
    fun lrcLibSyncedLyricsParse() = runBlocking {
        // The album and the duration 212 are passed here. errorPaths passes null for both.
        val r = LrcLibClient.getLyrics("Nordlicht", "Erster Schnee", "Polarnacht", 212)!!
        val lines = parseLrc(r.syncedLyrics!!)
        assertEquals(listOf(11_200L, 17_850L, 24_400L, 30_900L), lines.map { it.timeMs })
        assertEquals("Der erste Schnee fällt auf den Hafen", lines[0].text)
    }

    @Test
    fun errorPaths() = runBlocking {
        assertEquals(40, subsonicError { subsonic("falsch").ping() })
        // al9-9 is an id that the stub data does not hold.
        assertEquals(70, subsonicError { subsonic().getSong("al9-9") })
        // Ein abgelehntes Cover (Playlist unbekannt, 404) ist ein Fehler, kein stiller Erfolg.
        assertTrue(runCatching { subsonic().uploadPlaylistCover("999", byteArrayOf(1, 2, 3), "image/png") }.isFailure)
        // AbsClient.ping reports a rejected key as false instead of throwing.
        assertFalse(AbsClient(urls.abs, "falscher-schluessel").ping())

        val importer = ImporterClient(urls.backend)
        // An editorial playlist comes back as a result with its error field set, not as an
        // exception.
        assertEquals("EDITORIAL_PLAYLIST", importer.resolve("spotify", "https://open.spotify.com/playlist/37i9dQZF1DXcBWIGoYBM5M").error)
        importer.download(DownloadRequest(jobId = "red-1", type = "track", title = "Red Line", artist = "The Quiet Engines"))
        val end = importer.awaitJob("red-1").last()
        assertEquals("error", end.status)
        // The message is also the assertion text, so a failure shows what the job reported.
        assertTrue(end.message!!, "Red Line" in end.message!!)
        importer.close()

        // An unknown artist and unknown lyrics both give null rather than an exception.
        assertNull(ItunesClient.lookupArtist(999))
        assertNull(LrcLibClient.getLyrics("Nordlicht", "Gibt es nicht", null, null))
    }
}
