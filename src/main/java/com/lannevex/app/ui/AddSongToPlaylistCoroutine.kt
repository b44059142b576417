/*
 * Adds one song to an existing playlist through the repository and reports the result in a short
 * toast, naming song and playlist on success or giving the exception message on failure.
 */
package com.lannevex.app.ui

import android.content.Context
import android.widget.Toast
import com.lannevex.app.api.model.Playlist
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.MusicRepository

internal suspend fun addSongToPlaylistCoroutine(repo: MusicRepository, playlist: Playlist, song: Song, context: Context) {
    // Any exception from the repository ends in the error toast instead of reaching the caller.
    runCatching { repo.addSongToPlaylist(playlist.id, song.id) }
        .onSuccess {
            Toast.makeText(context, "✓ ${song.title} → ${playlist.name}", Toast.LENGTH_SHORT).show()
        }
        .onFailure { e ->
            Toast.makeText(context, "Fehler: ${e.message}", Toast.LENGTH_SHORT).show()
        }
}
