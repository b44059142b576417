/*
 * Shows one downloaded group from OfflineDetailViewModel: a header with cover and a count of
 * finished tracks, play and shuffle buttons, and the track list with a delete button per track.
 * The tracks flow is mapped to Song on every recomposition, and that list drives enabling and row
 * playback. The two action buttons instead take their queue from vm.songs().
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lannevex.app.api.model.Song
import com.lannevex.app.offline.DownloadState
import com.lannevex.app.offline.toSong
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.component.SongRow
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.OfflineDetailViewModel

/** One downloaded group (album, playlist, …): play its songs or delete single ones (OfflineDetailViewModel). */
@Composable
fun OfflineDetailScreen(
    coverUrl: (String) -> String?,
    playerState: PlayerState,
    onPlaySongs: (List<Song>, Int) -> Unit,
    onBack: () -> Unit,
) {
    val vm: OfflineDetailViewModel = viewModel()
    val group by vm.group.collectAsStateWithLifecycle()
    val tracks by vm.tracks.collectAsStateWithLifecycle()
    // Includes every track regardless of download state, and is rebuilt on each recomposition.
    val songs = tracks.map { it.toSong() }
    Column(Modifier.fillMaxSize()) {
        // group is null until loaded, so the title falls back to "Offline" and the header name to
        // an empty string.
        LvTopBar(group?.name ?: "Offline", onBack)
        LazyColumn(contentPadding = PaddingValues(bottom = 96.dp)) {
            item {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    LvCover(group?.coverArt?.let(coverUrl), 96)
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text(group?.name.orEmpty(), color = nsOnSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = outfit)
                        // Only DONE tracks count, e.g. 3 finished out of 5 reads "3 von 5 Titeln
                        // offline".
                        val fertig = tracks.count { it.state == DownloadState.DONE }
                        Text("$fertig von ${tracks.size} Titeln offline", color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit)
                    }
                }
            }
            item {
                LvActions {
                    // Enabling checks the locally mapped list; the queue played comes from
                    // vm.songs().
                    LvActionButton("Abspielen", Icons.Default.PlayArrow, primary = true, enabled = songs.isNotEmpty()) {
                        onPlaySongs(vm.songs(), 0)
                    }
                    // Passes -1 as start index for the shuffle button, where play uses 0.
                    LvActionButton("Zufällig", Icons.Default.Shuffle, enabled = songs.isNotEmpty()) { onPlaySongs(vm.songs(), -1) }
                }
            }
            // The message shows alongside the action row, whose buttons are then disabled.
            if (tracks.isEmpty()) item { LvMessage("Keine Titel in dieser Gruppe") }
            // Rows are keyed by song id; tapping row i plays the whole mapped list starting at i.
            itemsIndexed(songs, key = { _, s -> s.id }) { i, song ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        SongRow(song = song, coverUrl = song.coverArt?.let(coverUrl),
                            isPlaying = playerState.currentSong?.id == song.id, starred = song.starred != null,
                            onPlay = { onPlaySongs(songs, i) })
                    }
                    // Deletes by song id immediately, without a dialog.
                    IconButton(onClick = { vm.deleteSong(song.id) }) {
                        Icon(Icons.Default.Delete, "Titel löschen", tint = nsOnSurface2)
                    }
                }
            }
        }
    }
}
