/*
 * Builds the composable body for the artist detail route. It turns repository, player and
 * navigation calls into callbacks and passes them, with the current player state, to
 * ArtistDetailScreen. The class keeps no state of its own. The contextMenuSong holder it receives
 * is handed unchanged to ArtistShowContextMenu.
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

import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.player.PlayerController
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.screen.ArtistDetailScreen

import kotlinx.coroutines.CoroutineScope

/** 艺术家详情页入口:构造所有回调后传给 ArtistDetailScreen */
class ArtistDestination(
    private val repo: MusicRepository,
    private val player: PlayerController,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val playerState: State<PlayerState>,
    private val contextMenuSong: MutableState<Song?>,
) {
    /**
     * Each callback is wrapped in remember, keyed on the objects it captures, so
     * ArtistDetailScreen gets the same lambda instance across recompositions until a key changes.
     * Reading state through by makes this body recompose when playerState changes. The routes are
     * built by interpolation, so album id 7 gives album/7 and artist id 42 gives artist/42.
     * toggleStar passes song.starred != null as the current starred flag.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val coverUrlOf: (String) -> String? =
            remember(repo) { { id -> coverUrl(repo, id) } }

        val state by playerState
        val playSongs: (List<Song>, Int) -> Unit =
            remember(player) { { songs, idx -> player.playSongs(songs, idx) } }

        val onAlbumClick: (Album) -> Unit =
            remember(navController) { { album -> navController.navigate("album/${album.id}") } }
        val toggleStar: (Song) -> Unit =
            remember(repo, scope) {
                { song -> starToggle(repo, scope, song.id, song.starred != null) }
            }
        val onContextMenu = remember { ArtistShowContextMenu(contextMenuSong) }
        val onArtistClick: (String) -> Unit =
            remember(navController) { { artistId -> navController.navigate("artist/$artistId") } }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        ArtistDetailScreen(
            coverUrlOf = coverUrlOf,
            state = state,
            playSongs = playSongs,
            onAlbumClick = onAlbumClick,
            toggleStar = toggleStar,
            onContextMenu = onContextMenu,
            onArtistClick = onArtistClick,
            onBack = onBack,
        )
    }
}
