/*
 * Runs offline downloads end to end under Robolectric. View models or the offline repository
 * enqueue one unique WorkManager job per group, named like "album:al4" or "playlist:1". The test
 * WorkManager runs that job on the calling thread once runGroup marks its constraints as met.
 * Results are checked in three places: the audio and cover files under filesDir/offline, the
 * per-song DownloadState rows from the repository, and the WorkInfo state of the job. Each test
 * starts from empty tables and a fresh test WorkManager, both set up in @Before before anything
 * enqueues work.
 */
package com.lannevex.app.offline

import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lannevex.app.StubsRule
import com.lannevex.app.data.PrefsStore
import com.lannevex.app.data.releaseMediaSessions
import com.lannevex.app.viewmodel.AlbumViewModel
import com.lannevex.app.viewmodel.OfflineDetailViewModel
import com.lannevex.app.viewmodel.PlaylistViewModel
import com.lannevex.app.viewmodel.SettingsViewModel
import com.lannevex.app.waitUntil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Offline-Downloads über WorkManager (Test-WorkManager, Netzbedingungen von Hand erfüllt) gegen den Musik-Stand-in. */
@RunWith(RobolectricTestRunner::class)
class OfflineJobsTest {
    /**
     * StubsRule supplies the application whose repositories and stub servers every test uses; the
     * getters below read it again on each access.
     */
    @get:Rule val stubs = StubsRule()
    private val app get() = stubs.app
    private val offline get() = app.offlineRepository
    private val wm get() = WorkManager.getInstance(app)

    @Before
    fun testWorkManager() {
        releaseMediaSessions()
        // Die Datenbank ist ein Singleton über die Tests der Sandbox hinweg: leeren.
        runBlocking(Dispatchers.IO) { OfflineDatabase.get(app).clearAllTables() }
        // With SynchronousExecutor a worker runs on the thread that triggers it, but only once its
        // constraints count as met, which runGroup arranges through the test driver.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** Der wartende (noch nicht gelaufene) Worker der Gruppe. */
    private fun pending(groupId: String): WorkInfo? =
        wm.getWorkInfosForUniqueWork(groupId).get().singleOrNull { it.state == WorkInfo.State.ENQUEUED }

    /** Erfüllt die Bedingungen des wartenden Workers und wartet auf das Ende seines Laufs (fertig oder retry). */
    private fun runGroup(groupId: String): WorkInfo {
        // The worker can appear some time after the triggering call, so the loop waits for an
        // ENQUEUED entry before its id is read.
        waitUntil(what = "Worker für $groupId") { pending(groupId) != null }
        val id = pending(groupId)!!.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        val info = { wm.getWorkInfoById(id).get()!! }
        // A run ends in one of two ways: a finished state, or after a retry a return to ENQUEUED
        // with runAttemptCount of at least 1. The 30 s limit covers real transfers from the stub
        // server.
        waitUntil(30_000, "Lauf $groupId") { info().let { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 } }
        return info()
    }

    private fun audio(name: String) = File(app.filesDir, "offline/audio/$name")
    private fun cover(name: String) = File(app.filesDir, "offline/covers/$name")
    /**
     * Maps songId to DownloadState for one group, so comparisons do not depend on row order.
     */
    private fun rows(groupId: String) = runBlocking { offline.tracksForGroup(groupId) }.associate { it.songId to it.state }

    @Test
    fun albumAndPlaylistDownloadToOfflineStorage() {
        val album = AlbumViewModel(app, SavedStateHandle(mapOf("albumId" to "al4")))
        waitUntil { album.state.value.album != null }
        // downloadAlbum needs the loaded album, hence the wait above. The resulting group id is
        // "album:" followed by the album id.
        album.downloadAlbum()
        assertEquals(WorkInfo.State.SUCCEEDED, runGroup("album:al4").state)
        // Satellite Hearts: 219, 192 und 205 s als WAV (8 kHz, 8 bit) = 44 + s * 8000 Byte.
        assertEquals(listOf(219, 192, 205).map { 44L + it * 8000 }, (1..3).map { audio("al4-$it.wav").length() })
        assertTrue(cover("al4.jpg").length() > 0)
        assertEquals((1..3).associate { "al4-$it" to DownloadState.DONE }, rows("album:al4"))
        // downloadedTracks on the group counts the three DONE rows.
        assertEquals(3, runBlocking { offline.getGroup("album:al4") }!!.downloadedTracks)

        val playlist = PlaylistViewModel(app, SavedStateHandle(mapOf("playlistId" to "1")))
        waitUntil { playlist.state.value.playlist != null }
        playlist.downloadPlaylist()
        // For the playlist only rows and files are checked; its WorkInfo result is not asserted.
        runGroup("playlist:1")
        // Sommerabend: al3-1, al1-2, al6-1, al7-3.
        assertEquals(listOf("al3-1", "al1-2", "al6-1", "al7-3").associateWith { DownloadState.DONE }, rows("playlist:1"))
        assertTrue(listOf("al3-1", "al1-2", "al6-1", "al7-3").all { audio("$it.wav").isFile })
    }

    @Test
    fun unfinishedDownloadResumesAtStart() {
        val song = runBlocking { app.repository.getAlbum("al2") }.song.take(2)
        runBlocking { offline.enqueueGroup(GroupType.ALBUM, "al2", "Weiße Linien", "al2", song) }
        // Der Worker geht verloren (Prozess beendet), die Zeilen bleiben QUEUED.
        waitUntil { pending("album:al2") != null }
        wm.cancelUniqueWork("album:al2").result.get()
        // With the unique work cancelled and the rows still QUEUED, this call has to enqueue a new
        // worker for the group. runGroup below waits for one and fails otherwise.
        offline.setzeUnvollstaendigeFort()
        assertEquals(WorkInfo.State.SUCCEEDED, runGroup("album:al2").state)
        assertEquals(mapOf("al2-1" to DownloadState.DONE, "al2-2" to DownloadState.DONE), rows("album:al2"))
    }

    @Test
    fun wifiOnlySettingBecomesTheNetworkConstraint() {
        val songs = runBlocking { app.repository.getAlbum("al4") }.song
        runBlocking { offline.enqueueGroup(GroupType.ALBUM, "al4", "Satellite Hearts", "al4", songs) }
        waitUntil { pending("album:al4") != null }
        // Without the Wi-Fi-only setting, the waiting worker requires only a connected network.
        assertEquals(NetworkType.CONNECTED, pending("album:al4")!!.constraints.requiredNetworkType)

        val settings = SettingsViewModel(app)
        waitUntil { settings.state.value.serverUrl.isNotEmpty() }
        settings.onDownloadWifiOnly(true)
        // Saving must change the constraint of the still-waiting worker to UNMETERED; the wait
        // re-reads the pending WorkInfo until it does.
        settings.save()
        waitUntil(what = "Worker mit Nur-WLAN") { pending("album:al4")?.constraints?.requiredNetworkType == NetworkType.UNMETERED }
        // A fresh PrefsStore reads the flag back, so the setting is also persisted.
        assertTrue(PrefsStore(app).appSettings.value.downloadWifiOnly)
    }

    @Test
    fun offlineGroupPlaysFromFilesAndLosesASong() {
        val songs = runBlocking { app.repository.getAlbum("al4") }.song
        runBlocking { offline.enqueueGroup(GroupType.ALBUM, "al4", "Satellite Hearts", "al4", songs) }
        runGroup("album:al4")
        val vm = OfflineDetailViewModel(app, SavedStateHandle(mapOf("groupId" to "album:al4")))
        // Keeps tracks collected in the view model's scope while the test polls songs().
        vm.viewModelScope.launch { vm.tracks.collect {} }
        waitUntil { vm.songs().size == 3 && vm.songs().all { offline.isDownloaded(it.id) } }
        assertEquals((1..3).map { "file://" + audio("al4-$it.wav").absolutePath },
            vm.songs().sortedBy { it.id }.map { app.repository.streamUrl(it.id) })

        vm.deleteSong("al4-1")
        // Deleting one song removes its row and its file and lowers totalTracks from 3 to 2. The
        // wait covers the deletion finishing in the background.
        waitUntil { vm.songs().size == 2 && runBlocking { offline.getGroup("album:al4") }!!.totalTracks == 2 }
        assertNull(runBlocking { offline.getTrack("al4-1") })
        assertFalse(audio("al4-1.wav").exists())
        // Das Cover teilen al4-2 und al4-3 noch (GAPS B.9 #6).
        assertTrue(cover("al4.jpg").exists())

        // Der letzte Titel nimmt Cover und die leere Gruppe mit.
        vm.deleteSong("al4-2")
        waitUntil { runBlocking { offline.getGroup("album:al4") }!!.totalTracks == 1 }
        vm.deleteSong("al4-3")
        // After the last song goes, getGroup returns null and the shared cover is removed as well.
        waitUntil { runBlocking { offline.getGroup("album:al4") } == null }
        assertFalse(cover("al4.jpg").exists())
        // audio("") is the audio directory itself; it must still exist, hence !!, and be empty.
        assertEquals(listOf<String>(), audio("").list()!!.toList())
    }

    @Test
    fun unreachableServerLeavesFailedRowsAndRetries() {
        val songs = runBlocking { app.repository.getAlbum("al4") }.song.take(1)
        // Points the server URL at a local port where the download cannot connect.
        PrefsStore(app).let { it.saveAll(it.appSettings.value.copy(serverUrl = "http://127.0.0.1:1")) }
        runBlocking { offline.enqueueGroup(GroupType.ALBUM, "al4", "Satellite Hearts", "al4", songs) }
        val info = runGroup("album:al4")
        // retry() lässt den Worker wieder warten (Backoff); der Titel ist FAILED, keine Datei bleibt.
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        // Exactly one attempt has run by the time runGroup returns.
        assertEquals(1, info.runAttemptCount)
        assertEquals(mapOf("al4-1" to DownloadState.FAILED), rows("album:al4"))
        // A failed download must leave neither the final file nor its .tmp partial file.
        assertFalse(audio("al4-1.wav").exists() || audio("al4-1.wav.tmp").exists())
    }

    @Test
    fun databaseOfAnEarlierVersionOpensAfterUpdate() {
        // Wie nach einem App-Update: auf dem Gerät liegt die Offline-Datenbank einer früheren Version.
        val instance = OfflineDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as OfflineDatabase).close()
        instance.set(null, null)
        app.deleteDatabase("lannevex_offline.db")
        // Writes a bare file at version 2 whose only table has a single songId column.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("lannevex_offline.db"), null).apply {
            execSQL("CREATE TABLE downloaded_tracks (songId TEXT PRIMARY KEY NOT NULL)")
            version = 2
            close()
        }
        // A new OfflineRepository must open this file and return no rows instead of failing.
        assertEquals(emptyMap<String, DownloadState>(), runBlocking { OfflineRepository(app).tracksForGroup("album:al4") }.associate { it.songId to it.state })
    }
}
