/*
 * Shows the artist news screen for this route: back pops the current entry off the back stack, and
 * tapping an artist pushes that artist's page.
 */
package com.lannevex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lannevex.app.ui.screen.ArtistNewsScreen

class ArtistNewsDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        ArtistNewsScreen(
            onBack = { navController.popBackStack() },
            onArtistClick = { id ->
                navController.navigate("artist/$id")
            }
        )
    }
}
