/*
 * Shows the settings screen and turns its two shortcuts into pushes of the "stats" and "compare"
 * routes on top of settings.
 */
package com.lannevex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.lannevex.app.ui.screen.SettingsScreen

class SettingsDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        SettingsScreen(
            onOpenStats = { navController.navigate("stats") },
            onOpenCompare = { navController.navigate("compare") }
        )
    }
}
