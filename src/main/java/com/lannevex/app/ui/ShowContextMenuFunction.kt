package com.lannevex.app.ui

import androidx.compose.runtime.MutableState
import com.lannevex.app.api.model.Song

// Stable function reference that opens the context menu for the given song.
internal class ShowContextMenuFunction(
    private val contextMenuSong: MutableState<Song>,
) : (Song) -> Unit {
    /**
     * Being a class rather than a lambda gives a fixed type that is built once per remember.
     */
    override fun invoke(song: Song) {
        appNavigationShowContextMenu(contextMenuSong, song)
    }
}
