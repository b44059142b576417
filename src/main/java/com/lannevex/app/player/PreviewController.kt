package com.lannevex.app.player

import android.media.MediaPlayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class PreviewController {
    private var mp: MediaPlayer? = null
    /** Laden und Positionsabfrage der zuletzt gestarteten Vorschau; [stop] bricht sie ab. */
    private var loadJob: Job? = null
    private val _state = MutableStateFlow(PreviewState())
    val state: StateFlow<PreviewState> = _state
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun toggle(trackId: Long, url: String, title: String, artist: String, artworkUrl: String?) {
        val cur = _state.value
        when {
            // A second tap on the playing track pauses it, and a tap on the paused track resumes
            // the same player.
            cur.trackId == trackId && cur.isPlaying -> pause()
            // mp stays null until prepare finishes, so a tap after a failed load starts over; a
            // tap during loading pauses it (first branch), and the loaded player then waits.
            cur.trackId == trackId && mp != null -> resume()
            else -> start(trackId, url, title, artist, artworkUrl)
        }
    }

    private fun start(trackId: Long, url: String, title: String, artist: String, artworkUrl: String?) {
        // Releases any earlier player first so only one preview sounds at a time.
        stop()
        // Marked playing before loading so the UI responds at once.
        _state.value = PreviewState(trackId, title, artist, artworkUrl, true)
        // Runs on the main thread like stop(), so mp is only touched there.
        loadJob = scope.launch {
            val player = MediaPlayer()
            try {
                // prepare() blocks while fetching the URL, so it runs off the main thread; a load
                // stopped or replaced meanwhile is cancelled when it returns and never plays.
                withContext(Dispatchers.IO) { player.setDataSource(url); player.prepare() }
                // A tap during loading paused the preview; the player then stays paused.
                if (_state.value.isPlaying) player.start()
                // The end of the preview stops the controller, which releases the player and
                // clears the preview state.
                player.setOnCompletionListener { this@PreviewController.stop() }
                mp = player
                _state.update { it.copy(durationMs = player.duration.toLong()) }
                // Position for the preview bar, every 500 ms while this player is the current one.
                while (mp === player) {
                    val pos = runCatching { player.currentPosition.toLong() }.getOrNull()
                    _state.update { if (mp === player && pos != null) it.copy(positionMs = pos) else it }
                    delay(500)
                }
            } catch (e: Exception) {
                // A player that never became mp is released here. A cancelled load belongs to a
                // preview that was stopped or replaced, so the newer state stays.
                if (mp !== player) runCatching { player.release() }
                if (e !is CancellationException) stop()
            }
        }
    }

    /**
     * The flag is updated even if the player call throws.
     */
    fun pause() { runCatching { mp?.pause() }; _state.update { it.copy(isPlaying = false) } }
    fun resume() { val player = mp ?: return; runCatching { player.start() }; _state.update { it.copy(isPlaying = true) } }
    fun stop() {
        loadJob?.cancel()
        runCatching { mp?.stop(); mp?.release() }
        mp = null
        _state.value = PreviewState()
    }
}
