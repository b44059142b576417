/*
 * Loads the songs of one genre straight from the app repository and keeps the songs, a loading
 * flag and an error in remembered local state. A LaunchedEffect keyed on genreName reloads
 * whenever the name changes. The when block then shows, in order, a spinner, the error, an empty
 * hint or the list. The list starts with play and shuffle buttons that hand the whole song list to
 * onSongClick.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lannevex.app.api.model.Song
import com.lannevex.app.getApp
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.component.SongRow

/**
 * Songs of one genre (getSongsByGenre). No ViewModel exists for it, so, like StarredScreen, the
 * screen loads through the app's repository once per genre.
 */
@Composable
fun GenreSongsScreen(
    genreName: String,
    getCoverArtUrl: (String) -> String?,
    playerState: PlayerState,
    onSongClick: (List<Song>, Int) -> Unit,
    onStarToggle: (Song) -> Unit,
    onContextMenu: (Song) -> Unit,
    onBack: () -> Unit,
) {
    val repo = getApp(LocalContext.current).repository
    var songs by remember { mutableStateOf<List<Song>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // A new genreName cancels the running load and starts another. Songs from the previous genre
    // stay in state but are hidden while loading is true. After a failure the old songs remain,
    // because error is cleared only on success.
    LaunchedEffect(genreName) {
        loading = true
        runCatching { repo.getSongsByGenre(genreName) }
            .onSuccess { songs = it; error = null }
            .onFailure { error = it.message ?: it.toString() }
        loading = false
    }
    Column(Modifier.fillMaxSize()) {
        LvTopBar(genreName, onBack)
        when {
            loading -> LvLoading()
            error != null -> LvMessage(error.orEmpty())
            songs.isEmpty() -> LvMessage("Keine Titel in diesem Genre")
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 96.dp)) {
                item {
                    LvActions {
                        LvActionButton("Abspielen", Icons.Default.PlayArrow, primary = true) { onSongClick(songs, 0) }
                        // Shuffle passes -1 instead of a song position, and the caller decides
                        // what that index means.
                        LvActionButton("Zufällig", Icons.Default.Shuffle) { onSongClick(songs, -1) }
                    }
                }
                // The key combines index and id, so a song that appears twice still gets a unique
                // key. Duplicate keys make LazyColumn throw.
                itemsIndexed(songs, key = { i, s -> "$i:${s.id}" }) { i, song ->
                    SongRow(
                        song = song, coverUrl = song.coverArt?.let(getCoverArtUrl),
                        isPlaying = playerState.currentSong?.id == song.id, starred = song.starred != null,
                        onPlay = { onSongClick(songs, i) }, onStarToggle = { onStarToggle(song) },
                        onMore = { onContextMenu(song) },
                    )
                }
            }
        }
    }
}
