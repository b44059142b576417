/*
 * Wraps a contextMenuSong holder as a (Song) -> Unit, so a page can take it directly.
 */
package com.lannevex.app.ui

import androidx.compose.runtime.MutableState

import com.lannevex.app.api.model.Song

/** 传给页面的 onContextMenu:记录要显示操作菜单的歌曲 */
class ShowContextMenu(private val contextMenuSong: MutableState<Song?>) : (Song) -> Unit {
    /**
     * Each call delegates to the top-level showContextMenu.
     */
    override fun invoke(song: Song) = showContextMenu(contextMenuSong, song)
}
