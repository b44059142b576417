/*
 * Shows ImporterScreen and lets it leave by popping the shared navigation back stack.
 */
package com.lannevex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lannevex.app.ui.screen.ImporterScreen

class ImporterDestination(
    private val navController: NavHostController
) {

    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The declared () -> Unit type discards the Boolean that popBackStack returns.
        val onBack: () -> Unit = { navController.popBackStack() }

        ImporterScreen(onBack)
    }
}
