/*
 * Wires StarredScreen to playback, starring, navigation and the shared context-menu state,
 * building every callback anew on each composition and passing them in one call. Star toggling
 * gets the destination's own CoroutineScope. Artist and album callbacks take raw ids rather than
 * model objects. Opening followed artists sets a flag on LibraryIntent and then navigates to the
 * library route.
 */
package com.lannevex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.LibraryIntent
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.player.PlayerController
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.screen.StarredScreen
import kotlinx.coroutines.CoroutineScope

class StarredDestination(
    private val repo: MusicRepository,
    private val player: PlayerController,
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val playerState: State<PlayerState>,
    private val contextMenuSong: MutableState<Song?>
) {

    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val coverUrl: (String) -> String = { id -> coverUrl(repo, id) }
        // Subscribes this composition to PlayerState, so a player change recomposes invoke and
        // passes the fresh value to StarredScreen.
        val playerState = this.playerState.value
        val onPlaySongs: (List<Song>, Int) -> Unit = { songs, index -> player.playSongs(songs, index) }
        // this.scope is the injected CoroutineScope, since the invoke parameter named scope is the
        // AnimatedContentScope; the last argument is true exactly when song.starred is non-null.
        val onToggleStar: (Song) -> Unit = { song -> starToggle(repo, this.scope, song.id, song.starred != null) }
        val showContextMenu: (Song) -> Unit = { song -> showContextMenu(contextMenuSong, song) }
        val onArtistOpen: (String) -> Unit = { artistId -> navController.navigate("artist/$artistId") }
        val onAlbumOpen: (String) -> Unit = { albumId -> navController.navigate("album/$albumId") }
        val onOpenArtistNews = { navController.navigate("artist-news") }
        // The flag is assigned before navigate runs, so it is already set when the library route
        // is opened; the route itself carries no parameter.
        val onOpenFollowedArtists = {
            LibraryIntent.oeffneGefolgte = true
            navController.navigate(TopLevel.LIBRARY.route)
        }
        StarredScreen(
            coverUrl,
            playerState,
            onPlaySongs,
            onToggleStar,
            showContextMenu,
            onArtistOpen,
            onAlbumOpen,
            onOpenArtistNews,
            onOpenFollowedArtists
        )
    }
}
