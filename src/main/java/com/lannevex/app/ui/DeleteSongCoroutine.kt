/*
 * Deletes a song through an importer client built for this one call, then shows the result in a
 * long toast. On success it waits three seconds and then increments homeRefreshKey.
 */
package com.lannevex.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.lannevex.app.api.ImporterClient
import com.lannevex.app.api.model.Song
import com.lannevex.app.data.MusicRepository
import com.lannevex.app.data.PrefsStore
import kotlinx.coroutines.delay

internal suspend fun deleteSongCoroutine(
    repo: MusicRepository,
    context: Context,
    appSettings: State<PrefsStore.AppSettings>,
    song: Song,
    homeRefreshKey: MutableIntState,
) {
    val creds = repo.lastCredentials
    // The client takes the backend URL from the current settings value and is closed once the
    // request has finished, whether it succeeded or failed.
    val importer = ImporterClient(backendUrl = appSettings.value.backendUrl)
    val result = runCatching {
        importer.deleteSong(
            ndUrl        = creds?.serverUrl ?: "",
            user         = creds?.username  ?: "",
            pass         = creds?.password  ?: "",
            songId       = song.id,
        )
    }
    importer.close()
    val msg = if (result.isSuccess) "🗑 \"${song.title}\" gelöscht" else "Löschen fehlgeschlagen: ${result.exceptionOrNull()?.message}"
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    if (result.isSuccess) {
        // A failed delete skips the pause and leaves homeRefreshKey unchanged.
        delay(3_000)
        homeRefreshKey.intValue++
    }
}
