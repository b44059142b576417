/*
 * Drives settings, play logging, statistics, notifications, deep links and app updates through the
 * app's own objects. They run against servers that StubsRule starts fresh for each test.
 * Suspending calls run under runBlocking. View-model work on the main looper is awaited with
 * waitUntil, which idles the looper until a condition holds. Some tests reset private static
 * fields by reflection to clear state that Robolectric keeps between tests, as StubsRule does.
 */
package com.lannevex.app.data

import android.content.Intent
import android.net.Uri
import androidx.media3.session.MediaSession
import androidx.test.core.app.ActivityScenario
import com.lannevex.app.StubsRule
import com.lannevex.app.api.ImporterClient
import com.lannevex.app.api.model.DownloadRequest
import com.lannevex.app.ui.MainActivity
import com.lannevex.app.viewmodel.CompareViewModel
import com.lannevex.app.viewmodel.ConnStatus
import com.lannevex.app.viewmodel.LoginViewModel
import com.lannevex.app.viewmodel.SettingsViewModel
import com.lannevex.app.viewmodel.StatsView
import com.lannevex.app.viewmodel.StatsViewModel
import com.lannevex.app.waitUntil
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric behält statische Zustände zwischen den Tests einer Sandbox: die Sitzung des
 * MusicService eines vorigen Tests bliebe eingetragen, und der nächste Service scheiterte an
 * „Session ID must be unique“. Vor jedem Test aufrufen, bevor der Main-Looper läuft.
 */
internal fun releaseMediaSessions() {
    // The map is a static field, so it is read with a null receiver. Its values are copied to a
    // list before release, so the loop does not walk the live map while sessions are released.
    val map = MediaSession::class.java.getDeclaredField("SESSION_ID_TO_SESSION_MAP").apply { isAccessible = true }
    (map.get(null) as Map<*, *>).values.toList().forEach { (it as MediaSession).release() }
}

/** Einstellungen, Abspiel-Protokoll, Statistik, Benachrichtigungen, Deep Links und Updates gegen die Stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    @get:Rule val stubs = StubsRule()
    /**
     * These are getters rather than stored values, because the rule sets urls (lateinit) only in
     * its before.
     */
    private val app get() = stubs.app
    private val urls get() = stubs.urls
    private val repo get() = app.repository
    /**
     * Returns a new PrefsStore on each access. The login test relies on a new instance rereading
     * storage once the shared field is cleared.
     */
    private val prefs get() = PrefsStore(app)
    /**
     * A URL the tests treat as unreachable; the status expected for it is "Nicht erreichbar".
     */
    private val dead = "http://127.0.0.1:1"

    /**
     * JUnit creates a new instance per test and runs this init before rules apply, so the property
     * is set before StubsRule starts the servers.
     */
    init { System.setProperty("lannevex.stubs.jobStepMs", "150") }

    @Before
    fun clean() {
        releaseMediaSessions()
        NotificationStore.clear()
        // AppUpdater.available is shared, so an update offered in an earlier test is cleared here.
        AppUpdater.dismiss()
    }

    private fun <T> io(block: suspend () -> T): T = runBlocking { block() }
    private fun queueFile() = File(app.filesDir, "play-queue.json")
    private fun queuedSongIds() = Json.parseToJsonElement(queueFile().readText()).jsonArray.map { it.jsonObject["songId"]!!.jsonPrimitive.content }
    /**
     * Applies f to a copy of the current settings and saves the whole set, so only the fields
     * changed in f differ.
     */
    private fun setPrefs(f: PrefsStore.AppSettings.() -> PrefsStore.AppSettings) = prefs.saveAll(prefs.appSettings.value.f())

    @Test
    fun loginStoresCredentialsThatSurviveARestart() {
        // Blank credentials first, so that only the login below can make them valid.
        prefs.save("", "", "")
        val vm = LoginViewModel(app)
        vm.login(urls.subsonic, urls.user, "falsch")
        waitUntil { vm.state.value.error != null }
        assertEquals("Wrong username or password.", vm.state.value.error)
        // A failed login stores nothing.
        assertFalse(prefs.credentials.value.isValid)

        vm.login(urls.subsonic, urls.user, urls.password)
        waitUntil { vm.state.value.success }
        // Neustart: die geteilten Flows vergessen, ein neuer PrefsStore liest die SharedPreferences.
        PrefsStore::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
        assertEquals(PrefsStore.Credentials(urls.subsonic, urls.user, urls.password), PrefsStore(app).credentials.value)
    }

    @Test
    fun settingsAreSavedCheckedAndLoggedOut() {
        val vm = SettingsViewModel(app)
        // Waits until the view model shows the saved server URL, that is, until its settings have
        // loaded.
        waitUntil { vm.state.value.serverUrl == urls.subsonic }
        vm.onScrobbleMode("end")
        vm.onBackendUrl(urls.backend + "/")
        vm.save()
        waitUntil { vm.state.value.savedOk }
        // The assertion expects the trailing slash added above to be gone after save.
        assertEquals("end" to urls.backend, prefs.appSettings.value.let { it.scrobbleMode to it.backendUrl })

        vm.testBackend(); vm.testAbs()
        vm.onScrobbleUrl(dead); vm.testScrobble()
        val s = { vm.state.value.let { listOf(it.backendStatus, it.absStatus, it.scrobbleStatus) } }
        // All three checks run concurrently. The wait ends once none of them is still Checking.
        waitUntil { ConnStatus.Checking !in s() }
        assertEquals(listOf(ConnStatus.Ok("Verbunden · ${urls.backend}"), ConnStatus.Ok("Verbunden · ${urls.abs}"),
            ConnStatus.Err("Nicht erreichbar")), s())
        // Ein Server, der /api/health nicht kennt (der Scrobble-Dienst), antwortet 404.
        vm.onBackendUrl(urls.scrobble); vm.testBackend()
        waitUntil { vm.state.value.backendStatus != ConnStatus.Checking }
        // A non-success HTTP answer is reported with its status code.
        assertEquals(ConnStatus.Err("HTTP 404"), vm.state.value.backendStatus)

        vm.logout()
        waitUntil { !prefs.credentials.value.isValid }
        assertEquals(PrefsStore.Credentials(), prefs.credentials.value)
        // Logout resets the credentials to their defaults but keeps other settings such as
        // scrobbleMode.
        assertEquals("end", prefs.appSettings.value.scrobbleMode)
    }

    @Test
    fun playLogReachesTheScrobbleService() {
        val song = io { repo.getSong("al2-3") }
        val from = System.currentTimeMillis() / 1000
        io { repo.logPlay(song) }
        // The window from from to from + 5 seconds covers only this play, so exactly one is
        // expected.
        val stats = io { repo.fetchScrobbleStats(from, from + 5, 0, "day", 10) }!!
        assertEquals(1, stats.totalPlays)
        assertEquals(listOf("al2-3" to "Glasfaser"), stats.topTracks.map { it.songId to it.title })
        // An empty queue file shows the batch was delivered and not kept for retry.
        assertEquals(listOf<String>(), queuedSongIds())
    }

    @Test
    fun playLogKeepsFailedBatchesUntilTheServiceAnswers() {
        val good = prefs.appSettings.value
        val song = io { repo.getSong("al2-3") }
        val from = System.currentTimeMillis() / 1000
        setPrefs { copy(scrobbleUrl = dead) }
        io { repo.logPlay(song) }
        // With the service unreachable, the play stays in the queue file.
        assertEquals(listOf("al2-3"), queuedSongIds())
        // Abgewiesen (401) bleibt der Stapel ebenfalls liegen.
        setPrefs { copy(scrobbleUrl = good.scrobbleUrl, password = "falsch") }
        io { repo.flushPlayLog() }
        assertEquals(listOf("al2-3"), queuedSongIds())

        // Restoring the working settings lets flushPlayLog deliver the kept batch.
        prefs.saveAll(good)
        io { repo.flushPlayLog() }
        assertEquals(listOf<String>(), queuedSongIds())
        // One play in the window shows the batch arrived once in total.
        assertEquals(1, io { repo.fetchScrobbleStats(from, from + 5, 0, "day", 10) }!!.totalPlays)
    }

    @Test
    fun statsByMonthAndDayAndCompareWithMara() {
        val vm = StatsViewModel(app)
        waitUntil { vm.state.value.stats != null && !vm.state.value.loading }
        val all = vm.state.value.stats!!
        // With no view chosen, buckets are year-month strings of length 7 (yyyy-MM), and their
        // plays add up to the total.
        assertTrue(all.series.all { it.bucket.length == 7 } && all.series.sumOf { it.plays } == all.totalPlays)
        vm.setView(StatsView.MONTH)
        // Fünf Monate rückwärts decken die 120 Tage der Seed-Plays ab: zusammen alle 60 von demo.
        val months = (0 until 5).map {
            // The first pass stays on the current month. Each later pass steps one month back.
            if (it > 0) vm.step(-1)
            waitUntil { !vm.state.value.loading }
            val st = vm.state.value
            // month is zero-based, so month 0 formats as "-01". Day buckets (yyyy-MM-dd) must
            // start with that prefix.
            val ym = "%04d-%02d".format(st.year, st.month + 1)
            assertTrue(st.stats!!.series.all { b -> b.bucket.length == 10 && b.bucket.startsWith(ym) })
            st.stats!!.totalPlays
        }
        assertEquals(60, months.sum())
        // After four steps back, the view sits at its earliest month and is no longer at the
        // current one.
        assertTrue(vm.atStart() && !vm.atCurrent())

        val cmp = CompareViewModel(app)
        waitUntil { !cmp.state.value.loading }
        // Compare lists the own user and each other user with their play counts.
        assertEquals("demo" to listOf("mara" to 90), cmp.state.value.let { it.me to it.users.map { u -> u.user to u.plays } })
        cmp.choosePartner("mara")
        waitUntil { cmp.state.value.result != null }
        // The own total matches the 60 summed above. The partner's total matches the 90 from the
        // user list.
        assertEquals(listOf("demo", "mara", 60, 90), cmp.state.value.result!!.let { listOf(it.userA, it.userB, it.totalsA.plays, it.totalsB.plays) })
    }

    @Test
    fun statsAndCompareReportMissingOrUnreachableService() {
        val compare = CompareViewModel(app)
        waitUntil { !compare.state.value.loading }
        compare.choosePartner("niemand")
        waitUntil { !compare.state.value.loading }
        // An unknown partner yields the same message as an unreachable service.
        assertEquals("niemand" to "Scrobble-Dienst nicht erreichbar", compare.state.value.let { it.partner to it.error })

        setPrefs { copy(scrobbleUrl = dead) }
        val stats = StatsViewModel(app)
        waitUntil { !stats.state.value.loading }
        assertEquals("Scrobble-Dienst nicht erreichbar", stats.state.value.error)
        setPrefs { copy(scrobbleUrl = "") }
        val (s2, c2) = StatsViewModel(app) to CompareViewModel(app)
        waitUntil { !s2.state.value.loading && !c2.state.value.loading }
        // An empty scrobble URL means not configured, which is reported differently from
        // unreachable.
        assertFalse(s2.state.value.configured || c2.state.value.configured)
    }

    @Test
    fun downloadJobNotificationGoesFromPendingToDone() {
        io { ImporterClient(urls.backend).download(DownloadRequest("job-ok", "track", "Firefly", "Sora Vale")) }
        NotificationStore.startPoll(urls.backend, "job-ok", "Firefly", "Sora Vale", navType = "playlist", navId = "7")
        // startPoll adds the entry at once with status "pending", before any poll has answered.
        assertEquals("pending", NotificationStore.items.value.single().status)
        waitUntil { NotificationStore.items.value.single().status != "pending" }
        val n = NotificationStore.items.value.single()
        // navType "playlist" with navId "7" ends up as the notification's playlistId.
        assertEquals(listOf("done", "1 Titel heruntergeladen", "7"), listOf(n.status, n.message, n.playlistId))
        repo.markNotificationRead("job-ok")
        // markNotificationRead on the repository changes the entry held in NotificationStore.
        assertTrue(NotificationStore.items.value.single().read)
    }

    @Test
    fun failedDownloadJobEndsInError() {
        io { ImporterClient(urls.backend).download(DownloadRequest("job-bad", "track", "Red Line", "The Quiet Engines")) }
        NotificationStore.startPoll(urls.backend, "job-bad", "Red Line", "The Quiet Engines")
        waitUntil { NotificationStore.items.value.single().status != "pending" }
        val n = NotificationStore.items.value.single()
        assertEquals("error" to "yt-dlp: Video unavailable (Red Line) — 0 von 1 Titeln übernommen", n.status to n.message)
        // A failed job stays unread.
        assertFalse(n.read)
    }

    @Test
    fun deepLinkPlaysAPlaylist() {
        // use closes the scenario at the end, which stops the activity.
        ActivityScenario.launch(MainActivity::class.java).use {
            // The running activity picks up the offered link, and the queue then holds the
            // playlist's songs in order.
            DeepLinkState.offer(Uri.parse("lannevex://play?playlistId=1"))
            // Sommerabend: al3-1, al1-2, al6-1, al7-3.
            waitUntil { app.playerController.state.value.queue.map { it.id } == listOf("al3-1", "al1-2", "al6-1", "al7-3") }
            // Ein geteilter Titel (?song=) spielt nur diesen.
            DeepLinkState.offer(Uri.parse("lannevex://play?song=al2-3"))
            // The second link replaces the whole queue instead of appending to it.
            waitUntil { app.playerController.state.value.queue.map { it.id } == listOf("al2-3") }
        }
    }

    @Test
    fun updateCheckOffersTheNewerVersionAndInstallsIt() {
        // Neither an unreachable URL nor an empty one sets an offer.
        io { AppUpdater.check(dead) }
        io { AppUpdater.check("") }
        assertNull(AppUpdater.available.value)
        // A trailing slash on the backend URL is accepted.
        io { AppUpdater.check(urls.backend + "/") }
        assertEquals("1.30" to 30, AppUpdater.available.value?.let { it.version to it.versionCode })

        io { AppUpdater.install(app, prefs.appSettings.value) }
        // install starts a view activity typed as an Android package archive.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", intent.action to intent.type)
        val apk = File(app.cacheDir, "update.apk")
        // The file saved in the cache directory must be a readable ZIP with exactly the expected
        // entry.
        assertEquals(listOf("STAND-IN.txt"), ZipFile(apk).use { z -> z.entries().toList().map { it.name } })
        // A finished install clears the offer.
        assertNull(AppUpdater.available.value)
    }
}
