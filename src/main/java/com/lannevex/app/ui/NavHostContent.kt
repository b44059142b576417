package com.lannevex.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.NavHost
import androidx.navigation.navArgument

import com.lannevex.app.api.AbsClient
import com.lannevex.app.api.AbsLibraryItem
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.player.AbsPlayerController
import com.lannevex.app.player.PlayerController
import com.lannevex.app.player.PlayerState

import kotlinx.coroutines.CoroutineScope

/**
 * Screens that own no state get it passed in from the caller as MutableState holders. Writes such
 * as contextMenuSong or showNotifications land outside the NavHost and outlive the current back
 * stack entry.
 */
@Composable
private fun NavHostContent(
    innerPadding: PaddingValues,
    navController: NavHostController,
    repo: MusicRepository,
    scope: CoroutineScope,
    player: PlayerController,
    playerState: State<PlayerState>,
    absClient: AbsClient,
    absPlayerController: AbsPlayerController?,
    homeRefreshKey: MutableIntState,
    showNotifications: MutableState<Boolean>,
    contextMenuSong: MutableState<Song?>,
    exploreOverlayBack: MutableState<(() -> Unit)?>,
    selectedAbsItem: MutableState<AbsLibraryItem?>,
    showAbsPlayer: MutableState<Boolean>
) {
    // Direction is +1 when the target tab sits after the source in topLevelIndex order and -1 when
    // it sits before. It is 0 when either route is not a top-level tab or both are the same tab,
    // since topLevelIndex gives a negative value for routes it does not know. The offset lambdas
    // get the full width, so dir * it starts a forward tab one screen to the right and -dir * it
    // sends the old one a screen to the left.
    NavHost(
        navController = navController,
        startDestination = TopLevel.HOME.route,
        modifier = Modifier.padding(innerPadding),
        // Between two different top-level tabs the slide direction follows their order
        enterTransition = {
            val from = topLevelIndex(initialState.destination.route)
            val to = topLevelIndex(targetState.destination.route)
            val dir = if (from >= 0 && to >= 0 && from != to) (if (to > from) 1 else -1) else 0
            if (dir != 0)
                slideInHorizontally(tween(280, easing = FastOutSlowInEasing)) { dir * it } +
                    fadeIn(tween(200))
            else
                slideInHorizontally(tween(280, easing = FastOutSlowInEasing)) { it } +
                    fadeIn(tween(200))
        },
        exitTransition = {
            val from = topLevelIndex(initialState.destination.route)
            val to = topLevelIndex(targetState.destination.route)
            val dir = if (from >= 0 && to >= 0 && from != to) (if (to > from) 1 else -1) else 0
            if (dir != 0)
                slideOutHorizontally(tween(280, easing = FastOutSlowInEasing)) { -dir * it } +
                    fadeOut(tween(180))
            else
                slideOutHorizontally(tween(280, easing = FastOutSlowInEasing)) { -it / 3 } +
                    fadeOut(tween(180))
        },
        popEnterTransition = {
            val from = topLevelIndex(initialState.destination.route)
            val to = topLevelIndex(targetState.destination.route)
            val dir = if (from >= 0 && to >= 0 && from != to) (if (to > from) 1 else -1) else 0
            if (dir != 0)
                slideInHorizontally(tween(280, easing = FastOutSlowInEasing)) { dir * it } +
                    fadeIn(tween(200))
            else
                slideInHorizontally(tween(280, easing = FastOutSlowInEasing)) { -it / 3 } +
                    fadeIn(tween(200))
        },
        popExitTransition = {
            val from = topLevelIndex(initialState.destination.route)
            val to = topLevelIndex(targetState.destination.route)
            val dir = if (from >= 0 && to >= 0 && from != to) (if (to > from) 1 else -1) else 0
            if (dir != 0)
                slideOutHorizontally(tween(280, easing = FastOutSlowInEasing)) { -dir * it } +
                    fadeOut(tween(180))
            else
                slideOutHorizontally(tween(280, easing = FastOutSlowInEasing)) { it } +
                    fadeOut(tween(180))
        }
    ) {
        // refreshKey is read as intValue while this destination composes, so bumping
        // homeRefreshKey recomposes HomeScreen with the new value.
        composable(TopLevel.HOME.route) {
            HomeScreen(
                repo = repo,
                navController = navController,
                scope = scope,
                player = player,
                refreshKey = homeRefreshKey.intValue,
                onShowNotifications = { showNotifications.value = true }
            )
        }
        composable(TopLevel.LIBRARY.route) {
            LibraryScreen(repo = repo, navController = navController, player = player)
        }
        // exploreOverlayBack is passed as the holder itself, not its value, so ExploreScreen can
        // set or clear a back handler that code outside the NavHost reads.
        composable(TopLevel.ERKUNDEN.route) {
            ExploreScreen(repo = repo, player = player, navController = navController, playerState = playerState,
                onShowContextMenu = { song -> contextMenuSong.value = song },
                exploreOverlayBack = exploreOverlayBack)
        }
        // This and the other string routes are not TopLevel entries. topLevelIndex does not match
        // them, so moving to or from them always takes the dir 0 push and pop animation.
        composable("importer") {
            ImporterScreen(navController = navController)
        }
        composable(TopLevel.STARRED.route) {
            StarredScreen(repo = repo, player = player, scope = scope, navController = navController,
                playerState = playerState,
                onShowContextMenu = { song -> contextMenuSong.value = song })
        }
        composable("artist-news") {
            com.lannevex.app.ui.ArtistNewsScreen(navController = navController)
        }
        // AbsScreen reads and writes selectedAbsItem and showAbsPlayer in place, and the player
        // they drive can stay open across tab switches. absPlayerController may be null, and
        // AbsScreen receives it as is.
        composable(TopLevel.ABS.route) {
            AbsScreen(
                client = absClient,
                absPlayerController = absPlayerController,
                selectedItem = selectedAbsItem,
                showPlayer = showAbsPlayer
            )
        }
        composable(TopLevel.SETTINGS.route) {
            SettingsScreen(navController = navController)
        }
        composable("stats") {
            StatsScreen(repo = repo, navController = navController)
        }
        composable("compare") {
            com.lannevex.app.ui.CompareScreen(repo = repo, navController = navController)
        }
        // The id is declared as a String argument, but AlbumScreen is not handed it here. The
        // screen has to read it from the back stack entry itself. The same holds for the artist,
        // playlist, offline and genre routes below.
        composable("album/{albumId}", arguments = listOf(navArgument("albumId") { type = NavType.StringType })) {
            AlbumScreen(repo = repo, player = player, scope = scope,
                navController = navController,
                playerState = playerState,
                onShowContextMenu = { song -> contextMenuSong.value = song })
        }
        composable("artist/{artistId}", arguments = listOf(navArgument("artistId") { type = NavType.StringType })) {
            ArtistScreen(repo = repo, player = player, navController = navController, scope = scope,
                playerState = playerState,
                onShowContextMenu = { song -> contextMenuSong.value = song })
        }
        composable("playlist/{playlistId}", arguments = listOf(navArgument("playlistId") { type = NavType.StringType })) {
            PlaylistScreen(repo = repo, player = player, scope = scope,
                navController = navController,
                playerState = playerState,
                onShowContextMenu = { song -> contextMenuSong.value = song })
        }
        composable("offline/{groupId}", arguments = listOf(navArgument("groupId") { type = NavType.StringType })) {
            OfflineScreen(repo, player, navController, playerState)
        }
        composable("genre/{genreName}", arguments = listOf(navArgument("genreName") { type = NavType.StringType })) {
            GenreScreen(repo = repo, player = player, scope = scope,
                navController = navController,
                playerState = playerState,
                onShowContextMenu = { song -> contextMenuSong.value = song })
        }
        composable("genres") {
            GenresScreen(navController = navController, scope = scope, repo = repo, player = player)
        }
    }
}
