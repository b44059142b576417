/*
 * A named (Song) -> Unit that passes each song, with its held state, to showContextMenu.
 */
package com.lannevex.app.ui

import androidx.compose.runtime.MutableState
import com.lannevex.app.api.model.Song

internal class ShowContextMenuFunction(private val contextMenuSong: MutableState<Song?>) : (Song) -> Unit {
    override fun invoke(song: Song) {
        showContextMenu(contextMenuSong, song)
    }
}
