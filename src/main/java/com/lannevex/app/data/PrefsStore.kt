package com.lannevex.app.data

import android.content.Context
import android.content.SharedPreferences
import com.lannevex.app.api.model.Song
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Alle Einstellungen der App in SharedPreferences ("lannevex_prefs"). Die Flows sind pro
 * SharedPreferences-Datei geteilt, so dass jede PrefsStore-Instanz Änderungen sofort sieht.
 */
class PrefsStore(context: Context) {

    /** Zugangsdaten des Subsonic-Servers. */
    data class Credentials(val serverUrl: String = "", val username: String = "", val password: String = "") {
        /** Alle drei Felder gesetzt. */
        val isValid: Boolean get() = serverUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
    }

    /** Sämtliche Einstellungen; die Verbindungsfelder sind dieselben wie in [Credentials]. */
    data class AppSettings(
        val serverUrl: String = "",
        val username: String = "",
        val password: String = "",
        val backendUrl: String = "",
        val scrobbleUrl: String = "",
        val scrobbleMode: String = "30s",
        val wischenWechseltTitel: Boolean = true,
        val theme: String = "dark-ocean",
        val showPlayCount: Boolean = false,
        val absUrl: String = "",
        val absApiKey: String = "",
        val absChapterTrackMode: Boolean = false,
        val downloadWifiOnly: Boolean = true,
        val offlineMode: Boolean = false,
        val lastFmKey: String = "",
    )

    /** Gesicherte Wiedergabeliste mit aktueller Position. */
    @Serializable
    data class QueueState(val songs: List<Song>, val index: Int)

    /** Zuletzt gespielter Titel für den Mini-Player nach dem Start. */
    data class LastPlayedSong(val id: String, val title: String, val artist: String, val coverArt: String?)

    private class Flows(val sp: SharedPreferences) {
        val settings = MutableStateFlow(read(sp))
        val credentials = MutableStateFlow(settings.value.let { Credentials(it.serverUrl, it.username, it.password) })
        val lastSong = MutableStateFlow(readLastSong(sp))
    }

    private val flows: Flows = context.applicationContext
        .getSharedPreferences("lannevex_prefs", Context.MODE_PRIVATE)
        .let { sp -> synchronized(PrefsStore) { shared?.takeIf { it.sp === sp } ?: Flows(sp).also { shared = it } } }
    private val sp get() = flows.sp

    val credentials: StateFlow<Credentials> = flows.credentials.asStateFlow()
    val appSettings: StateFlow<AppSettings> = flows.settings.asStateFlow()
    val lastPlayedSong: Flow<LastPlayedSong?> = flows.lastSong.asStateFlow()

    /** Wie [appSettings]. */
    @JvmName("appSettingsFlow")
    fun getAppSettings(): Flow<AppSettings> = appSettings

    /** Speichert die Zugangsdaten (Login; Logout mit leeren Werten). */
    fun save(serverUrl: String, username: String, password: String) =
        saveAll(appSettings.value.copy(serverUrl = serverUrl, username = username, password = password))

    fun saveTheme(id: String) = saveAll(appSettings.value.copy(theme = id))

    /** Schreibt alle Einstellungen und aktualisiert die Flows. */
    fun saveAll(s: AppSettings) {
        sp.edit()
            .putString("server_url", s.serverUrl).putString("username", s.username).putString("password", s.password)
            .putString("backend_url", s.backendUrl).putString("scrobble_url", s.scrobbleUrl)
            .putString("scrobble_mode", s.scrobbleMode).putBoolean("wischen_wechselt_titel", s.wischenWechseltTitel)
            .putString("theme", s.theme).putBoolean("show_play_count", s.showPlayCount)
            .putString("abs_url", s.absUrl).putString("abs_api_key", s.absApiKey)
            .putBoolean("abs_chapter_track_mode", s.absChapterTrackMode)
            .putBoolean("download_wifi_only", s.downloadWifiOnly).putBoolean("offline_mode", s.offlineMode)
            .putString("lastfm_key", s.lastFmKey)
            .apply()
        flows.settings.value = s
        flows.credentials.value = Credentials(s.serverUrl, s.username, s.password)
    }

    fun saveQueueState(songs: List<Song>, index: Int) {
        sp.edit().putString("queue_state", json.encodeToString(QueueState.serializer(), QueueState(songs, index))).apply()
    }

    /** Gesicherte Queue, oder null wenn nichts (oder eine leere Liste) gesichert ist. */
    fun readQueueState(): QueueState? = sp.getString("queue_state", null)
        ?.let { runCatching { json.decodeFromString(QueueState.serializer(), it) }.getOrNull() }
        ?.takeIf { it.songs.isNotEmpty() }

    fun saveLastSong(id: String, title: String, artist: String, coverArt: String?) {
        sp.edit().putString("last_song_id", id).putString("last_song_title", title)
            .putString("last_song_artist", artist).putString("last_song_cover", coverArt).apply()
        flows.lastSong.value = LastPlayedSong(id, title, artist, coverArt)
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
        private var shared: Flows? = null

        fun read(sp: SharedPreferences) = AppSettings(
            serverUrl = sp.getString("server_url", "") ?: "",
            username = sp.getString("username", "") ?: "",
            password = sp.getString("password", "") ?: "",
            backendUrl = sp.getString("backend_url", "") ?: "",
            scrobbleUrl = sp.getString("scrobble_url", "") ?: "",
            scrobbleMode = sp.getString("scrobble_mode", "30s") ?: "30s",
            wischenWechseltTitel = sp.getBoolean("wischen_wechselt_titel", true),
            theme = sp.getString("theme", "dark-ocean") ?: "dark-ocean",
            showPlayCount = sp.getBoolean("show_play_count", false),
            absUrl = sp.getString("abs_url", "") ?: "",
            absApiKey = sp.getString("abs_api_key", "") ?: "",
            absChapterTrackMode = sp.getBoolean("abs_chapter_track_mode", false),
            downloadWifiOnly = sp.getBoolean("download_wifi_only", true),
            offlineMode = sp.getBoolean("offline_mode", false),
            lastFmKey = sp.getString("lastfm_key", "") ?: "",
        )

        fun readLastSong(sp: SharedPreferences): LastPlayedSong? {
            val id = sp.getString("last_song_id", null) ?: return null
            return LastPlayedSong(id, sp.getString("last_song_title", "") ?: "",
                sp.getString("last_song_artist", "") ?: "", sp.getString("last_song_cover", null))
        }
    }
}
