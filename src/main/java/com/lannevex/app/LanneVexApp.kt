package com.lannevex.app

import android.app.Application
import android.content.Context
import android.util.Log
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.offline.OfflineRepository
import com.lannevex.app.player.AbsPlayerController
import com.lannevex.app.player.PlayerController
import com.lannevex.app.player.PreviewController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * App-weite Singletons.
 */
class LanneVexApp : Application() {

    lateinit var repository: MusicRepository
        private set
    lateinit var playerController: PlayerController
        private set
    /** Offline-Downloads. */
    lateinit var offlineRepository: OfflineRepository
        private set
    /** Steuerung für die Audiobookshelf-Hörbuch-Wiedergabe. */
    lateinit var absPlayerController: AbsPlayerController
        private set
    /** Vorhör-Player. */
    val previewController = PreviewController()

    override fun onCreate() {
        super.onCreate()
        // Nach jedem Update den Cache leeren.
        cacheNachUpdateLeeren()
        offlineRepository = OfflineRepository(applicationContext)
        repository = MusicRepository(applicationContext)
        playerController = PlayerController(applicationContext, repository)
        playerController.connect()
        absPlayerController = AbsPlayerController(applicationContext)
        // Unvollständige Downloads fortsetzen.
        offlineRepository.setzeUnvollstaendigeFort()
        // Gesammeltes Abspiel-Protokoll abarbeiten; Fehler werden ignoriert.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            // The scope is never cancelled, and failures are swallowed here so they cannot crash
            // the app.
            runCatching { repository.flushPlayLog() }
        }
    }

    /** Leert den Cache genau einmal nach jedem neuen version.code. */
    private fun cacheNachUpdateLeeren() {
        val prefs = getSharedPreferences("app_state", MODE_PRIVATE)
        val zuletzt = prefs.getInt("last_version_code", -1)
        // The stored value is compared with this constant, so the cache is cleared only when this
        // number changes.
        val jetzt = 29
        if (zuletzt != jetzt) {
            // A missing value (-1) means a first install: the version is recorded and nothing is
            // deleted.
            if (zuletzt != -1) {
                runCatching { cacheDir.deleteRecursively() }
                    .onSuccess { Log.i("NsCache", "Cache nach Update $zuletzt -> $jetzt geleert") }
                    .onFailure { Log.w("NsCache", "Cache-Leeren fehlgeschlagen", it) }
            }
            // This is written even if deletion failed, so a failed clear is not retried until the
            // next version change.
            prefs.edit().putInt("last_version_code", jetzt).apply()
        }
    }
}

/**
 * This throws ClassCastException if the manifest's application class is not LanneVexApp.
 */
val Context.app: LanneVexApp
    get() = applicationContext as LanneVexApp
