/*
 * Builds the app's single navigation graph and wires every route to a screen entry point. Most of
 * these entry points are built once per navController, or once per absClient for books, and then
 * invoked with the animation scope and back-stack entry. Shared values reach them as State
 * holders, so the objects keep working after later recompositions: player state and callbacks go
 * through rememberUpdatedState, and parent-owned flags go through ForwardingState. The transitions
 * pick a slide direction from the relative order of top-level tabs.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.NavHost
import androidx.navigation.navArgument

import com.lannevex.app.getApp
import com.lannevex.app.api.AbsClient
import com.lannevex.app.api.AbsLibraryItem
import com.lannevex.app.api.model.Song
import com.lannevex.app.player.AbsPlayerController
import com.lannevex.app.player.PlayerController
import com.lannevex.app.player.PlayerState

/**
 * Der eine NavHost der App. Die Ziele sind die Destination- und Content-Klassen, die die Screens mit
 * Callbacks versorgen. Wo diese einen MutableState erwarten (Kontextmenü-Song, Benachrichtigungen,
 * Overlay-Zurück, Hörbuch-Auswahl), leitet ein [ForwardingState] Schreibzugriffe an die Callbacks
 * von AppNavigation weiter; der Zustand selbst bleibt dort, außerhalb des NavHost.
 */
@Composable
fun AppNavHost(
    navController: NavHostController,
    padding: PaddingValues,
    player: PlayerController,
    playerState: PlayerState,
    absClient: AbsClient?,
    absPlayerController: AbsPlayerController,
    selectedAbsItem: AbsLibraryItem?,
    onSelectAbsItem: (AbsLibraryItem?) -> Unit,
    onOpenAbsPlayer: () -> Unit,
    homeRefreshKey: Int,
    coverUrl: (String) -> String,
    onToggleStar: (String, Boolean) -> Unit,
    onSongMenu: (Song) -> Unit,
    onOpenNotifications: () -> Unit,
    onExploreOverlayBack: ((() -> Unit)?) -> Unit,
) {
    // The scope belongs to this composition, so coroutines that destinations launch through it are
    // cancelled when AppNavHost leaves the composition.
    val repo = getApp(LocalContext.current).repository
    val scope = rememberCoroutineScope()
    // The holder itself is passed to the destinations, not its value, so objects remembered once
    // still read the newest playerState.
    val playerStateHolder = rememberUpdatedState(playerState)
    // Reading intValue in HomeRouteContent recomposes HomeScreen when the key is bumped.
    val refreshKey = remember { mutableIntStateOf(homeRefreshKey) }.apply { intValue = homeRefreshKey }
    // These delegated reads let the lambdas inside the remembered ForwardingStates below call the
    // latest parameters. A plain capture would freeze the callbacks from the first composition.
    val selected by rememberUpdatedState(selectedAbsItem)
    val songMenu by rememberUpdatedState(onSongMenu)
    val openNotifications by rememberUpdatedState(onOpenNotifications)
    val overlayBack by rememberUpdatedState(onExploreOverlayBack)
    val selectAbs by rememberUpdatedState(onSelectAbsItem)
    val openAbsPlayer by rememberUpdatedState(onOpenAbsPlayer)
    // Reads always return null, so the screen never sees a menu as open. Writing a song calls
    // songMenu with it, and writing null is dropped.
    val contextMenuSong = remember { ForwardingState<Song?>({ null }) { song -> song?.let { songMenu(it) } } }
    // Only true is forwarded. Reads stay false, so the next write of true opens the notifications
    // again.
    val showNotifications = remember { ForwardingState({ false }) { if (it) openNotifications() } }
    // Every write, including null, is forwarded, so the parent can both set and clear the overlay
    // handler.
    val exploreOverlayBack = remember { ForwardingState<(() -> Unit)?>({ null }) { overlayBack(it) } }
    // Unlike the states above, reads return the parent's current selection. After selectAbs
    // updates AppNavigation, the next recomposition reads the new item.
    val selectedAbs = remember { ForwardingState({ selected }) { selectAbs(it) } }
    // Only true is forwarded, to open the audiobook player. Reads stay false because the open
    // state lives in the parent.
    val showAbsPlayer = remember { ForwardingState({ false }) { if (it) openAbsPlayer() } }

    // Keying on navController rebuilds these objects only if the controller instance changes.
    // refreshKey is passed as the state object, so later bumps still reach the screen.
    val home = remember(navController) { HomeRouteContent(repo, navController, scope, player, refreshKey, showNotifications) }
    val explore = remember(navController) {
        ExploreDestination(repo, player, navController, playerStateHolder, contextMenuSong, exploreOverlayBack)
    }
    val importer = remember(navController) { ImporterDestination(navController) }
    val starred = remember(navController) { StarredDestination(repo, player, scope, navController, playerStateHolder, contextMenuSong) }
    val artistNews = remember(navController) { ArtistNewsDestination(navController) }
    // Keyed on absClient instead of navController, so a new or newly non-null client yields a
    // fresh BooksDestination.
    val books = remember(absClient) { BooksDestination(absClient, absPlayerController, selectedAbs, showAbsPlayer) }
    val settings = remember(navController) { SettingsDestination(navController) }
    val stats = remember(navController) { StatsDestination(repo, navController) }
    val compare = remember(navController) { CompareRouteContent(repo, navController) }
    val album = remember(navController) { AlbumDestination(repo, player, scope, navController, playerStateHolder, contextMenuSong) }
    val artist = remember(navController) { ArtistDestination(repo, player, navController, scope, playerStateHolder, contextMenuSong) }
    val genre = remember(navController) { GenreSongsContent(repo, player, scope, navController, playerStateHolder, contextMenuSong) }
    val genres = remember(navController) { GenreListContent(navController, scope, repo, player) }

    // Transitions take dir = +1 or -1 only when both routes have a non-negative top-level index
    // and differ. For example, going from index 1 to index 3 gives dir 1: the new tab slides in
    // from the right by its full width, and the old one slides out left by its full width. For
    // other moves, a push brings the new screen in from the right while the old one shifts a third
    // of its width left. A pop mirrors this, with the returning screen coming from a third left
    // and the leaving one sliding fully right.
    NavHost(
        navController = navController,
        startDestination = TopLevel.HOME.route,
        modifier = Modifier.padding(padding),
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
        // Calls the remembered object with the AnimatedContentScope receiver and the back-stack
        // entry.
        composable(TopLevel.HOME.route) { home(this, it) }
        // Called directly instead of through a remembered object, so its arguments are read fresh
        // on each composition.
        composable(TopLevel.LIBRARY.route) { LibraryDestination(it, repo, navController, player) }
        // The explore screen handles back for its overlays itself and never calls the
        // setOverlayBack it gets, so exploreOverlayBack stays unset.
        composable(TopLevel.ERKUNDEN.route) { explore.invoke(this, it) }
        composable("importer") { importer.invoke(this, it) }
        composable(TopLevel.STARRED.route) { starred.invoke(this, it) }
        composable("artist-news") { artistNews(this, it) }
        // The book list or detail follows selectedAbsItem, which AppNavigation holds, so the
        // player it drives can stay open across tab switches.
        composable(TopLevel.ABS.route) { books(this, it) }
        composable(TopLevel.SETTINGS.route) { settings(this, it) }
        composable("stats") { stats(this, it) }
        composable("compare") { compare(this, it) }
        // The ids are String arguments; the ViewModels read them from their SavedStateHandle.
        composable("album/{albumId}", arguments = listOf(navArgument("albumId") { type = NavType.StringType }), content = album.content)
        composable("artist/{artistId}", arguments = listOf(navArgument("artistId") { type = NavType.StringType }), content = artist.content)
        // Built inline on each composition of the entry, with the shared scope and the
        // contextMenuSong forwarder.
        composable("playlist/{playlistId}", arguments = listOf(navArgument("playlistId") { type = NavType.StringType })) {
            PlaylistDetailDestination(it, repo, player, scope, navController, playerStateHolder, contextMenuSong)
        }
        // Gets no contextMenuSong, so this screen has no path to the song menu through this graph.
        composable("offline/{groupId}", arguments = listOf(navArgument("groupId") { type = NavType.StringType })) {
            OfflineDetailDestination(it, repo, player, navController, playerStateHolder)
        }
        // The genre name travels as a path segment, so the caller must make it valid inside a
        // route.
        composable("genre/{genreName}", arguments = listOf(navArgument("genreName") { type = NavType.StringType })) {
            genre(this, it)
        }
        // The list route has no argument, and selecting a genre is expected to navigate to
        // genre/{genreName}.
        composable("genres") { genres(this, it) }
    }
}

/** Ein MutableState, der liest und schreibt, was die zwei Funktionen vorgeben. */
private class ForwardingState<T>(private val read: () -> T, private val write: (T) -> Unit) : MutableState<T> {
    /**
     * There is no backing field. Each get calls read, so a value just written is not echoed back
     * unless read returns it.
     */
    override var value: T
        get() = read()
        set(v) = write(v)
    /**
     * Kotlin destructuring (val (v, set) = state) goes through these two methods, giving the
     * current read and the forwarding setter.
     */
    override fun component1(): T = value
    /**
     * Returns write itself, so a setter obtained by destructuring forwards exactly like assigning
     * value.
     */
    override fun component2(): (T) -> Unit = write
}
