@file:Suppress("UNCHECKED_CAST")

package com.lannevex.app

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSession
import androidx.test.core.app.ApplicationProvider
import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.LrcLibClient
import com.lannevex.app.api.allowHttpPatchOnJvm
import com.lannevex.app.data.NotificationStore
import com.lannevex.app.data.PrefsStore
import com.lannevex.app.data.StarState
import com.lannevex.app.offline.OfflineDatabase
import com.lannevex.stubs.Stubs
import com.lannevex.stubs.Urls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Startet für jeden Test frische Stand-ins, zeigt Deezer und LRCLIB auf sie und trägt sie (mit
 * dem Demo-Login, außer bei [loggedIn] = false) als Einstellungen der App ein, wie es ein Nutzer
 * in den Einstellungen tut. Als äußere Regel vor der Compose-Regel, damit die Activity sie sieht.
 * Robolectric behält statischen Zustand über die Tests eines Laufs (anders als ein neuer Prozess):
 * die Media-Session des vorigen Tests wird freigegeben, Offline-Datenbank und app-weite Objekte
 * geleert, und am Ende
 * wird der gebundene MusicService beendet.
 */
class StubsRule(private val loggedIn: Boolean = true) : ExternalResource() {
    lateinit var urls: Urls
        private set

    /**
     * Read on each access, so it returns the Application of the running test.
     */
    val app: LanneVexApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        allowHttpPatchOnJvm()
        // Sessions are released from a copy of the values, because releasing a session changes the
        // map being read.
        val sessions = MediaSession::class.java.getDeclaredField("SESSION_ID_TO_SESSION_MAP").apply { isAccessible = true }
        (sessions.get(null) as Map<*, *>).values.toList().forEach { (it as MediaSession).release() }
        // Runs on Dispatchers.IO because Room refuses clearAllTables on the main thread.
        runBlocking(Dispatchers.IO) { OfflineDatabase.get(app).clearAllTables() }
        // Die app-weiten Objekte (Benachrichtigungen, gemerkte Titel) beginnen leer wie nach einem Neustart.
        NotificationStore.clear()
        StarState::class.java.getDeclaredField("_overrides").apply { isAccessible = true }
            .let { (it.get(StarState) as MutableStateFlow<Map<String, Boolean>>).value = emptyMap() }
        // Die Fabrik der ViewModels hielte sonst die Application des ersten Tests.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Fresh stubs for each test. urls is only set here, so after() relies on before() having
        // got this far.
        urls = Stubs.startAll()
        ItunesClient.baseUrl = urls.deezer
        LrcLibClient.baseUrl = urls.lrclib
        if (loggedIn) {
            // With loggedIn = false no settings are written at all.
            PrefsStore(app).saveAll(
                PrefsStore.AppSettings(
                    serverUrl = urls.subsonic, username = urls.user, password = urls.password,
                    backendUrl = urls.backend, scrobbleUrl = urls.scrobble,
                    absUrl = urls.abs, absApiKey = urls.absToken, downloadWifiOnly = false,
                ),
            )
        }
    }

    override fun after() {
        // Den Dienst des Tests beenden (onDestroy gibt Session und ExoPlayer frei).
        shadowOf(app).boundServiceConnections.toList().forEach { app.unbindService(it) }
        // Lets queued main-thread work from the unbind run before the stubs stop.
        shadowOf(Looper.getMainLooper()).idle()
        urls.stop()
    }
}

/** Lässt den Main-Looper laufen, bis [cond] gilt; scheitert nach [ms] Millisekunden. */
fun waitUntil(ms: Long = 10_000, what: String = "Bedingung", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        // The looper is idled before each check, and the condition is tested before the deadline
        // check, so a condition met at the last moment still passes.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "$what nicht erreicht nach $ms ms" }
        // Polls every 20 ms, roughly 500 rounds for the default 10 s.
        Thread.sleep(20)
    }
}
