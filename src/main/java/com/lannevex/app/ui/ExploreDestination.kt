/*
 * Wires ExploreScreen to the rest of the app by building one callback per screen action and
 * passing them in a single composable call. Playback requests go to PlayerController. Opening an
 * album, artist or the importer turns into a route navigation on the shared NavHostController. The
 * context-menu song and the overlay-back action are written into MutableState holders that the
 * caller owns, so whoever else reads those holders sees the change.
 */
package com.lannevex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.Artist
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.player.PlayerController
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.screen.ExploreScreen

class ExploreDestination(
    private val repo: MusicRepository,
    private val player: PlayerController,
    private val navController: NavHostController,
    private val playerState: State<PlayerState>,
    private val contextMenuSong: MutableState<Song?>,
    private val exploreOverlayBack: MutableState<(() -> Unit)?>
) {

    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val coverUrl: (String) -> String = { id -> coverUrl(repo, id) }
        // Reading .value inside the composable subscribes invoke to this State, so a PlayerState
        // change recomposes it and hands ExploreScreen the new snapshot; the local name shadows
        // the field, hence the this prefix.
        val playerState = this.playerState.value
        val onPlaySongs: (List<Song>, Int) -> Unit = { list, index -> player.playSongs(list, index) }
        // The route is built from the id, e.g. an album with id 42 gives album/42; each call
        // pushes a new back stack entry, as does the artist route below.
        val onAlbumOpen: (Album) -> Unit = { album -> navController.navigate("album/${album.id}") }
        val onArtistOpen: (Artist) -> Unit = { artist -> navController.navigate("artist/${artist.id}") }
        val showContextMenu: (Song) -> Unit = { song -> showContextMenu(contextMenuSong, song) }
        // Would store an overlay-close action for AppNavigation's back handling; ExploreScreen
        // does not call it, as it handles back for its overlays itself.
        val setOverlayBack: (() -> Unit) -> Unit = { back -> exploreOverlayBack.value = back }
        val onOpenImporter = { navController.navigate("importer") }
        ExploreScreen(
            coverUrl,
            playerState,
            onPlaySongs,
            onAlbumOpen,
            onArtistOpen,
            showContextMenu,
            setOverlayBack,
            onOpenImporter
        )
    }
}
