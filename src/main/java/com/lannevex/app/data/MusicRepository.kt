/*
 * A single access point for the app's music data, built on the Subsonic client, the preference
 * store, the play-log client, the artist-override backend and the offline repository. Most server
 * calls read the current stored credentials, take a client from ClientHolder and forward to it.
 * Artist overrides are loaded once into memory, and each successful write updates that in-memory
 * copy. The URL helpers run without suspending: they return a local file URI when an offline copy
 * exists, and otherwise build a server URL from lastCredentials. Credential changes call
 * ClientHolder.invalidate before the new values are stored.
 */
package com.lannevex.app.data

import android.content.Context
import android.net.Uri
import com.lannevex.app.LanneVexApp
import com.lannevex.app.api.AbsClient
import com.lannevex.app.api.ArtistOverrideClient
import com.lannevex.app.api.ImporterClient
import com.lannevex.app.api.SubsonicClient
import com.lannevex.app.api.SubsonicException
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.Artist
import com.lannevex.app.api.model.ArtistIndex
import com.lannevex.app.api.model.ArtistInfo
import com.lannevex.app.api.model.ArtistOverride
import com.lannevex.app.api.model.CompareResult
import com.lannevex.app.api.model.Genre
import com.lannevex.app.api.model.Playlist
import com.lannevex.app.api.model.PlaylistWithSongs
import com.lannevex.app.api.model.ScrobbleStats
import com.lannevex.app.api.model.ScrobbleUsersResponse
import com.lannevex.app.api.model.SearchResult3
import com.lannevex.app.api.model.Song
import com.lannevex.app.api.model.Starred2
import com.lannevex.app.api.model.SubsonicResponse
import com.lannevex.app.offline.OfflineRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import java.io.File

class MusicRepository(private val context: Context) {

    private val prefs = PrefsStore(context)
    private val playLog = PlayLogClient(context)

    /**
     * Suspends until the credentials flow emits, then asks ClientHolder for a client for those
     * credentials. Every server call resolves its client here, so after saveCredentials has
     * invalidated the holder, the next call picks up the new login.
     */
    private suspend fun api(): SubsonicClient {
        val creds = prefs.credentials.first()
        return ClientHolder.get(creds)
    }

    // ── Raw API calls ──

    suspend fun ping(): SubsonicResponse =
        api().ping()

    /**
     * The type argument chooses the Subsonic album list ordering; only the alphabetical variant
     * below also takes an offset for paging.
     */
    suspend fun getRecentAlbums(size: Int = 20): List<Album> =
        api().getAlbumList(type = "newest", size = size)

    suspend fun getFrequentAlbums(size: Int = 20): List<Album> =
        api().getAlbumList(type = "frequent", size = size)

    suspend fun getRecentlyPlayedAlbums(size: Int = 20): List<Album> =
        api().getAlbumList(type = "recent", size = size)

    suspend fun getRandomAlbums(size: Int = 20): List<Album> =
        api().getAlbumList(type = "random", size = size)

    suspend fun getAlphaAlbums(size: Int = 40, offset: Int = 0): List<Album> =
        api().getAlbumList(type = "alphabeticalByName", size = size, offset = offset)

    suspend fun getAlbum(id: String): Album =
        api().getAlbum(id)

    suspend fun getArtists(): List<ArtistIndex> =
        api().getArtists()

    suspend fun getArtist(id: String): Artist =
        api().getArtist(id)

    @Throws(SubsonicException::class)
    suspend fun getSong(id: String): Song =
        api().getSong(id)

    suspend fun search(query: String): SearchResult3 =
        api().search(query)

    suspend fun getPlaylists(): List<Playlist> =
        api().getPlaylists()

    suspend fun getPlaylist(id: String): PlaylistWithSongs =
        api().getPlaylist(id)

    suspend fun getStarred(): Starred2 =
        api().getStarred()

    suspend fun getRandomSongs(): List<Song> =
        api().getRandomSongs()

    suspend fun getSimilarSongs(songId: String, count: Int = 20): List<Song> =
        api().getSimilarSongs(songId, count)

    suspend fun star(id: String): SubsonicResponse =
        api().star(id)

    suspend fun unstar(id: String): SubsonicResponse =
        api().unstar(id)

    suspend fun scrobble(id: String): SubsonicResponse =
        api().scrobble(id)

    // ── Backend scrobbles ──

    suspend fun logPlay(song: Song) {
        playLog.logPlay(song)
    }

    suspend fun flushPlayLog() {
        playLog.flush()
    }

    suspend fun fetchScrobbleStats(
        from:   Long,
        to:     Long,
        tz:     Int,
        bucket: String,
        limit:  Int): ScrobbleStats? = playLog.fetchStats(from, to, tz, bucket, limit)

    suspend fun fetchScrobbleUsers(): ScrobbleUsersResponse? = playLog.fetchUsers()

    suspend fun fetchScrobbleCompare(with: String): CompareResult? = playLog.fetchCompare(with)

    // ── Artist overrides ──

    @Volatile
    private var _artistOverrides: Map<String, ArtistOverride>? = null

    /**
     * A null cache means nothing has been loaded yet. A blank backend URL, or any exception from
     * loadAll, stores an empty map. That empty map counts as loaded, so later calls return it
     * without contacting the backend again.
     */
    suspend fun artistOverrides(): Map<String, ArtistOverride> {
        _artistOverrides?.let { return it }
        val backendUrl = getBackendUrl()
        if (backendUrl.isBlank()) { _artistOverrides = emptyMap(); return emptyMap() }
        val client = ArtistOverrideClient(backendUrl)
        val map = runCatching { client.loadAll() }.getOrDefault(emptyMap())
        client.close()
        _artistOverrides = map
        return map
    }

    /**
     * Keyed by the server's artist id; the first lookup triggers the full load.
     */
    suspend fun getArtistOverride(ndArtistId: String): ArtistOverride? =
        artistOverrides()[ndArtistId]

    /**
     * Returns false when no backend is configured or when the call throws. On success the entry is
     * merged into the cache. If the cache was still null, it becomes a one-entry map, and
     * artistOverrides then returns only that entry.
     */
    suspend fun setArtistOverride(ndArtistId: String, ov: ArtistOverride): Boolean {
        val backendUrl = getBackendUrl()
        if (backendUrl.isBlank()) return false
        val client = ArtistOverrideClient(backendUrl)
        val ok = runCatching { client.set(ndArtistId, ov) }.getOrDefault(false)
        client.close()
        if (ok) _artistOverrides = (_artistOverrides ?: emptyMap()) + (ndArtistId to ov)
        return ok
    }

    /**
     * Mirrors setArtistOverride. A successful removal on an unloaded cache leaves an empty map,
     * which artistOverrides treats as already loaded.
     */
    suspend fun removeArtistOverride(ndArtistId: String): Boolean {
        val backendUrl = getBackendUrl()
        if (backendUrl.isBlank()) return false
        val client = ArtistOverrideClient(backendUrl)
        val ok = runCatching { client.remove(ndArtistId) }.getOrDefault(false)
        client.close()
        if (ok) _artistOverrides = (_artistOverrides ?: emptyMap()) - ndArtistId
        return ok
    }

    suspend fun getArtistInfo(id: String): ArtistInfo =
        api().getArtistInfo(id)

    suspend fun getTopSongs(artistName: String, artistId: String? = null): List<Song> =
        api().getTopSongs(artistName, artistId = artistId)

    suspend fun getGenres(): List<Genre> =
        api().getGenres()

    suspend fun getSongsByGenre(genre: String): List<Song> =
        api().getSongsByGenre(genre)

    @Throws(SubsonicException::class)
    suspend fun addSongToPlaylist(playlistId: String, songId: String): SubsonicResponse =
        api().addSongToPlaylist(playlistId, songId)

    /** Fügt die Titel nacheinander der Playlist hinzu (`updatePlaylist.view`). */
    @Throws(SubsonicException::class)
    suspend fun addToPlaylist(playlistId: String, songIds: List<String>) =
        songIds.forEach { addSongToPlaylist(playlistId, it) }

    /** Löscht einen Titel über das Backend (`POST {backend}/api/delete-song`). */
    suspend fun deleteSong(backendUrl: String, songId: String) {
        // Reads the flow's current value instead of suspending on first() as api() does. The
        // importer client is closed in finally, so it is released even when the delete throws.
        val creds = prefs.credentials.value
        val importer = ImporterClient(backendUrl)
        try {
            importer.deleteSong(creds.serverUrl, creds.username, creds.password, songId)
        } finally { importer.close() }
    }

    /** Markiert eine Benachrichtigung als gelesen. */
    fun markNotificationRead(id: String) = NotificationStore.markRead(id)

    @Throws(SubsonicException::class)
    suspend fun createPlaylist(name: String, songIds: List<String>): PlaylistWithSongs =
        api().createPlaylist(name, songIds)

    suspend fun startScan(): SubsonicResponse = api().startScan()

    @Throws(SubsonicException::class)
    suspend fun updatePlaylistMeta(playlistId: String, name: String, comment: String? = null): SubsonicResponse =
        api().updatePlaylistMeta(playlistId, name, comment)

    @Throws(SubsonicException::class)
    suspend fun removeSongsFromPlaylist(playlistId: String, indices: List<Int>): SubsonicResponse =
        api().removeSongsFromPlaylist(playlistId, indices)

    @Throws(SubsonicException::class)
    suspend fun deletePlaylist(playlistId: String): SubsonicResponse =
        api().deletePlaylist(playlistId)

    suspend fun uploadPlaylistCover(playlistId: String, imageBytes: ByteArray, mimeType: String) =
        api().uploadPlaylistCover(playlistId, imageBytes, mimeType)

    suspend fun removePlaylistCover(playlistId: String) =
        api().removePlaylistCover(playlistId)

    // ── URL helpers (no HTTP) ─────────────────────────────────────────────────
    // These use lastCredentials so they can be called without a coroutine.

    /** Used by the URL helpers; unset, it follows the stored credentials. */
    var lastCredentials: PrefsStore.Credentials? = null
        get() = field ?: prefs.credentials.value.takeIf { it.isValid }

    /**
     * The explicit JVM names avoid a clash with the getter and setter the compiler generates for
     * the lastCredentials property. Setting null does not block the URL helpers: the getter then
     * falls back to the stored credentials when they are valid.
     */
    @JvmName("lastCredentialsOrNull")
    fun getLastCredentials(): PrefsStore.Credentials? = lastCredentials

    @JvmName("updateLastCredentials")
    fun setLastCredentials(creds: PrefsStore.Credentials?) { lastCredentials = creds }

    // ── Offline repository accessor ───────────────────────────────────────────

    private fun offlineRepo(): OfflineRepository? = try {
        (context.applicationContext as LanneVexApp).offlineRepository
    } catch (_: Throwable) { null }

    /**
     * Checks run in this order: an existing local cover file, then missing credentials (null),
     * then a null id (null), then the server URL. For example, a cached cover for id "a1" returns
     * a file URI even with no credentials. The size argument only affects the server URL.
     */
    fun coverArtUrl(id: String?, size: Int = 300): String? {
        // Offline cover art takes priority — served via file://
        if (id != null) {
            val local = offlineRepo()?.localCoverPath(id)
            if (local != null && File(local).exists()) return Uri.fromFile(File(local)).toString()
        }
        val creds = lastCredentials ?: return null
        val client = ClientHolder.get(creds)
        return if (id == null) null else client.coverArtUrl(id, size)
    }

    /** Cover-URL für Aufrufer, die einen String brauchen ("" ohne Zugangsdaten). */
    fun getCoverArtUrl(id: String): String = coverArtUrl(id) ?: ""

    /**
     * The existence check skips a recorded local path whose file is gone and falls through to the
     * server stream URL. Without credentials the result is null.
     */
    fun streamUrl(id: String): String? {
        // Offline audio always wins
        val local = offlineRepo()?.localAudioPath(id)
        if (local != null && File(local).exists()) return Uri.fromFile(File(local)).toString()
        return lastCredentials?.let { ClientHolder.get(it).streamUrl(id) }
    }

    fun credentialsFlow(): Flow<PrefsStore.Credentials> = prefs.credentials
    fun appSettingsFlow(): Flow<PrefsStore.AppSettings> = prefs.appSettings

    /**
     * Takes the current settings snapshot; a blank result makes the override methods return early.
     */
    suspend fun getBackendUrl(): String = prefs.appSettings.first().backendUrl

    /** Finds albums for an artist by name via search. */
    suspend fun getNdAlbumsForArtist(artistName: String): List<Album> {
        // Takes the first search result whose name equals the query, contains it or is contained
        // in it, ignoring case. Results are checked in order, so a partial match can beat a later
        // exact one. For example, results "Beatles", "Beat" for the query "Beat" pick "Beatles".
        val ndArtist = api().search(artistName, 0, 10, 0).artist
            .firstOrNull { it.name.equals(artistName, ignoreCase = true) ||
                           it.name.contains(artistName, ignoreCase = true) ||
                           artistName.contains(it.name, ignoreCase = true) }
        // If the matched artist cannot be fetched, the result is empty and the album search below
        // is not tried.
        if (ndArtist != null) return runCatching { api().getArtist(ndArtist.id).album }.getOrElse { emptyList() }
        // Fallback used only when no artist matched: albums are kept when their artist field
        // contains the name, and albums with a null artist are dropped.
        return api().search(artistName, 50, 0, 0).album.filter { it.artist?.contains(artistName, ignoreCase = true) == true }
    }

    /**
     * Cached clients are cleared first, so no client built for the old login outlives the save.
     */
    suspend fun saveCredentials(serverUrl: String, username: String, password: String) {
        ClientHolder.invalidate()
        prefs.save(serverUrl, username, password)
    }

    suspend fun saveTheme(themeId: String) = prefs.saveTheme(themeId)

    suspend fun saveQueueState(songs: List<Song>, index: Int) =
        prefs.saveQueueState(songs, index)

    suspend fun readQueueState(): PrefsStore.QueueState? = prefs.readQueueState()

    /**
     * A song without an artist is stored with an empty artist string.
     */
    suspend fun saveLastSong(song: Song) =
        prefs.saveLastSong(song.id, song.title, song.artist ?: "", song.coverArt)

    fun lastPlayedSongFlow(): Flow<PrefsStore.LastPlayedSong?> = prefs.lastPlayedSong

    /**
     * Returns null unless both the Audiobookshelf URL and its API key are non-blank. Trailing
     * slashes are trimmed from that URL and from the backend URL, even when the backend URL is
     * blank.
     */
    suspend fun absClient(): AbsClient? {
        val s = prefs.appSettings.first()
        if (s.absUrl.isBlank() || s.absApiKey.isBlank()) return null
        return AbsClient(s.absUrl.trimEnd('/'), s.absApiKey, s.backendUrl.trimEnd('/'))
    }

    suspend fun saveAppSettings(settings: PrefsStore.AppSettings) {
        // Compares against lastCredentials, which may be a value set in memory rather than the
        // stored one. When lastCredentials is null, the comparisons count as changed and the
        // clients are invalidated.
        val credsChanged = settings.serverUrl != lastCredentials?.serverUrl
                || settings.username != lastCredentials?.username
                || settings.password != lastCredentials?.password
        if (credsChanged) ClientHolder.invalidate()
        prefs.saveAll(settings)
    }

    /**
     * Every duration-based mode is at least 15 s. For a 240 000 ms track: "third" gives 80 000,
     * "two_thirds" 160 000 and "end" 235 000. For a 30 000 ms track, "third" gives 10 000, which
     * is raised to 15 000. Unknown modes use 30 s.
     */
    suspend fun getScrobbleDelayMs(durationMs: Long): Long = when (prefs.appSettings.first().scrobbleMode) {
        "15s"       -> 15_000L
        "30s"       -> 30_000L
        "third"     -> (durationMs / 3).coerceAtLeast(15_000L)
        "two_thirds"-> (2 * durationMs / 3).coerceAtLeast(15_000L)
        "end"       -> (durationMs - 5_000L).coerceAtLeast(15_000L)
        else        -> 30_000L
    }
}
