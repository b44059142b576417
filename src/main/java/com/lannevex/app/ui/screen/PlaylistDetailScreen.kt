/*
 * Shows one playlist from PlaylistViewModel: a header, actions to play, shuffle, download and
 * change the cover, the song list with removal by position, and dialogs to rename or delete. Flags
 * in the view model state drive the UI: a missing playlist shows loading or not found, and deleted
 * triggers navigation up. The cover picker reads the chosen image through the ContentResolver and
 * uploads its bytes with the reported MIME type.
 */
package com.lannevex.app.ui.screen

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.HideImage
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lannevex.app.api.model.Song
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.component.SongRow
import com.lannevex.app.ui.theme.nsError
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.PlaylistViewModel

/** Playlist page: play, download, cover, rename, delete and per-song removal (PlaylistViewModel). */
@Composable
fun PlaylistDetailScreen(
    coverUrl: (String) -> String?,
    playerState: PlayerState,
    onPlaySongs: (List<Song>, Int) -> Unit,
    onStarToggle: (Song) -> Unit,
    onContextMenu: (Song) -> Unit,
    onBack: () -> Unit,
    onNavigateUp: () -> Unit,
) {
    val vm: PlaylistViewModel = viewModel()
    val ui by vm.state.collectAsStateWithLifecycle()
    val downloading by vm.isDownloading.collectAsStateWithLifecycle()
    // umbenennen and loeschen open the rename and delete dialogs at the end of this function.
    var umbenennen by remember { mutableStateOf(false) }
    var loeschen by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Das in der Systemauswahl gewählte Bild wird das Cover der Playlist.
    val coverWaehlen = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val typ = uri?.let { context.contentResolver.getType(it) } ?: return@rememberLauncherForActivityResult
        // Returns early when the picker is cancelled (null uri) or no MIME type is known; the
        // image is read fully into memory before uploadCover, and nothing is uploaded if the
        // stream cannot be opened.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let { vm.uploadCover(it, typ) }
    }
    // Once deleted, the playlist page has nothing left to show.
    LaunchedEffect(ui.deleted) { if (ui.deleted) onNavigateUp() }
    // Snapshot of the current playlist; null while loading or when none was found.
    val pl = ui.playlist
    Column(Modifier.fillMaxSize()) {
        // Rename and delete icons only appear once a playlist is loaded.
        LvTopBar(pl?.name ?: "Playlist", onBack) {
            if (pl != null) {
                IconButton(onClick = { umbenennen = true }) { Icon(Icons.Default.Edit, "Umbenennen", tint = nsOnSurface) }
                IconButton(onClick = { loeschen = true }) { Icon(Icons.Default.Delete, "Playlist löschen", tint = nsOnSurface) }
            }
        }
        ui.error?.let { Text(it, color = nsError, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        when {
            // With no playlist, isLoading decides between the spinner and the not-found message.
            pl == null -> if (ui.isLoading) LvLoading() else LvMessage("Playlist nicht gefunden")
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 96.dp)) {
                item {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        LvCover(pl.coverArt?.let(coverUrl), 96)
                        Spacer(Modifier.width(16.dp))
                        Column {
                            Text(pl.name, color = nsOnSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = outfit)
                            // The comment line shows only when it has visible text.
                            pl.comment?.takeIf { it.isNotBlank() }?.let { Text(it, color = nsOnSurface2, fontSize = 13.sp) }
                            // The count comes from the loaded entries, not from a separate count
                            // field.
                            Text("${pl.entry.size} Titel", color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit)
                        }
                    }
                }
                item {
                    LvActions {
                        // Play and shuffle are disabled for an empty playlist; shuffle passes -1
                        // as start index where play passes 0.
                        LvActionButton("Abspielen", Icons.Default.PlayArrow, primary = true, enabled = pl.entry.isNotEmpty()) {
                            onPlaySongs(pl.entry, 0)
                        }
                        LvActionButton("Zufällig", Icons.Default.Shuffle, enabled = pl.entry.isNotEmpty()) { onPlaySongs(pl.entry, -1) }
                        // The label switches and the button is disabled while isDownloading is
                        // true, so the download cannot be started twice.
                        LvActionButton(if (downloading) "Lädt …" else "Herunterladen", Icons.Default.Download,
                            enabled = !downloading) { vm.downloadPlaylist() }
                        LvActionButton("Cover wählen", Icons.Default.AddPhotoAlternate) { coverWaehlen.launch("image/*") }
                        // Offered only when the playlist has a cover to remove.
                        if (pl.coverArt != null) LvActionButton("Cover entfernen", Icons.Default.HideImage) { vm.removeCover() }
                    }
                }
                if (pl.entry.isEmpty()) item { LvMessage("Diese Playlist ist leer") }
                // Songs are removed by position, so the index is part of the key.
                itemsIndexed(pl.entry, key = { i, s -> "$i:${s.id}" }) { i, song ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) {
                            // Tapping a row plays the whole playlist from that position.
                            SongRow(
                                song = song, coverUrl = song.coverArt?.let(coverUrl),
                                isPlaying = playerState.currentSong?.id == song.id, starred = song.starred != null,
                                onPlay = { onPlaySongs(pl.entry, i) }, onStarToggle = { onStarToggle(song) },
                                onMore = { onContextMenu(song) },
                            )
                        }
                        // Removes by index; with the index in the key, a song listed twice, e.g.
                        // [a, b, a], still gets the distinct keys "0:a", "1:b", "2:a".
                        IconButton(onClick = { vm.removeSong(i) }) {
                            Icon(Icons.Default.Close, "Aus Playlist entfernen", tint = nsOnSurface2)
                        }
                    }
                }
            }
        }
    }
    // Shown only while a playlist is loaded; the field starts with the current name each time the
    // dialog opens, since remember runs anew inside this branch.
    if (umbenennen && pl != null) {
        var name by remember { mutableStateOf(pl.name) }
        AlertDialog(
            onDismissRequest = { umbenennen = false },
            title = { Text("Playlist umbenennen") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { vm.rename(name); umbenennen = false }, enabled = name.isNotBlank()) { Text("Speichern") }
            },
            dismissButton = { TextButton(onClick = { umbenennen = false }) { Text("Abbrechen") } },
        )
    }
    // After confirming, the view model's deleted flag triggers the LaunchedEffect above, which
    // calls onNavigateUp.
    if (loeschen) {
        AlertDialog(
            onDismissRequest = { loeschen = false },
            title = { Text("Playlist löschen?") },
            text = { Text("„${pl?.name.orEmpty()}“ wird endgültig gelöscht.") },
            confirmButton = { TextButton(onClick = { vm.delete(); loeschen = false }) { Text("Löschen") } },
            dismissButton = { TextButton(onClick = { loeschen = false }) { Text("Abbrechen") } },
        )
    }
}
