/*
 * Connects the compare screen to navigation and the repository. CompareScreen gets a cover lookup
 * built on repo, plus callbacks that pop the back stack or push the artist/{id} and album/{id}
 * routes on navController.
 */
package com.lannevex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.ui.screen.CompareScreen

/** Compare route content. */
class CompareRouteContent(
    private val repo: MusicRepository,
    private val navController: NavHostController,
) {
    /**
     * As an operator invoke, an instance can be called like a composable function. Neither
     * parameter is read.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        CompareScreen(
            coverUrl = { id -> coverUrl(repo, id) },
            onBack = { navController.popBackStack() },
            onArtistClick = { id -> navController.navigate("artist/$id") },
            onAlbumClick = { id -> navController.navigate("album/$id") },
        )
    }
}
