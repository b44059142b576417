/*
 * Keeps an app-wide observable list of import notifications, with the newest first, and tracks
 * backend import jobs until they finish. startPoll adds a pending entry. A background coroutine
 * then asks for the job status and swaps in a done or error entry under the same id. Every list
 * change except clear goes through MutableStateFlow.update, which retries on contention, so
 * concurrent edits are not lost.
 */
package com.lannevex.app.data

import com.lannevex.app.api.ImporterClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object NotificationStore {
    /**
     * SupervisorJob keeps one failing poll from cancelling the other polls running in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _items = MutableStateFlow<List<AppNotification>>(emptyList())
    val items: StateFlow<List<AppNotification>> = _items.asStateFlow()

    /**
     * Prepends the entry, so index 0 is always the most recently added one.
     */
    fun add(n: AppNotification): Unit =
        _items.update { listOf(n) + it }

    fun markAllRead(): Unit =
        _items.update { lst -> lst.map { it.copy(read = true) } }

    /** Markiert einen Eintrag als gelesen. */
    fun markRead(id: String): Unit =
        _items.update { lst -> lst.map { if (it.id == id) it.copy(read = true) else it } }

    fun remove(id: String): Unit =
        _items.update { lst -> lst.filter { it.id != id } }

    fun clear() {
        _items.value = emptyList()
    }

    fun startPoll(
        backendUrl: String,
        jobId: String,
        title: String,
        artist: String,
        navType: String = "",
        navAlbum: String = "",
        navArtist: String = "",
        navId: String = "",
    ) {
        add(AppNotification(jobId, title, artist, "pending"))
        scope.launch {
            val client = ImporterClient(backendUrl)
            try {
                // Up to 400 polls, 1.5 s apart; failed status requests are skipped
                repeat(400) {
                    delay(1500)
                    // A thrown exception or a null status skips only this round, and polling
                    // continues.
                    val st = runCatching { client.status(jobId) }.getOrNull() ?: return@repeat
                    // Any other status keeps polling. After 400 rounds, about 10 minutes, the loop
                    // ends and the entry stays pending.
                    when (st.status) {
                        "done" -> {
                            replace(
                                AppNotification(
                                    jobId, title, artist, "done", st.message ?: "Fertig!",
                                    navType = navType, navAlbum = navAlbum, navArtist = navArtist, navId = navId,
                                )
                            )
                            // The finally block still closes the client on this early exit.
                            return@launch
                        }
                        "error" -> {
                            replace(
                                AppNotification(
                                    jobId, title, artist, "error", st.message ?: "Fehler",
                                    navType = navType, navAlbum = navAlbum, navArtist = navArtist, navId = navId,
                                )
                            )
                            return@launch
                        }
                    }
                }
            } finally { client.close() }
        }
    }

    /**
     * Drops entries with the same id and puts the new one first. For example, [b, pending a]
     * becomes [done a, b].
     */
    private fun replace(n: AppNotification): Unit =
        _items.update { listOf(n) + it.filter { other -> other.id != n.id } }
}
