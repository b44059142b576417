package com.lannevex.app.player

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.lannevex.app.LanneVexApp
import com.lannevex.app.api.LrcLibClient
import com.lannevex.app.api.LrcLibResponse
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.ui.RadioStation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Brücke zwischen UI und [MusicService].
 *
 * Exponiert den aktuellen Player-Zustand als [StateFlow] und bietet
 * Methoden zur Wiedergabesteuerung. Reihenfolge-Wiederherstellung
 * nach Shuffle wird unterstützt.
 */
class PlayerController(
    private val context: Context,
    internal val repo: MusicRepository,
) {
    // ─── Interner Zustand ────────────────────────────────────────────

    private var controller: MediaController? = null
    private val TAG_QUEUE = "NsQueue"
    /**
     * Main dispatcher, because MediaController must be used on the thread it was built for.
     * SupervisorJob and the empty handler keep one failing launch from cancelling the others or
     * crashing the app.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineExceptionHandler { _, _ -> })

    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    // Warteschlange
    private var queue: List<Song> = emptyList()
    private var originalQueue: List<Song> = emptyList()
    private var isManuallyShuffled = false

    // Coroutine-Jobs
    private var tickerJob: Job? = null
    private var scrobbleJob: Job? = null
    private var radioMode = false

    // ─── Verbindung ──────────────────────────────────────────────────

    fun connect() {
        // Connect is idempotent while a controller exists. The listener is added only once.
        if (controller != null) return
        val token = SessionToken(context, ComponentName(context, MusicService::class.java))
        val controllerFuture = MediaController.Builder(context, token).buildAsync()
        controllerFuture.addListener({
            // A failed build leaves controller null. Every later call then returns early.
            controller = runCatching { controllerFuture.get() }.getOrNull()
            controller?.addListener(PlayerListener())
            syncState()
            // Bei frischem Start: die gesicherte Wiedergabeliste zurückholen.
            // Spielt bereits etwas vom Service, bleibt sie unberührt.
            restoreQueue()
        }, context.mainExecutor)
    }

    // ─── Wiedergabeliste: merken & wiederherstellen ─────────────────
    //
    // Merkt sich Liste + Position, damit nach einem Neustart weitergeht,
    // wo gestoppt wurde.

    /** Merkt den aktuellen Stand. Läuft vom Listener bei Song-Wechsel/Pause. */
    private fun persistQueueState() {
        val ctrl = controller ?: return
        val songs = queue
        if (songs.isEmpty()) return
        // Audiobook-Einträge (abs:) und Radio-Streams (radio:) werden hier nicht gesichert.
        if (songs.any { it.id.startsWith("abs:") || it.id.startsWith("radio:") }) return
        val index = ctrl.currentMediaItemIndex
        scope.launch {
            runCatching { repo.saveQueueState(songs, index) }
                .onSuccess { Log.i(TAG_QUEUE, "gesichert: ${songs.size} Titel, Index $index") }
                .onFailure { Log.w(TAG_QUEUE, "Sichern fehlgeschlagen", it) }
        }
    }

    /** Öffentlich: sofort sichern. */
    fun saveQueueNow() = persistQueueState()

    /** Holt die gemerkte Liste zurück und setzt sie an Ort und Stelle fort. */
    fun restoreQueue() {
        scope.launch {
            val saved = runCatching { repo.readQueueState() }.getOrNull()
            if (saved == null) { Log.i(TAG_QUEUE, "nichts gesichert — nichts wiederherzustellen"); return@launch }
            val ctrl = controller
            if (ctrl == null) { Log.w(TAG_QUEUE, "kein Controller — Wiederherstellen verworfen"); return@launch }
            // Hat der Player schon etwas geladen, nichts anfassen.
            if (ctrl.mediaItemCount > 0) { Log.i(TAG_QUEUE, "Player hat bereits Titel — nicht angefasst"); return@launch }

            val songs = saved.songs
            // The saved index is clamped into the list. This assumes the saved list is non-empty,
            // since coerceIn throws when lastIndex is below 0.
            val index = saved.index.coerceIn(0, songs.lastIndex)
            queue = songs
            originalQueue = songs
            // Nur laden, nicht abspielen.
            runCatching {
                // Loaded at position 0 and prepared without play(), so the app reopens paused at
                // the saved song.
                ctrl.setMediaItems(songs.map { it.toMediaItem(repo) }, index, 0L)
                ctrl.prepare()
            }.onFailure { Log.w(TAG_QUEUE, "setMediaItems fehlgeschlagen", it) }
            syncState()
            Log.i(TAG_QUEUE, "wiederhergestellt: ${songs.size} Titel, Index $index")
        }
    }

    // ─── Wiedergabe starten ──────────────────────────────────────────

    fun playSongs(songs: List<Song>, startIndex: Int = 0) {
        // Läuft gerade eine Audiobook-Wiedergabe, wird sie vorher beendet.
        (context.applicationContext as? LanneVexApp)?.absPlayerController?.let {
            if (it.isActive) it.close()
        }
        val ctrl = controller ?: return

        // A negative startIndex means "shuffle all": the list is shuffled once here, and playback
        // starts at 0 of the shuffled order.
        val reihenfolge = if (startIndex < 0) songs.shuffled() else songs
        val start = if (startIndex < 0) 0 else startIndex

        queue = reihenfolge
        // originalQueue always keeps the caller's unshuffled order as the template that
        // toggleShuffle returns to.
        originalQueue = songs
        isManuallyShuffled = startIndex < 0
        // The player's own shuffle stays off. Shuffling is done by reordering the items, so player
        // indices match the queue list directly.
        ctrl.shuffleModeEnabled = false

        val items = reihenfolge.map { it.toMediaItem(repo) }
        ctrl.setMediaItems(items, start.coerceIn(0, maxOf(0, songs.lastIndex)), 0L)
        ctrl.prepare()
        ctrl.play()
        syncState()
    }

    /**
     * Spielt [songs] ab [startIndex] wie [playSongs]; [context] nennt die Quelle der Liste,
     * z. B. "playlist:<id>" (wie die songctx-Ids des Service), und wird protokolliert.
     */
    fun playSongs(songs: List<Song>, startIndex: Int, context: String) {
        Log.i(TAG_QUEUE, "Wiedergabe aus $context: ${songs.size} Titel")
        playSongs(songs, startIndex)
    }

    /**
     * Spielt einen Radio-Stream: [station].url direkt, mit Name und Cover als Metadaten.
     * Die Song-Warteschlange wird geleert, wie bei Hörbüchern.
     */
    fun playRadioStation(station: RadioStation) {
        (context.applicationContext as? LanneVexApp)?.absPlayerController?.let {
            if (it.isActive) it.close()
        }
        val ctrl = controller ?: return
        val item = MediaItem.Builder()
            .setMediaId("radio:${station.id}")
            .setUri(station.url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(station.name)
                    .setArtworkUri(station.coverId?.let { repo.coverArtUrl(it, 512) }?.let(Uri::parse))
                    .setIsPlayable(true)
                    .build(),
            )
            .build()
        queue = emptyList()
        originalQueue = emptyList()
        isManuallyShuffled = false
        ctrl.setMediaItems(listOf(item), 0, 0L)
        ctrl.prepare()
        ctrl.play()
        syncState()
    }

    /**
     * Startet eine Audiobook-Wiedergabe.
     * [items] sind vorab gebaut.
     * Setzt den Tempo-Faktor und beginnt an [startPositionMs].
     */
    fun playAbsItems(items: List<MediaItem>, startIndex: Int, startPositionMs: Long, speed: Float = 1f) {
        val ctrl = controller ?: return
        // Audiobook items are not tracked in the song queue. Emptying it keeps queue-based lookups
        // like currentSong and radio refill from mapping indices onto old songs.
        queue = emptyList()
        originalQueue = emptyList()
        isManuallyShuffled = false
        ctrl.setMediaItems(items, startIndex, startPositionMs)
        ctrl.prepare()
        ctrl.setPlaybackSpeed(speed)
        ctrl.play()
        syncState()
    }

    // ─── Transport ───────────────────────────────────────────────────

    /** Hard stop. Clears hidden MediaSession items too. */
    fun stop() {
        val ctrl = controller ?: return
        // Speed is reset to 1 so an audiobook tempo does not carry over to the next music
        // playback.
        ctrl.setPlaybackSpeed(1f)
        ctrl.pause()
        ctrl.clearMediaItems()
        queue = emptyList()
        originalQueue = emptyList()
        syncState()
    }

    fun play()  = controller?.play()
    fun pause() = controller?.pause()
    fun togglePlay() = controller?.let { ctrl ->
        if (ctrl.isPlaying) ctrl.pause() else ctrl.play()
    }
    fun seekTo(ms: Long)    = controller?.seekTo(ms)
    fun skipNext()          = controller?.seekToNextMediaItem()
    fun skipPrev()          = controller?.seekToPreviousMediaItem()
    fun seekToItem(index: Int) = controller?.seekToDefaultPosition(index)
    /** Springt gezielt zu Eintrag [windowIndex] an [positionMs]. */
    fun seekToAbs(windowIndex: Int, positionMs: Long) = controller?.seekTo(windowIndex, positionMs)
    /** Setzt das Wiedergabe-Tempo. */
    fun setSpeed(speed: Float) = controller?.setPlaybackSpeed(speed)

    fun setVolume(v: Float) {
        // Volume is clamped to 0..1 and mirrored into the state at once, without waiting for a
        // listener callback.
        val clamped = v.coerceIn(0f, 1f)
        controller?.volume = clamped
        _state.update { it.copy(volume = clamped) }
    }

    // ─── Warteschlange ───────────────────────────────────────────────

    fun insertNext(song: Song) {
        val ctrl = controller ?: return
        // Clamped to the queue size so the add stays in range when the player index runs ahead of
        // the local list.
        val idx = (ctrl.currentMediaItemIndex + 1).coerceAtMost(queue.size)
        queue = queue.toMutableList().also { it.add(idx, song) }
        // The template gets the song at its end, not next to the current one, so turning shuffle
        // off later places it last.
        originalQueue = originalQueue + song
        ctrl.addMediaItem(idx, song.toMediaItem(repo))
    }

    fun addToQueueEnd(song: Song) {
        val ctrl = controller ?: return
        queue = queue + song
        originalQueue = originalQueue + song
        ctrl.addMediaItem(song.toMediaItem(repo))
    }

    /** Entfernt das Lied an [index] aus der aktiven Warteschlange. */
    fun entferneAusQueue(index: Int) {
        val ctrl = controller ?: return
        if (index !in queue.indices) return
        val raus = queue[index]
        queue = queue.toMutableList().also { it.removeAt(index) }
        // Die Sortier-Vorlage derselben Warteschlange zieht nach, sonst bliebe
        // der Titel beim Umschalten auf ⇄ „wieder drin".
        originalQueue = originalQueue.toMutableList().also { l ->
            val i = l.indexOfFirst { it.id == raus.id }
            if (i >= 0) l.removeAt(i)
        }
        ctrl.removeMediaItem(index)
        // Wird die Warteschlange leer, bleibt der Player stehen — ohne Stop
        // läuft der angefangene Titel weiter, obwohl nichts mehr in der Liste ist.
        if (queue.isEmpty()) {
            // Stop and clear together leave the player empty, so a restart does not resume the
            // removed song.
            ctrl.stop()
            ctrl.clearMediaItems()
        }
        syncState()
    }

    /** Verschiebt einen Eintrag in der aktiven Warteschlange. */
    fun verschiebeInQueue(von: Int, nach: Int) {
        val ctrl = controller ?: return
        if (von == nach || von !in queue.indices || nach !in queue.indices) return
        // Removing first and then inserting at the target matches moveMediaItem's semantics, so
        // both lists keep the same order.
        queue = queue.toMutableList().also { it.add(nach, it.removeAt(von)) }
        // Bewusst NICHT in originalQueue gespiegelt: der Nutzer arrangiert hier
        // die angezeigte ⇄-Warteschlange. originalQueue bleibt die Sortier-Vorlage,
        // die toggleShuffle wiederherstellt.
        ctrl.moveMediaItem(von, nach)
        syncState()
    }

    // ─── Wiedergabemodus ─────────────────────────────────────────────

    fun toggleRepeat() {
        val ctrl = controller ?: return
        ctrl.repeatMode = when (ctrl.repeatMode) {
            // The cycle goes off, then all, then one, then back to off.
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }

    fun toggleShuffle() {
        val ctrl = controller ?: return
        val currentIdx = ctrl.currentMediaItemIndex
        val neuerRest: List<Song>
        if (isManuallyShuffled) {
            isManuallyShuffled = false
            // Beim Ausschalten bleibt der STANDORT des aktuellen Songs erhalten:
            // es folgt der Rest der originalQueue ab dem aktuellen Song.
            // Ein erneutes ⇄ mischt wieder neu (originalQueue ist die Vorlage).
            val aktuell = queue.getOrNull(currentIdx)
            // If the current song is not found in originalQueue, the search yields -1 and is
            // clamped to 0, so the rest starts after the first entry of the template.
            val pos = originalQueue.indexOfFirst { it.id == aktuell?.id }.coerceAtLeast(0)
            neuerRest = originalQueue.drop(pos + 1)
        } else {
            isManuallyShuffled = true
            // Only the songs after the current one are shuffled. History and the playing song keep
            // their positions, so "previous" still goes to what really played before.
            neuerRest = queue.drop(currentIdx + 1).shuffled()
        }
        // Vergangenheit + aktueller Song bleiben — zurück in der Liste wartet das,
        // was wirklich davor lief. Nur der Rest danach wird ersetzt.
        queue = queue.take(currentIdx + 1) + neuerRest
        // Replaces every item after the current one, up to the controller's own count, so the
        // player's list matches the new queue even if the two had drifted apart in length.
        ctrl.replaceMediaItems(currentIdx + 1, ctrl.mediaItemCount,
            neuerRest.map { it.toMediaItem(repo) })
        syncState()
    }

    fun addToQueue(song: Song) = addToQueueEnd(song)

    // ─── Radio-Modus ─────────────────────────────────────────────────

    fun toggleRadio() {
        radioMode = !radioMode
        _state.update { it.copy(radioMode = radioMode) }
        if (radioMode) scope.launch { fillRadioQueue() }
    }

    private fun checkRadioRefill() {
        if (!radioMode) return
        // Counts the songs still ahead of the current index. For example, 12 queued at index 8
        // leaves 3, which is below 5 and triggers a refill.
        val remaining = queue.size - (_state.value.currentIndex + 1)
        if (remaining < 5) scope.launch { fillRadioQueue() }
    }

    private suspend fun fillRadioQueue() {
        val current = _state.value.currentSong ?: return
        // Only the last 50 queued ids are excluded, so songs heard longer ago may be suggested
        // again.
        val recentIds = queue.takeLast(50).map { it.id }.toHashSet()

        val candidates = runCatching { repo.getSimilarSongs(current.id, 20) }.getOrDefault(emptyList())
            .filter { it.id !in recentIds }
            .ifEmpty {
                runCatching { repo.getRandomSongs() }.getOrDefault(emptyList())
                    .filter { it.id !in recentIds }
            }
            .ifEmpty {
                // The last fallback filters only the current song, so radio keeps growing even
                // when every random pick was heard recently.
                runCatching { repo.getRandomSongs() }.getOrDefault(emptyList())
                    .filter { it.id != current.id }
            }

        val ctrl = controller ?: return
        candidates.forEach { song ->
            queue = queue + song
            originalQueue = originalQueue + song
            ctrl.addMediaItem(song.toMediaItem(repo))
        }
        syncState()
    }

    private fun startTicker() {
        // Cancels any running ticker so repeated play events never leave two loops updating the
        // state.
        tickerJob?.cancel()
        tickerJob = scope.launch {
            while (isActive) {
                delay(500)
                // Ends the loop once the controller is gone instead of spinning with nothing to
                // read.
                val ctrl = controller ?: break
                _state.update {
                    it.copy(
                        positionMs      = ctrl.currentPosition,
                        durationMs      = resolveDurationMs(ctrl),
                    )
                }
            }
        }
    }

    /**
     * Dauer vom Player; meldet er keine, gilt die Dauer des aktuellen
     * Songs aus der Warteschlange.
     */
    private fun resolveDurationMs(ctrl: MediaController): Long =
        ctrl.duration.takeIf { it > 0 }
            ?: (queue.getOrNull(ctrl.currentMediaItemIndex)?.duration?.toLong() ?: 0L) * 1_000L

    private fun stopTicker() { tickerJob?.cancel(); tickerJob = null }

    private fun scheduleScrobble(song: Song, durationMs: Long) {
        // Cancelling the previous job means a song skipped before its delay elapses is never
        // scrobbled or logged.
        scrobbleJob?.cancel()
        scrobbleJob = scope.launch {
            // When the repository cannot give a delay, the scrobble fires after 30 seconds.
            val delayMs = runCatching { repo.getScrobbleDelayMs(durationMs) }.getOrDefault(30_000L)
            delay(delayMs)
            runCatching { repo.scrobble(song.id) }
            runCatching { repo.logPlay(song) }
        }
    }

    // ─── State synchronisieren ───────────────────────────────────────

    private fun syncState() {
        val ctrl = controller ?: return
        val idx = ctrl.currentMediaItemIndex
        _state.value = PlayerState(
            isPlaying      = ctrl.isPlaying,
            isBuffering    = ctrl.playbackState == Player.STATE_BUFFERING,
            currentSong    = queue.getOrNull(idx),
            currentIndex   = idx,
            positionMs     = ctrl.currentPosition,
            durationMs     = resolveDurationMs(ctrl),
            queue          = queue,
            repeatMode     = ctrl.repeatMode,
            shuffled       = isManuallyShuffled,
            volume         = ctrl.volume,
            artworkUri     = ctrl.currentMediaItem?.mediaMetadata?.artworkUri?.toString(),
            radioMode      = radioMode,
        )
        // Lyrics-Prefetch wird in onMediaItemTransition gestartet
    }

    private var _lyricsPrefetchJob: Job? = null

    /**
     * Holt die Lyrics für [song] über [LrcLibClient]; dessen Cache hält das Ergebnis
     * (auch „nicht gefunden“) für den LyricsViewModel bereit. Fehler ergeben null.
     */
    suspend fun fetchLyrics(song: Song): LrcLibResponse? = runCatching {
        LrcLibClient.getLyrics(song.artist ?: "", song.title, song.album, song.duration)
    }.getOrNull()

    /** Merkt [song] beim Titelwechsel als zuletzt gespielt (MiniPlayer nach Neustart). */
    suspend fun saveLastSong(song: Song) {
        runCatching { repo.saveLastSong(song) }
            .onFailure { Log.w(TAG_QUEUE, "Letzten Titel merken fehlgeschlagen", it) }
    }

    private fun prefetchLyrics(song: Song) {
        _lyricsPrefetchJob?.cancel()
        _lyricsPrefetchJob = scope.launch {
            fetchLyrics(song)
        }
    }

    // ─── Interner Listener ───────────────────────────────────────────

    private inner class PlayerListener : Player.Listener {

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) startTicker() else stopTicker()
            syncState()
            // Beim Pausieren/Stoppen die Liste merken — eine Pause kann die
            // letzte Amtshandlung sein, bevor das Gerät abgeschaltet wird.
            if (!isPlaying) persistQueueState()
        }

        override fun onPlaybackStateChanged(state: Int) = syncState()

        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            syncState()
            checkRadioRefill()
            // The song before has been left, so a scrobble still pending for it is dropped, also
            // when an audiobook, a radio stream or nothing follows; a song gets its own below.
            scrobbleJob?.cancel()
            val ctrl = controller ?: return

            // MediaItem mediaId could be an audiobook item (abs:) or a song id. Only scrobble for songs!
            val mediaId = ctrl.currentMediaItem?.mediaId ?: return
            // Audiobook items and radio streams end here before scrobbling, details, saving and lyrics.
            if (mediaId.startsWith("abs:") || mediaId.startsWith("radio:")) return

            val song = queue.getOrNull(ctrl.currentMediaItemIndex) ?: return

            val durationMs = (song.duration?.toLong() ?: 0L) * 1000L
            // Queue metadata wins over the player's duration, which is often unknown right after a
            // transition. A negative unknown value is clamped to 0.
            val actualDurationMs = if (durationMs > 0) durationMs else ctrl.duration.coerceAtLeast(0L)
            scheduleScrobble(song, actualDurationMs)

            scope.launch { saveLastSong(song) }
            // Neuen Stand merken — so bleibt konsistent, was "danach dran" ist.
            persistQueueState()
            prefetchLyrics(song)
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = syncState()
        override fun onRepeatModeChanged(repeatMode: Int) = syncState()

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            val ctrl = controller ?: return
            val ctrlCount = ctrl.mediaItemCount
            // TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED is 0
            if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED && ctrlCount != queue.size) {
                // Rebuilt songs carry only id, title, album, artist and track from the media
                // metadata. Other Song fields keep their defaults, so duration-based fallbacks
                // have nothing to use.
                queue = (0 until ctrlCount).map { songFromMediaItem(ctrl.getMediaItemAt(it)) }
                originalQueue = queue
                // A rebuilt queue has no separate sort template, so the shuffle flag is reset to
                // keep toggleShuffle from restoring a stale order.
                isManuallyShuffled = false
            }
            syncState()
        }

        private fun songFromMediaItem(item: MediaItem): Song {
            val meta = item.mediaMetadata
            return Song(
                id          = item.mediaId,
                title       = meta.title?.toString() ?: "",
                album       = meta.albumTitle?.toString(),
                artist      = meta.artist?.toString(),
                track       = meta.trackNumber,
            )
        }
    }
}
