/*
 * Renders the song list for one genre, reading the genre name from the back stack entry and giving
 * the screen callbacks bound to shared collaborators. Player state is read from a State during
 * composition, so the screen recomposes when it changes. Opening a context menu writes the chosen
 * song into the shared MutableState.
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
import com.lannevex.app.ui.screen.GenreSongsScreen
import kotlinx.coroutines.CoroutineScope

internal class GenreSongsContent(
    private val repository: MusicRepository,
    private val player: PlayerController,
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val playerState: State<PlayerState>,
    private val contextMenuSong: MutableState<Song?>,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the arguments bundle or the key is missing, the genre name is empty rather than null.
        val genreName = entry.arguments?.getString("genreName").orEmpty()
        // The context menu callback is remembered, so the same instance survives recomposition.
        // The star toggle passes whether the song is currently starred.
        GenreSongsScreen(
            genreName = genreName,
            getCoverArtUrl = { coverUrl(repository, it) },
            playerState = playerState.value,
            onSongClick = { list, idx -> player.playSongs(list, idx) },
            onStarToggle = { song -> starToggle(repository, scope, song.id, song.starred != null) },
            onContextMenu = remember { ShowContextMenuFunction(contextMenuSong) },
            onBack = { navController.popBackStack() },
        )
    }
}
