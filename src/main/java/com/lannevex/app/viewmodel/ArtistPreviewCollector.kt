/*
 * Mirrors preview playback into the view model's state: previewingId holds the playing track's id,
 * or null whenever playback is stopped.
 */
package com.lannevex.app.viewmodel

import com.lannevex.app.player.PreviewState
import kotlinx.coroutines.flow.FlowCollector

class ArtistPreviewCollector(private val model: ArtistViewModel) : FlowCollector<PreviewState> {
    override suspend fun emit(value: PreviewState) {
        model._state.value = model._state.value.copy(previewingId = if (value.isPlaying) value.trackId else null)
    }
}
