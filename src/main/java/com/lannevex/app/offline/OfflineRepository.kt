package com.lannevex.app.offline

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.PrefsStore
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Offline-Speicher-Orchestrator.
 *
 * Hält einen in-memory StateFlow mit der Map songId -> lokaler Audio-Pfad, damit
 * `isDownloaded()`/`localAudioPath()` synchron (und ohne DB-Roundtrip auf dem
 * UI-Thread) beantwortet werden können. Die Map wird durch einen Beobachter auf
 * [OfflineDao.doneTracksFlow] live aktuell gehalten.
 */
class OfflineRepository(context: Context) {
    private val appContext = context.applicationContext
    private val dao = OfflineDatabase.get(appContext).offlineDao()
    /**
     * The empty exception handler and the SupervisorJob keep one failing child from cancelling the
     * scope or surfacing an uncaught exception; failures inside launched jobs are therefore silent
     * unless caught locally.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })

    // In-Memory-Hauptspuren-Index: songId -> absoluter Pfad zur Hauptspur.
    private val _audioMap = MutableStateFlow<Map<String, String>>(emptyMap())

    // In-Memory-Cover-Index: coverArtId -> absoluter Pfad (eigenständig optional gecacht).
    private val _coverMap = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * Eager sharing keeps this set live from construction on, even before any collector
     * subscribes.
     */
    val downloadedIds: StateFlow<Set<String>> = _audioMap
        .map { it.keys }
        .stateIn(scope, SharingStarted.Eagerly, emptySet())

    init {
        // DB-Index → In-Memory-Maps aktuell halten.
        scope.launch {
            // Each emission replaces both maps wholesale, so a track that leaves the DONE list
            // vanishes from the synchronous lookups without any explicit removal here.
            dao.doneTracksFlow().collect { tracks ->
                _audioMap.value = tracks.associate { it.songId to it.localPath }
                    .filterValues { it.isNotEmpty() }
                _coverMap.value = tracks.mapNotNull { t ->
                    val cid = t.coverArt ?: return@mapNotNull null
                    val p = t.coverPath ?: return@mapNotNull null
                    cid to p
                }.toMap()
            }
        }
    }

    // ---- Flows (für ViewModels als Vertrag) ----
    val allGroupsFlow: Flow<List<DownloadGroupEntity>> = dao.allGroupsFlow()
    val allTracksFlow: Flow<List<DownloadedTrackEntity>> = dao.allTracksFlow()

    // ---- Synchrone Abfragen ----
    fun isDownloaded(songId: String): Boolean = _audioMap.value.containsKey(songId)
    fun localAudioPath(songId: String): String? = _audioMap.value[songId]
    fun localCoverPath(coverArtId: String): String? = _coverMap.value[coverArtId]

    // ---- Dateisystem-Pfade ----
    fun audioDir(): File = File(appContext.filesDir, "offline/audio").apply { mkdirs() }
    fun coversDir(): File = File(appContext.filesDir, "offline/covers").apply { mkdirs() }

    fun audioFile(songId: String, suffix: String): File =
        File(audioDir(), "$songId.$suffix")

    fun coverFile(coverArtId: String): File =
        File(coversDir(), "$coverArtId.jpg")

    // ---- DB-Operationen (für Downloader/WorkManager) ----
    fun trackFlow(songId: String): Flow<DownloadedTrackEntity?> = dao.trackFlow(songId)

    suspend fun insertTrack(entity: DownloadedTrackEntity) = dao.insertTrack(entity)
    suspend fun updateState(songId: String, state: DownloadState, progress: Float) =
        dao.updateState(songId, state, progress)
    suspend fun markDone(songId: String, localPath: String, coverPath: String?) =
        dao.markDone(songId, localPath, coverPath, System.currentTimeMillis())
    suspend fun markFailed(songId: String) = dao.updateState(songId, DownloadState.FAILED, 0f)
    suspend fun insertGroup(group: DownloadGroupEntity) = dao.insertGroup(group)
    suspend fun getGroup(groupId: String): DownloadGroupEntity? = dao.getGroup(groupId)
    suspend fun updateGroupProgress(groupId: String, count: Int) = dao.updateGroupProgress(groupId, count)
    suspend fun updateGroupTotal(groupId: String, total: Int) = dao.updateGroupTotal(groupId, total)
    suspend fun insertCrossRef(groupId: String, songId: String) =
        dao.insertCrossRef(GroupTrackCrossRef(groupId, songId))

    suspend fun songIdsForGroup(groupId: String): List<String> = dao.songIdsForGroup(groupId)
    suspend fun getTrack(songId: String): DownloadedTrackEntity? = dao.getTrackById(songId)
    suspend fun tracksForGroup(groupId: String): List<DownloadedTrackEntity> = dao.tracksForGroup(groupId)
    fun tracksForGroupFlow(groupId: String): Flow<List<DownloadedTrackEntity>> = dao.tracksForGroupFlow(groupId)
    suspend fun getTrackState(songId: String): DownloadState? =
        dao.getTrackStateRaw(songId)?.let { DownloadState.valueOf(it) }

    /**
     * Löst einen Gruppen-Download aus: legt die Gruppe an, erzeugt je Titel einen
     * QUEUED-Eintrag für noch nicht vorhandene Titel und reiht den Worker ein.
     *
     * Titel, die bereits als DONE existieren, erhalten nur eine Cross-Ref und
     * werden nicht erneut geladen.
     */
    suspend fun enqueueGroup(
        type: GroupType,
        sourceId: String,
        name: String,
        coverArt: String?,
        songs: List<Song>
    ) {
        // The group id is the lowercased type name plus the source id, e.g. type ALBUM and source
        // "42" give "album:42"; re-enqueueing the same source reuses this id and its unique
        // worker.
        val groupId = "${type.name.lowercase()}:$sourceId"
        // The existing row is read before the insert so that a repeated enqueue keeps its progress
        // count and original creation time instead of resetting them.
        val existing = dao.getGroup(groupId)
        dao.insertGroup(
            DownloadGroupEntity(
                groupId = groupId,
                type = type,
                sourceId = sourceId,
                name = name,
                coverArt = coverArt,
                totalTracks = songs.size,
                downloadedTracks = existing?.downloadedTracks ?: 0,
                createdAt = existing?.createdAt ?: System.currentTimeMillis()
            )
        )
        var fehlend = 0
        for (song in songs) {
            // This relies on the in-memory index, so a track whose DONE state has not yet reached
            // the collector is treated as missing and goes through insertTrackIfAbsent instead.
            if (isDownloaded(song.id)) {
                dao.insertCrossRef(GroupTrackCrossRef(groupId, song.id))
            } else {
                dao.insertTrackIfAbsent(
                    DownloadedTrackEntity(
                        songId = song.id,
                        title = song.title,
                        artist = song.artist,
                        artistId = song.artistId,
                        album = song.album,
                        albumId = song.albumId,
                        coverArt = song.coverArt,
                        track = song.track,
                        year = song.year,
                        genre = song.genre,
                        duration = song.duration,
                        suffix = song.suffix,
                        contentType = song.contentType,
                        bitRate = song.bitRate,
                        starred = song.starred,
                        localPath = "",
                        coverPath = null,
                        state = DownloadState.QUEUED
                    )
                )
                dao.insertCrossRef(GroupTrackCrossRef(groupId, song.id))
                fehlend++
            }
        }
        // Progress is set to the tracks already present, e.g. 10 songs with 3 missing give 7.
        dao.updateGroupProgress(groupId, songs.size - fehlend)
        starteWorker(groupId)
    }

    /** Lädt einen einzelnen Titel als Gruppe vom Typ SONG herunter. */
    suspend fun download(song: Song) =
        enqueueGroup(GroupType.SONG, song.id, song.title, song.coverArt, listOf(song))

    /**
     * Reiht einen Download-Worker für die Gruppe ein.
     * [ersetzen] = true bricht einen evtl. wartenden/laufenden Worker ab und
     * startet ihn neu (z.B. nach Netzwechsel, damit die Netzbedingung greift).
     */
    private suspend fun starteWorker(groupId: String, ersetzen: Boolean = false) {
        // Nur-WLAN-Einstellung fließt als Netzbedingung in die Anfrage ein.
        val nurWlan = runCatching {
            // If reading the settings throws, the request falls back to Wi-Fi only, the stricter
            // of the two network conditions.
            PrefsStore(appContext).getAppSettings().first().downloadWifiOnly
        }.getOrDefault(true)

        val request = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(workDataOf(DownloadWorker.EXTRA_GROUP_ID to groupId))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(
                        if (nurWlan) NetworkType.UNMETERED else NetworkType.CONNECTED
                    )
                    .setRequiresStorageNotLow(true)
                    .build()
            )
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                30L,
                TimeUnit.SECONDS
            )
            .build()
        val wm = WorkManager.getInstance(appContext)
        // KEEP leaves an already queued or running worker for this group untouched, so a repeated
        // enqueue does not restart a download in progress; REPLACE cancels it so the new network
        // constraint takes effect.
        if (ersetzen) {
            wm.enqueueUniqueWork(groupId, ExistingWorkPolicy.REPLACE, request)
        } else {
            wm.enqueueUniqueWork(groupId, ExistingWorkPolicy.KEEP, request)
        }
    }

    /**
     * Reagiert auf Netzwechsel: ersetzt die Worker aller nicht
     * vollständigen Gruppen, damit ein gewechseltes Netz (z.B. von Mobilfunk
     * auf WLAN bei aktivem „nur WLAN“) unmittelbar berücksichtigt wird.
     */
    fun netzbedingungAktualisieren() {
        scope.launch {
            // A failing query yields an empty list, so no worker is replaced rather than the job
            // aborting.
            val offen = runCatching { dao.incompleteGroups() }.getOrDefault(emptyList())
            offen.forEach { gruppe ->
                starteWorker(gruppe.groupId, ersetzen = true)
            }
        }
    }

    /**
     * Setzt unterbrochene Downloads fort: berechnet die Zähler aller Gruppen
     * neu und stößt je nicht vollständiger Gruppe einen Worker an.
     */
    fun setzeUnvollstaendigeFort() {
        scope.launch {
            // Counters are recomputed first so that incompleteGroups sees current numbers; a
            // failure is only logged and the resume continues with the stored counters.
            runCatching { dao.fortschrittNeuBerechnen() }
                .onFailure { e -> Log.w("OfflineRepository", "Fortschritt neu berechnen fehlgeschlagen", e) }
            val offen = runCatching { dao.incompleteGroups() }.getOrDefault(emptyList())
            offen.forEach { gruppe ->
                Log.i("OfflineRepository", "Setze fort: ${gruppe.groupId} (${gruppe.downloadedTracks}/${gruppe.totalTracks})")
                // KEEP semantics apply here, so groups whose worker is still queued or running are
                // not restarted.
                starteWorker(gruppe.groupId)
            }
        }
    }

    /**
     * Löscht einen Titel **vollständig** (Audio-Datei, ggf. Cover und
     * Track-Eintrag).
     */
    private suspend fun loescheTitelVollstaendig(songId: String) {
        val track = dao.getTrackById(songId)
        // Dateipfade: aus DB-Eintrag und In-Memory-Index (deckt Race ab).
        val pfade = listOfNotNull(track?.localPath, _audioMap.value[songId]).distinct()
        pfade.forEach { p ->
            runCatching {
                File(p).delete()
                // Evtl. hängengebliebene Temp-Datei gleich mit entfernen.
                File("$p.tmp").delete()
            }
        }
        // Cover nur löschen, wenn kein anderer Titel es mehr referenziert.
        track?.coverArt?.let { coverId ->
            val rest = dao.titelMitCover(coverId)
            // titelMitCover zählt DONE-Titel vor dem Löschen des eigenen Eintrags; der eigene zählt
            // nur mit, wenn er DONE ist. Mehr als dieser Eigenanteil heißt "noch geteilt".
            if (rest <= (if (track.state == DownloadState.DONE) 1 else 0)) {
                // The fixed cover file name and the stored coverPath are both deleted, covering a
                // cover saved under either location.
                runCatching { File(coversDir(), "$coverId.jpg").delete() }
                track.coverPath?.let { runCatching { File(it).delete() } }
            }
        }
        // DB: Track-Eintrag entfernen.
        dao.deleteTrackById(songId)
    }

    suspend fun deleteGroup(groupId: String) {
        // Song ids are read before the group is deleted, because afterwards the cross-refs that
        // link them are no longer reachable.
        val songIds = dao.songIdsForGroup(groupId)
        // The unique work is cancelled before the rows are deleted, so a running worker stops
        // working on a group that is about to disappear.
        WorkManager.getInstance(appContext).cancelUniqueWork(groupId)
        dao.deleteGroup(groupId)
        // Verwaiste Titel (nicht mehr in einer Gruppe) entfernen.
        for (songId in songIds) {
            // Only tracks belonging to no other group are removed; shared tracks and their files
            // remain.
            if (dao.groupCountForSong(songId) == 0) {
                loescheTitelVollstaendig(songId)
            }
        }
    }

    /**
     * Entfernt einen einzelnen Titel aus einer Gruppe. Ist der Titel danach
     * gruppenlos, wird er als verwaist zugleich **vollständig** gelöscht
     * (keine Downgrade-Variante). Andernfalls bleibt der Titel mit reduziertem
     * Zählerstand erhalten.
     */
    suspend fun removeSongFromGroup(groupId: String, songId: String) {
        dao.removeCrossRef(groupId, songId)
        if (dao.groupCountForSong(songId) == 0) {
            loescheTitelVollstaendig(songId)
        }
        // The recount runs after the possible full delete, so the removed title no longer counts
        // toward total or progress, and a group left empty is deleted.
        recountGroup(groupId)
    }

    /**
     * Belegter Speicher der Offline-Dateien in Bytes (Audio + Cover).
     * Synchron und daher auf IO-Thread aufzurufen.
     */
    fun storageUsedBytes(): Long {
        var gesamt = 0L
        // This walks the directories rather than the DB, so leftover .tmp files and orphaned files
        // are included in the total.
        audioDir().walkTopDown().filter { it.isFile }.forEach { gesamt += it.length() }
        coversDir().walkTopDown().filter { it.isFile }.forEach { gesamt += it.length() }
        return gesamt
    }

    // Gesamt- und Fortschrittszähler einer Gruppe neu setzen; leere Gruppen werden gelöscht.
    private suspend fun recountGroup(groupId: String) {
        val tracks = dao.tracksForGroup(groupId)
        // An empty group is deleted instead of being stored with a total of zero.
        if (tracks.isEmpty()) {
            dao.deleteGroup(groupId)
        } else {
            dao.updateGroupTotal(groupId, tracks.size)
            val done = tracks.count { it.state == DownloadState.DONE }
            dao.updateGroupProgress(groupId, done)
        }
    }
}
