/*
 * Connects the home screen to the repository, the player, navigation and two pieces of shared
 * Compose state. Browse actions push album, genre or genres routes. Play actions launch coroutines
 * in scope that fetch songs from repo and pass them to player. Notifications open by setting
 * showNotifications to true, and server settings open through a top-level navigation that saves
 * and restores state.
 */
package com.lannevex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.player.PlayerController
import com.lannevex.app.ui.screen.HomeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Home route content. */
class HomeRouteContent(
    private val repo: MusicRepository,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val player: PlayerController,
    private val homeRefreshKey: MutableIntState,
    private val showNotifications: MutableState<Boolean>,
) {
    /**
     * Neither parameter is read, so the screen depends only on the state held by the constructor.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Reading intValue during composition subscribes to it, so incrementing homeRefreshKey
        // elsewhere recomposes HomeScreen with the new key.
        HomeScreen(
            refreshKey = homeRefreshKey.intValue,
            coverUrl = { album -> coverUrl(repo, album.coverArt) },
            onAlbumClick = { album -> navController.navigate("album/${album.id}") },
            onPlayAlbum = { album ->
                scope.launch {
                    // Failures are ignored.
                    runCatching {
                        // The album summary is reloaded in full to get its songs. An exception
                        // here or in playSongs is caught by runCatching and ends the coroutine
                        // quietly.
                        val full = repo.getAlbum(album.id)
                        // An album with no songs starts no playback.
                        if (full.song.isNotEmpty()) player.playSongs(full.song, 0)
                    }
                }
            },
            onGenreClick = { genre -> navController.navigate("genre/${encodeRoute(genre.value)}") },
            onPlayGenre = { genre ->
                scope.launch {
                    // Failures are ignored.
                    runCatching {
                        // The genre is passed by its raw value, while navigation to the genre
                        // route passes it through encodeRoute.
                        val songs = repo.getSongsByGenre(genre.value)
                        // An empty genre leaves the player untouched. This call passes -1 as the
                        // second argument, where the album path passes 0.
                        if (songs.isNotEmpty()) player.playSongs(songs, -1)
                    }
                }
            },
            onAllGenres = { navController.navigate("genres") },
            onOpenNotifications = { showNotifications.value = true },
            onOpenServerSettings = {
                navController.navigate(TopLevel.SETTINGS.route) {
                    // Pops back to the graph's start destination and saves the state of the popped
                    // entries.
                    popUpTo(navController.graph.startDestinationId) { saveState = true }
                    // Prevents a second Settings entry when it is already on top.
                    launchSingleTop = true
                    // Restores any state saved earlier for this route.
                    restoreState = true
                }
            },
        )
    }
}
