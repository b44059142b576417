/*
 * Creates a playlist that holds only the given song and tells the user in a short toast whether it
 * worked.
 */
package com.lannevex.app.ui

import android.content.Context
import android.widget.Toast
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.MusicRepository

internal suspend fun createPlaylistCoroutine(repo: MusicRepository, name: String, song: Song, context: Context) {
    // Exceptions are caught here, so a failed create only shows its message and returns normally.
    runCatching { repo.createPlaylist(name, listOf(song.id)) }
        .onSuccess {
            Toast.makeText(context, "✓ Playlist \"$name\" erstellt", Toast.LENGTH_SHORT).show()
        }
        .onFailure { e ->
            Toast.makeText(context, "Fehler: ${e.message}", Toast.LENGTH_SHORT).show()
        }
}
