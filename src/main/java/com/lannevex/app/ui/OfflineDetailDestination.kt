/*
 * Wires the offline detail screen to cover lookup, playback and back navigation, and passes the
 * current player state down with remembered callbacks.
 */
package com.lannevex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.player.PlayerController
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.screen.OfflineDetailScreen

@Composable
fun AnimatedContentScope.OfflineDetailDestination(
    backStackEntry: NavBackStackEntry,
    repository: MusicRepository,
    player: PlayerController,
    navController: NavHostController,
    playerStateDelegate: State<PlayerState>,
) {
    val coverUrl = remember(repository) { { id: String -> coverUrl(repository, id) } }
    // Reading value during composition makes this destination recompose whenever the player state
    // changes.
    val playerState = playerStateDelegate.value
    val onPlaySongs = remember(player) {
        { songs: List<Song>, idx: Int -> player.playSongs(songs, idx) }
    }
    // The explicit () -> Unit type discards popBackStack's Boolean result, so the lambda fits the
    // screen's back callback.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    OfflineDetailScreen(
        coverUrl,
        playerState,
        onPlaySongs,
        onBack,
    )
}
