package com.lannevex.app.ui

import androidx.compose.runtime.MutableState
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.data.StarState
import kotlinx.coroutines.CoroutineScope

/** Cover-URL für die Listen der Ziele (600 px); leer, solange keine Zugangsdaten bekannt sind. */
fun coverUrl(repo: MusicRepository, id: String?): String = repo.coverArtUrl(id, 600).orEmpty()

/** Favorit umschalten über [StarState]; [starred] ist der bisher angezeigte Zustand. */
fun starToggle(repo: MusicRepository, scope: CoroutineScope, songId: String, starred: Boolean) {
    // The current shown state goes along, so StarState can flip it rather than look it up.
    StarState.toggle(repo, scope, songId, starred)
}

/** Merkt [song] für das Kontextmenü, das AppNavigation über allen Zielen zeigt. */
fun showContextMenu(contextMenuSong: MutableState<Song?>, song: Song) {
    // Replaces any song already held, so only the latest request is kept.
    contextMenuSong.value = song
}
