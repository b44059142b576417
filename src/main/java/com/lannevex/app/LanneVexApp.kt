package com.lannevex.app

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.work.Configuration
import androidx.work.WorkManager
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.data.PrefsStore
import com.lannevex.app.offline.OfflineRepository
import com.lannevex.app.player.AbsPlayerController
import com.lannevex.app.player.PlayerController
import com.lannevex.app.player.PreviewController
import com.lannevex.app.ui.theme.applyNsTheme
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
    /** Einzel-Downloads (`download(song)`) laufen über die Offline-Gruppen. */
    val downloadManager: OfflineRepository get() = offlineRepository

    override fun onCreate() {
        super.onCreate()
        // Nach jedem Update den Cache leeren.
        cacheNachUpdateLeeren()
        applyNsTheme(PrefsStore(this).appSettings.value.theme)
        // Merged library manifests are not made here, so WorkManager's default initializer is absent.
        runCatching { WorkManager.getInstance(this) }
            .onFailure { WorkManager.initialize(this, Configuration.Builder().build()) }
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
        val jetzt = VERSION_CODE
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

    companion object {
        /** version.code dieser App (Cache-Leeren, Update-Prüfung). */
        const val VERSION_CODE = 29
    }
}

/**
 * This throws ClassCastException if the manifest's application class is not LanneVexApp.
 */
val Context.app: LanneVexApp
    get() = applicationContext as LanneVexApp
