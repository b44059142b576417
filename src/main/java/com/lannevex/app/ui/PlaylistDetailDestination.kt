/*
 * Feeds PlaylistDetailScreen the current player state plus remembered callbacks for playback,
 * starring, the song context menu and back navigation. The arguments are positional, so their
 * order must match the screen's parameters.
 */
package com.lannevex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.player.PlayerController
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.screen.PlaylistDetailScreen
import kotlinx.coroutines.CoroutineScope

@Composable
fun AnimatedContentScope.PlaylistDetailDestination(
    backStackEntry: NavBackStackEntry,
    repository: MusicRepository,
    player: PlayerController,
    scope: CoroutineScope,
    navController: NavHostController,
    playerStateDelegate: State<PlayerState>,
    contextMenuSong: MutableState<Song?>,
) {
    val coverUrl = remember(repository) { { id: String -> coverUrl(repository, id) } }
    val playerState = playerStateDelegate.value
    val onPlaySongs = remember(player) {
        { songs: List<Song>, idx: Int -> player.playSongs(songs, idx) }
    }
    // The last argument is true when the song has a non-null starred value, which tells starToggle
    // the current state.
    val onStarToggle = remember(repository, scope) {
        { song: Song -> starToggle(repository, scope, song.id, song.starred != null) }
    }
    // With no key, this object is built once while the destination stays composed and keeps the
    // first contextMenuSong it received.
    val onContextMenu = remember { ShowContextMenuFunction(contextMenuSong) }
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    // Does the same as onBack: each pops one entry off navController's back stack.
    val onNavigateUp: () -> Unit = remember(navController) { { navController.popBackStack() } }
    PlaylistDetailScreen(
        coverUrl,
        playerState,
        onPlaySongs,
        onStarToggle,
        onContextMenu,
        onBack,
        onNavigateUp,
    )
}
