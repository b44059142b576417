/*
 * Builds the composable body for the album detail route. It turns repository, player and
 * navigation calls into callbacks and passes them, with the current player state, to AlbumScreen.
 * The class keeps no state of its own. The contextMenuSong holder it receives is handed unchanged
 * to AlbumShowContextMenu.
 */
package com.lannevex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lannevex.app.api.model.Song
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.player.PlayerController
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.screen.AlbumScreen

import kotlinx.coroutines.CoroutineScope

/** 专辑详情页入口:构造所有回调后传给 AlbumScreen */
class AlbumDestination(
    private val repo: MusicRepository,
    private val player: PlayerController,
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val playerState: State<PlayerState>,
    private val contextMenuSong: MutableState<Song?>,
) {
    /**
     * Each callback is wrapped in remember, keyed on the objects it captures, so AlbumScreen gets
     * the same lambda instance across recompositions until a key changes. Reading state through by
     * makes this body recompose when playerState changes. toggleStar passes song.starred != null
     * as the current starred flag. onArtistClick builds its route by interpolation, so id 42 gives
     * artist/42.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val coverUrlOf: (String) -> String? =
            remember(repo) { { id -> coverUrl(repo, id) } }

        val state by playerState
        val playSongs: (List<Song>, Int) -> Unit =
            remember(player) { { songs, idx -> player.playSongs(songs, idx) } }

        val toggleStar: (Song) -> Unit =
            remember(repo, scope) {
                { song -> starToggle(repo, scope, song.id, song.starred != null) }
            }
        val onContextMenu = remember { AlbumShowContextMenu(contextMenuSong) }
        val onArtistClick: (String) -> Unit =
            remember(navController) { { artistId -> navController.navigate("artist/$artistId") } }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        AlbumScreen(
            coverUrlOf = coverUrlOf,
            state = state,
            playSongs = playSongs,
            toggleStar = toggleStar,
            onContextMenu = onContextMenu,
            onArtistClick = onArtistClick,
            onBack = onBack,
        )
    }
}
