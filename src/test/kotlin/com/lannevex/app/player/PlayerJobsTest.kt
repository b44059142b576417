/*
 * Exercises playback through the app's PlayerController, which connects to MusicService and
 * reflects its queue, index, repeat, shuffle and play state in a StateFlow. It also covers
 * scrobbling, lyrics, the media-browser tree, audiobooks via absPlayerController and 30-second
 * previews via previewController. Time is driven by hand: vergeht advances the Robolectric
 * main-looper clock by whole seconds, and laufe advances it in 10 ms steps while polling. That
 * makes the scrobble delay, sleep timer and sync interval elapse deterministically. Tests that
 * play music first wait for the controller to connect before issuing commands.
 */
package com.lannevex.app.player

import android.content.ComponentName
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.lannevex.app.StubsRule
import com.lannevex.app.api.AbsClient
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.PrefsStore
import com.lannevex.app.viewmodel.LyricsViewModel
import com.lannevex.app.waitUntil
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Wiedergabe über PlayerController und MusicService gegen die Stand-ins (stubs/data/library.json). */
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    @get:Rule val stubs = StubsRule()

    /** Robolectric zerstört gebundene Dienste nicht am Testende; so endet der MusicService samt Player. */
    private val pc get() = stubs.app.playerController
    private val repo get() = stubs.app.repository
    /**
     * Song ids of the current queue, in order, as the controller state reports them.
     */
    private fun ids() = pc.state.value.queue.map { it.id }
    /**
     * Runs a suspending repository or client call on the test thread and returns its result.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking { block() }
    /**
     * Advances the main looper's clock by secs seconds and runs every task that falls due, which
     * is how scrobble, timer and sync delays move forward.
     */
    private fun vergeht(secs: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs))
    /**
     * Wie [waitUntil], lässt aber die Robolectric-Uhr in 10-ms-Schritten laufen: ExoPlayers
     * Wiedergabe-Thread plant seine Arbeit nach ihr und käme sonst nicht aus dem Puffern.
     */
    private fun laufe(what: String, cond: () -> Boolean) =
        waitUntil(what = what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); cond() }
    private fun album(id: String) = io { repo.getAlbum(id) }.song

    /** Startet [songs] ab [start], sobald der Controller mit dem MusicService verbunden ist (connect → syncState). */
    private fun spiele(songs: List<Song>, start: Int = 0) {
        // A currentIndex of 0 or more is taken as the sign that the controller has connected.
        waitUntil(what = "Controller verbunden") { pc.state.value.currentIndex >= 0 }
        pc.playSongs(songs, start)
        // Returns only once the state reports playing, so later assertions see a started player.
        laufe("Wiedergabe") { pc.state.value.isPlaying }
    }

    /**
     * Polls until the queue ids and the current index match together.
     */
    private fun warteAuf(ids: List<String>, index: Int) =
        waitUntil(what = "Queue $ids @ $index") { ids() == ids && pc.state.value.currentIndex == index }

    @Test
    fun albumUndPlaylistMitQueueBearbeitung() {
        spiele(album("al1"))
        val al1 = (1..5).map { "al1-$it" }
        warteAuf(al1, 0)
        assertEquals("Erster Schnee", pc.state.value.currentSong?.title)
        // skipNext and skipPrev move one place within the album order.
        pc.skipNext(); warteAuf(al1, 1)
        pc.skipPrev(); warteAuf(al1, 0)
        // Two toggles step the repeat mode first to ALL and then to ONE.
        pc.toggleRepeat(); waitUntil { pc.state.value.repeatMode == Player.REPEAT_MODE_ALL }
        pc.toggleRepeat(); waitUntil { pc.state.value.repeatMode == Player.REPEAT_MODE_ONE }
        // The assertions follow without a wait, so the shuffled flag and order must already be in
        // the state. Shuffle keeps the playing song first and the same set of songs.
        pc.toggleShuffle()
        assertTrue(pc.state.value.shuffled)
        assertEquals("al1-1", ids()[0]); assertEquals(al1.toSet(), ids().toSet())
        // Turning shuffle off restores album order with the first song current.
        pc.toggleShuffle(); warteAuf(al1, 0)
        val pl = io { repo.getPlaylist("1") }.entry // Sommerabend: al3-1, al1-2, al6-1, al7-3
        // insertNext places the song right after the current one; addToQueueEnd on the next line
        // appends it.
        pc.insertNext(pl[0]); warteAuf(listOf("al1-1", "al3-1") + al1.drop(1), 0)
        pc.addToQueueEnd(pl[2]); warteAuf(listOf("al1-1", "al3-1") + al1.drop(1) + "al6-1", 0)
        // The queue is now [al1-1, al3-1, al1-2 … al1-5, al6-1], seven songs. Moving index 1 to 6
        // takes al3-1 out and reinserts it last, after al6-1. Removing index 5 then drops al6-1.
        pc.verschiebeInQueue(1, 6); warteAuf(al1 + listOf("al6-1", "al3-1"), 0)
        pc.entferneAusQueue(5); warteAuf(al1 + "al3-1", 0)
        // playSongs replaces the whole queue and starts at the given index, here the third
        // playlist song.
        pc.playSongs(pl, 2)
        warteAuf(listOf("al3-1", "al1-2", "al6-1", "al7-3"), 2)
        assertEquals("al6-1", pc.state.value.currentSong?.id)
    }

    @Test
    fun scrobbleNachEingestellterVerzoegerung() {
        // In the "15s" mode the delay for a 187 s song is 15 000 ms, as the next line checks.
        PrefsStore(stubs.app).let { it.saveAll(it.appSettings.value.copy(scrobbleMode = "15s")) }
        assertEquals(15_000L, io { repo.getScrobbleDelayMs(187_000L) })
        // Reads totalPlays from the scrobble statistics over the fixed window the test passes.
        fun plays() = io { repo.fetchScrobbleStats(0, 4_000_000_000, 0, "month", 10) }!!.totalPlays
        val vorher = plays()
        fun zuletzt() = io { repo.getRecentlyPlayedAlbums(1) }.single().id
        // Before playback the most recently played album is al1, so a switch to al2 marks the
        // scrobble.
        assertEquals("al1", zuletzt())
        spiele(album("al2"), 1) // Funkstille; Weiße Linien lief zuletzt vor 8 Stunden
        // Die Frist läuft ab dem Titelwechsel. Angehalten, damit der Host-Player (er läuft der
        // Robolectric-Uhr voraus) nicht vorher ans Titelende kommt.
        pc.pause()
        // 13 s after the song change is still under 15 s, so nothing has been scrobbled yet. The 3
        // s that follow make 16 s, past the threshold.
        vergeht(13)
        assertEquals("al1", zuletzt())
        vergeht(3)
        waitUntil(what = "Scrobble") { zuletzt() == "al2" }
        // The scrobble also adds exactly one play to the statistics.
        waitUntil(what = "Play-Log") { plays() == vorher + 1 }
    }

    @Test
    fun radioHaengtAehnlicheTitelAn() {
        spiele(album("al1"))
        // Radio mode appends songs after the five album songs already in the queue.
        pc.toggleRadio()
        // Nordlicht spielt Indie und Electronic: ähnlich sind die Titel anderer Künstler dieser Genres.
        waitUntil(what = "Radio") { ids().size > 5 }
        assertTrue(pc.state.value.radioMode)
        // The eight appended ids are compared as a set, so their order is not checked; 5 + 8 gives
        // the 13 entries.
        assertEquals(setOf("al4-1", "al4-2", "al4-3", "al5-3", "al7-1", "al7-2", "al7-3", "al7-4"), ids().drop(5).toSet())
        assertEquals(13, ids().size)
    }

    @Test
    fun lyricsSynchronPlainUndKeine() {
        spiele(album("al1"))
        val vm = LyricsViewModel(stubs.app)
        // The first album song has synced lyrics: four timed lines, the first at 11.2 s.
        vm.loadForSong(pc.state.value.currentSong!!)
        waitUntil(what = "Lyrics") { !vm.state.value.isLoading }
        assertEquals(4, vm.state.value.lines.size)
        assertEquals(11_200L, vm.state.value.lines[0].timeMs)
        assertEquals("Der erste Schnee fällt auf den Hafen", vm.state.value.lines[0].text)
        // Destructuring picks out the second and third songs of al1.
        val (_, leuchtturm, kalteHaende) = album("al1")
        vm.loadForSong(leuchtturm)
        waitUntil { !vm.state.value.isLoading }
        // The second song has only plain text. The third has no lyrics at all, which sets
        // notFound.
        assertTrue(vm.state.value.plainText.startsWith("Ein Licht dreht sich im Kreis\n"))
        vm.loadForSong(kalteHaende)
        waitUntil { !vm.state.value.isLoading }
        assertTrue(vm.state.value.notFound)
        // fetchLyrics returns null when there are no lyrics, and otherwise a result whose
        // trackName is the song title.
        assertEquals(null, io { pc.fetchLyrics(kalteHaende) })
        assertEquals("Leuchtturm", io { pc.fetchLyrics(leuchtturm) }?.trackName)
        // Schneller Wechsel: die spätere (schon bekannte) Antwort bleibt, die frühere kommt danach.
        vm.loadForSong(album("al3")[0])
        vm.loadForSong(leuchtturm)
        // About one second of real time, with the main looper drained at each step, lets both
        // requests finish before the state is read.
        repeat(25) { Thread.sleep(40); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(leuchtturm.id, vm.state.value.songId)
        assertTrue(vm.state.value.plainText.startsWith("Ein Licht dreht sich im Kreis\n"))
    }

    @Test
    fun browseBaumUndWiedergabeEinesGewaehltenTitels() {
        val ctx = stubs.app
        // Connects a MediaBrowser to MusicService; fertig waits for each future the browser
        // returns.
        val browser = fertig(MediaBrowser.Builder(ctx, SessionToken(ctx, ComponentName(ctx, MusicService::class.java))).buildAsync())
        // Lists up to 100 children of a node, starting at page 0, as media ids.
        fun kinder(id: String) = fertig(browser.getChildren(id, 0, 100, null)).value!!.map { it.mediaId }
        assertEquals("ROOT", fertig(browser.getLibraryRoot(null)).value!!.mediaId)
        assertEquals(listOf("RECENT", "FAVORITES", "PLAYLISTS"), kinder("ROOT"))
        // Zuletzt gespielt nach dem jüngsten Titel je Album (library.json "plays", in dieser Reihenfolge).
        assertEquals(listOf("playall:RECENT", "shuffle:RECENT") + listOf("al1", "al3", "al5", "al6", "al7", "al2").map { "album:$it" }, kinder("RECENT"))
        // Song lists such as FAVORITES and playlist:1 start with a playall: and a shuffle: entry
        // for the node. Each song then follows as songctx:<parent>|<songId>.
        assertEquals(listOf("playall:FAVORITES", "shuffle:FAVORITES", "songctx:FAVORITES|al3-1"), kinder("FAVORITES"))
        assertEquals(listOf("playlist:1", "playlist:2"), kinder("PLAYLISTS"))
        // drop(2) skips the album's playall and shuffle entries.
        assertEquals((1..5).map { "songctx:album:al1|al1-$it" }, kinder("album:al1").drop(2))
        val sommerabend = kinder("playlist:1")
        assertEquals(listOf("playall:playlist:1", "shuffle:playlist:1") + listOf("al3-1", "al1-2", "al6-1", "al7-3").map { "songctx:playlist:1|$it" }, sommerabend)
        assertEquals("Polarnacht", fertig(browser.getItem("album:al1")).value!!.mediaMetadata.title)
        assertEquals("Sommerabend", fertig(browser.getItem("playlist:1")).value!!.mediaMetadata.title)
        // sommerabend[3] is "songctx:playlist:1|al1-2", the second song of the playlist.
        val leuchtturm = fertig(browser.getItem(sommerabend[3])).value!!
        assertEquals("Leuchtturm", leuchtturm.mediaMetadata.title)
        // Wie Android Auto: ein gewählter Titel spielt seinen ganzen Kontext ab diesem Titel.
        browser.setMediaItem(leuchtturm); browser.prepare(); browser.play()
        laufe("Kontext") { browser.mediaItemCount == 4 && browser.playWhenReady }
        assertEquals(1, browser.currentMediaItemIndex)
        assertEquals(listOf("al3-1", "al1-2", "al6-1", "al7-3"), (0 until 4).map { browser.getMediaItemAt(it).mediaId })
        // The app's own controller has to end up with the same queue and index as the browser.
        waitUntil(what = "App-Queue") { ids() == listOf("al3-1", "al1-2", "al6-1", "al7-3") && pc.state.value.currentIndex == 1 }
        browser.release()
    }

    /**
     * Blocks until the future is done, polling through waitUntil, then returns its value.
     */
    private fun <T> fertig(f: ListenableFuture<T>): T { waitUntil(what = "Antwort des MusicService") { f.isDone }; return f.get() }

    @Test
    fun hoerbuchMitKapitelnFortschrittUndSchlummerTimer() {
        waitUntil(what = "Controller verbunden") { pc.state.value.currentIndex >= 0 }
        val abs = stubs.app.absPlayerController
        // A separate client to the stub audiobook server lets the test read progress as the server
        // stores it.
        val client = AbsClient(stubs.urls.abs, stubs.urls.absToken, "")
        val fjord = io { client.getLibraryItems("lib_books") }.results.single { it.id == "li_fjord" }
        io { abs.playItem(fjord, client) }
        // books.json: 6 Kapitel (312, 845, 768, 902, 655, 287 s) auf 2 Dateien zu je 3 Kapiteln.
        assertEquals(listOf(0.0, 312.0, 1157.0, 1925.0, 2827.0, 3482.0), abs.state.value.chapters.map { it.start })
        assertEquals(3769.0, abs.state.value.duration, 0.0)
        laufe("Hörbuch spielt") { pc.state.value.isPlaying }
        // From 0 s, +30 s lands at 30 s. Two nextChapter calls reach chapter 2, and prevChapter
        // from there jumps to the start of chapter 1 at 312 s.
        abs.skipSecs(30.0); assertEquals(30.0, abs.state.value.currentTime, 0.0)
        abs.nextChapter(); abs.nextChapter(); assertEquals(2, abs.state.value.chapterIdx)
        abs.prevChapter(); assertEquals(312.0, abs.state.value.currentTime, 0.0)
        // 312 − 30 = 282 s lies before 312, so the chapter index falls back to 0.
        abs.skipSecs(-30.0); assertEquals(0, abs.state.value.chapterIdx)
        abs.seekToChapter(4) // 2827 s liegt in Datei 2 bei 902 s
        // Index 1 of the player queue is the second file, which begins at chapter 3's start of
        // 1925 s.
        laufe("Datei 2") { pc.state.value.currentIndex == 1 && abs.state.value.chapterIdx == 4 }
        // An argument of 1 gives 60 remaining seconds, so the timer counts in minutes.
        abs.setSleepTimer(1)
        assertEquals(60, abs.state.value.sleepRemainingSecs)
        vergeht(31) // der Sync alle 30 s speichert den Fortschritt
        // 31 s have passed, so 29 of the 60 remain.
        assertEquals(29, abs.state.value.sleepRemainingSecs)
        // The progress stored on the server reaches at least 2827 s, the chapter-4 position sought
        // above.
        waitUntil(what = "Sync") { io { client.getProgress("li_fjord") }?.currentTime?.let { it >= 2827.0 } == true }
        // 30 s more makes 61 s, past the 60 s timer: playback pauses and the remaining time
        // becomes null.
        vergeht(30)
        laufe("Schlummer-Pause") { !pc.state.value.isPlaying && abs.state.value.sleepRemainingSecs == null }
        // close must clear the item and send the last position, 3000 s, to the server.
        abs.seekToGlobal(3000.0)
        val session = abs.state.value.sessionId!!
        abs.close()
        assertEquals(null, abs.state.value.item)
        waitUntil(what = "Fortschritt beim Schließen") { io { client.getProgress("li_fjord") }?.currentTime == 3000.0 }
        // Danach ist die Sitzung beim Server geschlossen: ein Sync ohne Position kennt sie nicht mehr.
        fun sync() = (URL("${stubs.urls.abs}/api/session/$session/sync?token=${stubs.urls.absToken}").openConnection() as HttpURLConnection)
            .run { requestMethod = "POST"; responseCode }
        waitUntil(what = "Sitzung geschlossen") { sync() == 404 }
    }

    @Test
    fun vorschauEndetNachDreissigSekunden() {
        val preview = stubs.app.previewController
        val url = "${stubs.urls.deezer}/preview/200101" // Deezer-Titel 1 des Albums 2001 (Polarnacht)
        // Der Host spielt keinen Ton: Robolectrics MediaPlayer braucht die Länge der Quelle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(30_000, 0))
        // toggle on a new track reports playing at once, before the source has loaded.
        preview.toggle(200101, url, "Erster Schnee", "Nordlicht", null)
        assertTrue(preview.state.value.isPlaying)
        waitUntil(what = "Vorschau geladen") { preview.state.value.durationMs == 30_000L }
        // A second toggle for the same track pauses it, and a third resumes it.
        preview.toggle(200101, url, "Erster Schnee", "Nordlicht", null)
        assertFalse(preview.state.value.isPlaying)
        preview.toggle(200101, url, "Erster Schnee", "Nordlicht", null)
        assertTrue(preview.state.value.isPlaying)
        // 31 s passes the 30 s preview length, after which the controller must return to an empty
        // PreviewState.
        vergeht(31)
        waitUntil(what = "Vorschau zu Ende") { preview.state.value == PreviewState() }
    }

    @Test
    fun vorschauSpieltNurDieZuletztGewaehlte() {
        val preview = stubs.app.previewController
        // Two URLs are given a 30 s length; the third is registered to throw an IOException when
        // it is loaded.
        val (a, b, kaputt) = listOf(200101, 200102, 200199).map { "${stubs.urls.deezer}/preview/$it" }
        listOf(a, b).forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(30_000, 0)) }
        ShadowMediaPlayer.addException(DataSource.toDataSource(kaputt), IOException("offline"))
        // Zweiter Tipp noch beim Laden: pausiert, also spielt die geladene Vorschau nicht (und endet nicht).
        preview.toggle(200101, a, "Erster Schnee", "Nordlicht", null)
        preview.toggle(200101, a, "Erster Schnee", "Nordlicht", null)
        waitUntil(what = "Vorschau geladen") { preview.state.value.durationMs == 30_000L }
        vergeht(31)
        // 31 s later the first preview is still the current track and still paused.
        assertEquals(200101L to false, preview.state.value.let { it.trackId to it.isPlaying })
        // Gestoppt, bevor sie geladen ist: sie kommt nicht mehr.
        preview.toggle(200102, b, "Leuchtturm", "Nordlicht", null)
        preview.stop()
        // About one second of real time, with the looper drained, gives the cancelled load time to
        // complete; it must not change the reset state.
        repeat(25) { Thread.sleep(40); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(PreviewState(), preview.state.value)
        // Ein älteres Laden, das scheitert, beendet die neuere Vorschau nicht.
        preview.toggle(200199, kaputt, "Gibt es nicht", "Nordlicht", null)
        // The newer request for b must win, even though the older one for the broken URL fails.
        preview.toggle(200102, b, "Leuchtturm", "Nordlicht", null)
        waitUntil(what = "zweite Vorschau geladen") { preview.state.value.durationMs == 30_000L }
        assertEquals(200102L to true, preview.state.value.let { it.trackId to it.isPlaying })
    }

    @Test
    fun wiederherstellenMischenUndQueueGrenzen() {
        val al2 = album("al2"); val al2Ids = al2.map { it.id }
        io { repo.saveQueueState(al2, 2) } // wie vom letzten Lauf gesichert: beim Verbinden pausiert fortsetzen
        // This wait also serves as the wait for the controller to connect and restore the saved
        // queue.
        warteAuf(al2Ids, 2)
        assertFalse(pc.state.value.isPlaying)
        pc.playSongs(al2, -1) // startIndex < 0: alles gemischt, ab dem ersten der gemischten Folge
        val gemischt = ids()
        assertTrue(pc.state.value.shuffled)
        assertEquals(al2Ids.toSet(), gemischt.toSet()); assertEquals(0, pc.state.value.currentIndex)
        pc.toggleShuffle() // aus: nach dem aktuellen Titel der Rest in Albumfolge
        // For example, if the shuffled order starts with the third album song, the queue becomes
        // that song followed only by the songs after it in album order. The earlier songs are
        // dropped.
        assertEquals(listOf(gemischt[0]) + al2Ids.drop(al2Ids.indexOf(gemischt[0]) + 1), ids())
        val vorher = ids()
        // Index 9 lies past the end of this queue, and the assertion requires both calls to leave
        // the queue unchanged.
        pc.verschiebeInQueue(0, 9); pc.entferneAusQueue(9)
        assertEquals(vorher, ids())
        repeat(vorher.size) { pc.entferneAusQueue(0) } // die letzte Entfernung stoppt und leert den Player
        waitUntil(what = "leer") { ids().isEmpty() && !pc.state.value.isPlaying && pc.state.value.currentSong == null }
    }

    @Test
    fun scrobbleNurFuerGehoerteTitelNichtFuerHoerbuecher() {
        PrefsStore(stubs.app).let { it.saveAll(it.appSettings.value.copy(scrobbleMode = "15s")) }
        // Maps songId to plays from topTracks, asking for up to 1000 entries.
        fun plays() = io { repo.fetchScrobbleStats(0, 4_000_000_000, 0, "month", 1000) }!!.topTracks.associate { it.songId to it.plays }
        val vorher = plays()
        spiele(album("al2")); pc.pause() // angehalten wie in scrobbleNachEingestellterVerzoegerung
        vergeht(5); pc.skipNext() // nach 5 s übersprungen: kein Scrobble
        // al2-2 then plays 16 s, past the 15 s delay, and gains one play.
        vergeht(16)
        waitUntil(what = "Scrobble") { plays()["al2-2"] == (vorher["al2-2"] ?: 0) + 1 }
        // al2-3 gets only 5 s before the audiobook replaces the queue, so it must not be
        // scrobbled.
        pc.skipNext(); vergeht(5)
        val client = AbsClient(stubs.urls.abs, stubs.urls.absToken, "")
        io { stubs.app.absPlayerController.playItem(io { client.getLibraryItems("lib_talks") }.results.single(), client) }
        laufe("Hörbuch") { pc.state.value.isPlaying && pc.state.value.currentIndex == 0 }
        // 16 s of audiobook playback would cross the 15 s delay if audiobooks were scrobbled.
        vergeht(16)
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle() // Zeit für einen (falschen) Scrobble
        val nachher = plays()
        // al2-1 and al2-3 keep their earlier counts.
        assertEquals(vorher["al2-1"], nachher["al2-1"]); assertEquals(vorher["al2-3"], nachher["al2-3"])
        // Gesichert bleibt die Musik-Queue beim dritten Titel, nicht das Hörbuch.
        assertEquals(album("al2").map { it.id } to 2, io { repo.readQueueState() }!!.let { q -> q.songs.map { it.id } to q.index })
    }
}
