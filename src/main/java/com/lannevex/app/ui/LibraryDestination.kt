/*
 * Turns library screen taps into actions: albums, artists, playlists and offline groups navigate
 * by route, and song lists start playback. Each lambda is remembered under the object it captures,
 * so it is rebuilt only when that object changes.
 */
package com.lannevex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.Artist
import com.lannevex.app.api.model.Playlist
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.offline.DownloadGroupEntity
import com.lannevex.app.player.PlayerController
import com.lannevex.app.ui.screen.LibraryScreen

@Composable
fun AnimatedContentScope.LibraryDestination(
    backStackEntry: NavBackStackEntry,
    repository: MusicRepository,
    navController: NavHostController,
    player: PlayerController,
) {
    val coverUrl = remember(repository) { { id: String -> coverUrl(repository, id) } }
    // Routes carry only the id: an album with id "42" navigates to "album/42". Artists and
    // playlists follow the same pattern.
    val onAlbum = remember(navController) {
        { album: Album -> navController.navigate("album/${album.id}") }
    }
    val onArtist = remember(navController) {
        { artist: Artist -> navController.navigate("artist/${artist.id}") }
    }
    val onPlaylist = remember(navController) {
        { pl: Playlist -> navController.navigate("playlist/${pl.id}") }
    }
    val onPlaySongs = remember(player) {
        { songs: List<Song>, idx: Int -> player.playSongs(songs, idx) }
    }
    // Unlike the other ids, the group id goes through encodeRoute before it is placed in the path.
    val onOpenOfflineGroup = remember(navController) {
        { group: DownloadGroupEntity ->
            navController.navigate("offline/${encodeRoute(group.groupId)}")
        }
    }
    // The arguments are positional, so their order must match LibraryScreen's parameters.
    LibraryScreen(
        coverUrl, onAlbum, onArtist, onPlaylist, onPlaySongs, onOpenOfflineGroup,
    )
}
