/*
 * Shows the listening stats screen: covers are looked up through the repository, back pops the
 * stack, and artist or album taps push their routes.
 */
package com.lannevex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lannevex.app.data.MusicRepository
import com.lannevex.app.ui.screen.StatsScreen

class StatsDestination(private val repository: MusicRepository, private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        StatsScreen(
            coverUrl = { id -> coverUrl(repository, id) },
            onBack = { navController.popBackStack() },
            onArtistClick = { id -> navController.navigate("artist/$id") },
            onAlbumClick = { id -> navController.navigate("album/$id") }
        )
    }
}
