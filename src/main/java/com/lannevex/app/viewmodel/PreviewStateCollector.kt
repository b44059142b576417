/*
 * Copies preview playback into the view model state: playingTrackId holds the track id while
 * playing, and null whenever isPlaying is false.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.player.PreviewState

import kotlinx.coroutines.flow.FlowCollector

internal class PreviewStateCollector(private val viewModel: ExploreViewModel) : FlowCollector<PreviewState> {
    override suspend fun emit(value: PreviewState) {
        viewModel._state.value = viewModel._state.value.copy(
            playingTrackId = if (value.isPlaying) value.trackId else null
        )
    }
}
