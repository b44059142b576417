/*
 * Adapts the shared contextMenuSong holder into a plain (Song) -> Unit callback.
 */
package com.lannevex.app.ui

import androidx.compose.runtime.MutableState

import com.lannevex.app.api.model.Song

/** 专辑详情页"显示歌曲操作菜单"回调 */
class AlbumShowContextMenu(private val contextMenuSong: MutableState<Song?>) : (Song) -> Unit {
    /**
     * Delegates to the top-level showContextMenu with the held state.
     */
    override fun invoke(song: Song) = showContextMenu(contextMenuSong, song)
}
