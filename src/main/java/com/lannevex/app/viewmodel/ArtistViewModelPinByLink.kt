/*
 * Looks up an artist by ID through ItunesClient on the view model's scope, turns the result into
 * an ArtistOverride for applyPin, and reports success or failure through onResult.
 */
package com.lannevex.app.viewmodel

import androidx.lifecycle.viewModelScope

import com.lannevex.app.api.ItunesClient
import com.lannevex.app.api.model.ArtistOverride

import kotlinx.coroutines.launch

/** Pinnt einen Künstler anhand seiner iTunes-Artist-ID an und meldet den Erfolg über onResult. */
internal fun ArtistViewModel.pinByLink(id: Long?, onResult: (Boolean) -> Unit) {
    viewModelScope.launch {
        // A null id throws inside runCatching, so it ends like any failed lookup: onResult(false)
        // and nothing pinned.
        val a = runCatching { ItunesClient.lookupArtist(id!!) }.getOrNull()
        val rid = a?.artistId
        if (a == null || rid == null) { onResult(false); return@launch }
        val ov = ArtistOverride(
            deezerArtistId = rid.toString(),
            name = a.artistName ?: _state.value.artist?.name ?: "",
            image = a.artworkUrl100 ?: "",
            fanCount = a.fanCount,
        )
        applyPin(ov)
        onResult(true)
    }
}
