package com.lannevex.app.ui.screen

import androidx.compose.runtime.MutableState

import com.lannevex.app.api.AbsClient
import com.lannevex.app.api.AbsLibraryItem
import com.lannevex.app.player.AbsPlayerController

internal suspend fun playAbsBook(
    controller: AbsPlayerController,
    item: AbsLibraryItem,
    client: AbsClient,
    isStartingPlay: MutableState<Boolean>,
    onPlay: () -> Unit,
) {
    // Fehler beim Start werden verworfen; danach geht es in jedem Fall weiter
    runCatching { controller.playItem(item, client) }
    // The flag is cleared even when playItem throws, because runCatching swallows the failure
    // before this line.
    isStartingPlay.value = false
    // onPlay runs after every attempt, including a failed start.
    onPlay()
}
