/*
 * Renders the audiobook route, switching between a book list and a book detail screen through the
 * shared selectedAbsItem state rather than the navigation back stack. Picking a book stores it
 * there, and backing out of the detail screen clears it, so recomposition swaps the screens.
 * Opening the player only sets the shared showAbsPlayer flag.
 */
package com.lannevex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry

import com.lannevex.app.api.AbsClient
import com.lannevex.app.api.AbsLibraryItem
import com.lannevex.app.player.AbsPlayerController
import com.lannevex.app.ui.screen.AbsBookDetailScreen
import com.lannevex.app.ui.screen.AbsBooksScreen

class BooksDestination(
    private val absClient: AbsClient?,
    private val absPlayerController: AbsPlayerController,
    private val selectedAbsItem: MutableState<AbsLibraryItem?>,
    private val showAbsPlayer: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Without a client, this route draws nothing at all.
        if (absClient != null) {
            if (selectedAbsItem.value != null) {
                AbsBookDetailScreen(
                    client = absClient,
                    item = selectedAbsItem.value!!,
                    playerController = absPlayerController,
                    onPlayerClick = { showAbsPlayer.value = true },
                    onBack = { selectedAbsItem.value = null }
                )
            } else {
                AbsBooksScreen(
                    client = absClient,
                    onBookClick = { item -> selectedAbsItem.value = item }
                )
            }
        }
    }
}
