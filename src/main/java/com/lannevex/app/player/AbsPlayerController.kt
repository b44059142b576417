/*
 * Turns a library item into an audiobook session: it opens a server session, gathers tracks and
 * chapters, picks a start time, and hands one media item per track to the app's shared player
 * controller. A position observer maps the shared player's per-track position back to a whole-book
 * time and chapter index in the state flow. Seeks go the other way, splitting a book time into a
 * track index and an offset. A 30-second sync loop and close() save progress to the server.
 * close() cancels the scope, and a later playItem creates a new one.
 */
package com.lannevex.app.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.lannevex.app.api.AbsAudioTrack
import com.lannevex.app.api.AbsChapter
import com.lannevex.app.api.AbsClient
import com.lannevex.app.api.AbsLibraryItem
import com.lannevex.app.getApp
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Steuert die Hörbuch-Wiedergabe über den gemeinsamen Player-Controller.
 */
class AbsPlayerController(context: Context) {

    private val appContext = context.applicationContext

    /**
     * SupervisorJob keeps one failing child from cancelling the others. The handler swallows
     * uncaught exceptions, so a failing sync or observer job ends silently.
     */
    var scope = CoroutineScope(
        Dispatchers.Main + SupervisorJob() + CoroutineExceptionHandler { _, _ -> }
    )
        private set

    private val _state = MutableStateFlow(AbsPlayState())
    val state: StateFlow<AbsPlayState> = _state.asStateFlow()

    private var absClient: AbsClient? = null
    private var currentItemId: String? = null
    private var audioTracks: List<AbsAudioTrack> = emptyList()

    private var sleepJob: Job? = null
    private var sleepTickJob: Job? = null
    private var syncJob: Job? = null
    private var positionObserverJob: Job? = null
    /**
     * Set by close() so a second close() does nothing; cleared by playItem, which then replaces
     * the cancelled scope.
     */
    private var isClosed = false

    val isActive: Boolean get() = _state.value.item != null

    fun currentCoverUrl(): String? {
        val item = _state.value.item ?: return null
        // Null when no item is loaded or no client has been set yet.
        return absClient?.coverUrl(item.id)?.plus("&width=512")
    }

    // Chapter ↔ Track mode
    fun setChapterTrackMode(enabled: Boolean) {
        _state.value = _state.value.copy(chapterTrackMode = enabled)
    }

    // ── Start playback ────────────────────────────────────────────────────────
    suspend fun playItem(item: AbsLibraryItem, client: AbsClient) {
        // A cancelled scope cannot launch new jobs, so the observer and sync of the new session
        // need a fresh scope.
        if (isClosed) {
            isClosed = false
            scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        }
        absClient = client
        currentItemId = item.id
        // Only speed and chapter/track mode carry over; all other fields reset. The item is set at
        // once, so isActive is already true while loading.
        val prevSpeed = _state.value.speed
        val chTrackMode = _state.value.chapterTrackMode
        _state.value = AbsPlayState(
            item = item, isLoading = true,
            speed = prevSpeed, chapterTrackMode = chTrackMode
        )

        // Stop old observer/sync before starting a new session
        positionObserverJob?.cancel()
        // Stopping sync here matters because startSync skips launching while an old sync job is
        // still active.
        stopSync()
        cancelSleepInternal()

        try {
            val session = client.startSession(item.id)
            val tracks = session.audioTracks
            // Falls back to a separate chapter request when the session carries none.
            val chapters = session.chapters.ifEmpty { client.getItemChapters(item.id) }

            // For example, three tracks of 1800 s give 5400 s. A sum of 0, from no tracks or zero
            // durations, falls back to the item's own duration.
            val totalDuration = tracks.sumOf { it.duration }
                .takeIf { it > 0.0 }
                ?: item.media.duration

            // Prefer the saved progress; fall back to the session position, otherwise start at 0.
            val savedProgress = client.getProgress(item.id)
            // With a 10-second threshold, saved progress of 8 s is ignored, and playback starts at
            // the session time if that is past 10 s, otherwise at 0.
            val startTime = when {
                savedProgress != null && savedProgress.currentTime > 10.0 -> savedProgress.currentTime
                session.currentTime > 10.0 -> session.currentTime
                else -> 0.0
            }

            // Another playItem call started meanwhile owns the state and the player now.
            if (currentItemId != item.id) return
            // Assigned only after the check, so a superseded call cannot replace the newer
            // session's track list.
            audioTracks = tracks

            _state.value = _state.value.copy(
                isLoading = false,
                chapters = chapters,
                duration = totalDuration,
                currentTime = startTime,
                chapterIdx = findChapterIdx(chapters, startTime),
                sessionId = session.id
            )

            // Duration and chapters stay in state, but nothing is sent to the player and neither
            // observer nor sync starts.
            if (tracks.isEmpty()) {
                _state.value = _state.value.copy(error = "Keine Audiotracks gefunden")
                return
            }

            val meta = item.media.metadata
            val coverUrl = client.coverUrl(item.id)?.let { Uri.parse(it) }

            // One item per track. The media id is the track's content URL with an "abs:" prefix,
            // and every item shares the book's title, author and cover.
            val mediaItems = tracks.map { track ->
                MediaItem.Builder()
                    .setMediaId("abs:${track.contentUrl}")
                    .setUri(client.audioTrackUrl(track.contentUrl))
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(meta?.title ?: "Hörbuch")
                            .setArtist(meta?.authorName ?: "")
                            .setArtworkUri(coverUrl)
                            .build()
                    )
                    .build()
            }

            // Converts the start time into a track index and an offset inside that track, in
            // seconds.
            val (trackIdx, positionInTrack) = findTrack(tracks, startTime)

            appContext.getApp().playerController.playAbsItems(
                items = mediaItems,
                startIndex = trackIdx,
                startPositionMs = (positionInTrack * 1000).toLong(),
                speed = prevSpeed
            )

            // Start observing position and sync AFTER items are set on the player
            startPositionObserver()
            startSync()

        } catch (e: Exception) {
            // A failure from a superseded call is dropped so it does not overwrite the newer
            // session's state.
            if (currentItemId != item.id) return
            _state.value = _state.value.copy(isLoading = false, error = e.message ?: "Fehler beim Laden")
        }
    }

    private fun startPositionObserver() {
        positionObserverJob?.cancel()
        positionObserverJob = scope.launch {
            appContext.getApp().playerController.state.collect { playerState ->
                if (_state.value.item == null) return@collect // not in ABS playback
                // Updates are skipped while buffering, so the position shown holds during loads
                // and seeks.
                if (playerState.isBuffering) return@collect // only sync while ExoPlayer is ready

                // position inside the current track plus that track's offset in the whole book
                val posInTrack = playerState.positionMs / 1000.0
                // For example, a track starting at 3600 s with positionMs 125000 gives 3725 s. An
                // index outside audioTracks counts as offset 0.
                val trackStart = audioTracks.getOrNull(playerState.currentIndex)?.startOffset ?: 0.0
                val globalPos = trackStart + posInTrack
                _state.value = _state.value.copy(
                    isPlaying = playerState.isPlaying,
                    currentTime = globalPos,
                    chapterIdx = findChapterIdx(_state.value.chapters, globalPos)
                )
            }
        }
    }

    // ── Playback controls ─────────────────────────────────────────────────────
    fun togglePlay() = appContext.getApp().playerController.togglePlay()
    fun pause() = appContext.getApp().playerController.pause()
    fun resume() = appContext.getApp().playerController.play()

    fun seekToGlobal(globalSecs: Double) {
        // The state is updated right away, without waiting for the observer, so the UI shows the
        // target time at once.
        val clamped = globalSecs.coerceIn(0.0, _state.value.duration)
        val (trackIdx, posInTrack) = findTrack(audioTracks, clamped)
        appContext.getApp().playerController.seekToAbs(trackIdx, (posInTrack * 1000).toLong())
        _state.value = _state.value.copy(
            currentTime = clamped,
            chapterIdx = findChapterIdx(_state.value.chapters, clamped)
        )
    }

    fun nextChapter() {
        val s = _state.value
        // Does nothing on the last chapter.
        val next = s.chapters.getOrNull(s.chapterIdx + 1) ?: return
        seekToGlobal(next.start)
    }

    fun prevChapter() {
        val s = _state.value
        val cur = s.chapters.getOrNull(s.chapterIdx)
        // More than 5 s into a chapter restarts it; otherwise it jumps to the previous one, or
        // does nothing on the first chapter.
        if (cur != null && s.currentTime - cur.start > 5.0) {
            seekToGlobal(cur.start)
        } else {
            val prev = s.chapters.getOrNull(s.chapterIdx - 1) ?: return
            seekToGlobal(prev.start)
        }
    }

    fun seekToChapter(idx: Int) {
        val ch = _state.value.chapters.getOrNull(idx) ?: return
        seekToGlobal(ch.start)
    }

    fun skipSecs(secs: Double) {
        // Negative values skip back; seekToGlobal clamps to the book's range.
        seekToGlobal(_state.value.currentTime + secs)
    }

    fun setSpeed(speed: Float) {
        // Kept in state so the next playItem reuses this speed.
        _state.value = _state.value.copy(speed = speed)
        appContext.getApp().playerController.setSpeed(speed)
    }

    fun setSleepTimer(minutes: Int) {
        cancelSleepInternal()
        if (minutes <= 0) {
            _state.value = _state.value.copy(sleepRemainingSecs = null)
            return
        }
        val totalSecs = minutes * 60
        _state.value = _state.value.copy(sleepRemainingSecs = totalSecs)

        // Two jobs share the work: the countdown pauses at the end, and the tick only updates the
        // display. For 1 minute, the state shows 60, then 59 down to 1 each second, and after 60 s
        // it pauses and clears.
        sleepJob = scope.launch { sleepCountdown(totalSecs, this@AbsPlayerController) }
        sleepTickJob = scope.launch { sleepTick(totalSecs, this@AbsPlayerController) }
    }

    fun cancelSleep() {
        cancelSleepInternal()
        _state.value = _state.value.copy(sleepRemainingSecs = null)
    }

    /** Wartet [totalSecs] ab, pausiert dann [ctrl] und beendet den Schlummer-Timer. */
    private suspend fun sleepCountdown(totalSecs: Int, ctrl: AbsPlayerController) {
        delay(totalSecs * 1000L)
        ctrl.pause()
        ctrl.sleepTickJob?.cancel()
        ctrl._state.value = ctrl._state.value.copy(sleepRemainingSecs = null)
    }

    /** Zählt die verbleibenden Sekunden des Schlummer-Timers von [ctrl] jede Sekunde herunter. */
    private suspend fun sleepTick(totalSecs: Int, ctrl: AbsPlayerController) {
        // Stops at 1; sleepCountdown sets the final null.
        for (left in totalSecs - 1 downTo 1) {
            delay(1000)
            ctrl._state.value = ctrl._state.value.copy(sleepRemainingSecs = left)
        }
    }

    private fun cancelSleepInternal() {
        sleepJob?.cancel(); sleepJob = null
        sleepTickJob?.cancel(); sleepTickJob = null
    }

    // ── Server sync (every 30 s) ──────────────────────────────────────────────
    private fun startSync() {
        // Keeps a second playItem from starting a second sync loop.
        if (syncJob?.isActive == true) return
        syncJob = scope.launch {
            while (isActive) {
                // The first save comes 30 s after start. delay throws on cancellation, so stopSync
                // ends the loop while it waits.
                delay(30_000)
                doSync()
            }
        }
    }

    private fun stopSync() {
        syncJob?.cancel()
        syncJob = null
    }

    private fun doSync() {
        val itemId = currentItemId ?: return
        val client = absClient ?: return
        // Takes a snapshot now, and the request runs in its own coroutine, so a slow save does not
        // hold up the loop.
        val s = _state.value
        scope.launch {
            syncProgress(client, itemId, s)
        }
    }

    /** Speichert die Position aus [state] als Hörfortschritt von [itemId] (PATCH /api/me/progress). */
    private suspend fun syncProgress(client: AbsClient, itemId: String, state: AbsPlayState) {
        client.saveProgress(itemId, state.currentTime, state.duration)
    }

    // ── Close session and save position ───────────────────────────────────────
    fun close() {
        if (isClosed) return
        isClosed = true

        // Values are captured before the state is reset below.
        val sessionId = _state.value.sessionId
        val client = absClient
        val itemId = currentItemId
        val ct = _state.value.currentTime
        val dur = _state.value.duration

        if (sessionId != null && client != null && itemId != null) {
            // A separate IO scope is needed because the own scope is cancelled a few lines down,
            // and the save must finish after close() returns.
            CoroutineScope(Dispatchers.IO).launch {
                closeSession(client, itemId, ct, dur, sessionId)
            }
        }

        positionObserverJob?.cancel()
        stopSync()
        cancelSleepInternal()
        appContext.getApp().playerController.stop()
        _state.value = AbsPlayState()
        scope.cancel()
    }

    /** Speichert die letzte Position [ct] von [dur] und schließt dann die Sitzung [sessionId]. */
    private suspend fun closeSession(client: AbsClient, itemId: String, ct: Double, dur: Double, sessionId: String) {
        // Saves the position before closing the session.
        client.saveProgress(itemId, ct, dur)
        client.closeSession(sessionId)
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun findChapterIdx(chapters: List<AbsChapter>, time: Double): Int =
        if (chapters.isEmpty()) 0 else chapters.indexOfLast { it.start <= time }.coerceAtLeast(0)

    /**
     * For track offsets 0 and 3600, time 4000 gives (1, 400). An empty list passes the time
     * through as the offset of track 0.
     */
    private fun findTrack(tracks: List<AbsAudioTrack>, globalTime: Double): Pair<Int, Double> {
        if (tracks.isEmpty()) return 0 to globalTime
        val idx = tracks.indexOfLast { it.startOffset <= globalTime }.coerceAtLeast(0)
        val localTime = (globalTime - tracks[idx].startOffset).coerceAtLeast(0.0)
        return idx to localTime
    }
}
