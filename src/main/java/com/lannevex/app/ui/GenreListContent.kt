/*
 * Builds the genre list destination and wires its callbacks to navigation, a coroutine scope, the
 * repository and the player. The class holds these collaborators and is called as a composable
 * with an animation scope and back stack entry, neither of which it uses. Tapping a genre
 * navigates to a route carrying the encoded genre value, and playing a genre loads its songs in
 * the background before starting playback.
 */
package com.lannevex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.player.PlayerController
import com.lannevex.app.ui.screen.GenreListScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GenreListContent(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val repository: MusicRepository,
    private val player: PlayerController,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        GenreListScreen(
            onGenreClick = { genre ->
                navController.navigate("genre/${encodeRoute(genre.value)}")
            },
            onGenrePlay = { genre ->
                scope.launch {
                    // Failures while loading the genre's songs are ignored.
                    runCatching {
                        val songs = repository.getSongsByGenre(genre.value)
                        // An empty song list starts no playback, and -1 is passed to playSongs as
                        // the start index unchanged.
                        if (songs.isNotEmpty()) player.playSongs(songs, -1)
                    }
                }
            },
            onBack = { navController.popBackStack() },
        )
    }
}
