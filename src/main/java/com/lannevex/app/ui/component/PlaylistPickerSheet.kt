/*
 * Lets the user pick the playlist a song should go into, or name a new one, from a bottom sheet.
 * The playlists are fetched through the caller's loadPlaylists once per song id. The sheet never
 * changes a playlist itself; it only reports the choice through onPick or the trimmed new name
 * through onCreate. The loading state lives in playlists, where null means still loading and an
 * empty list means there are none or the load failed, with error holding the failure text. The
 * caller supplies coverUrl to turn a cover id into an image URL and closes the sheet in onDismiss.
 */
package com.lannevex.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lannevex.app.api.model.Playlist
import com.lannevex.app.api.model.Song
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBorder
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit

/**
 * Wählt die Playlist, zu der [song] kommt: lädt die Playlists mit [loadPlaylists]; ein Tipp ruft
 * [onPick], ein neuer Name [onCreate].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistPickerSheet(
    song: Song,
    loadPlaylists: suspend () -> List<Playlist>,
    coverUrl: (String) -> String,
    onPick: (Playlist) -> Unit,
    onCreate: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Null means the load has not finished yet. The when block below depends on telling that apart
    // from an empty list.
    var playlists by remember { mutableStateOf<List<Playlist>?>(null) }
    // This is set only when loading fails, and it takes precedence over the "Noch keine Playlists"
    // text.
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the text of the new-playlist field. Nothing here clears it after onCreate is called.
    var newName by remember { mutableStateOf("") }
    // The effect is keyed on song.id, so it reloads if the sheet is shown for another song. The
    // remembered states are not keyed, so the previous result stays visible until the new load
    // finishes.
    LaunchedEffect(song.id) {
        // On failure, the exception message (or a fixed fallback text) goes to error. playlists is
        // also set to an empty list so the spinner stops.
        runCatching { loadPlaylists() }
            .onSuccess { playlists = it }
            .onFailure { error = it.message ?: "Laden fehlgeschlagen"; playlists = emptyList() }
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = nsSurface,
        dragHandle = { BottomSheetDefaults.DragHandle(color = nsBorder) },
    ) {
        Column(Modifier.padding(horizontal = 20.dp)) {
            Text("Zu Playlist hinzufügen", color = nsOnSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                fontFamily = outfit)
            Text(song.title, color = nsAccent, fontSize = 13.sp, fontFamily = outfit, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = newName, onValueChange = { newName = it }, singleLine = true,
                    placeholder = { Text("Neue Playlist", fontFamily = outfit) },
                    modifier = Modifier.weight(1f),
                )
                // The button is disabled while the field is blank, and the name is trimmed before
                // it is passed on. So onCreate never receives an empty or whitespace-only name;
                // for example, "  Rock " arrives as "Rock".
                TextButton(onClick = { onCreate(newName.trim()) }, enabled = newName.isNotBlank()) {
                    Icon(Icons.Filled.Add, null, tint = nsAccent)
                    Text("Erstellen", color = nsAccent, fontFamily = outfit)
                }
            }
        }
        HorizontalDivider(Modifier.padding(top = 8.dp), color = nsBorder)
        // The state is copied into a local val so the null check below can smart-cast it. A
        // delegated state property cannot be smart-cast.
        val list = playlists
        // The order of the branches matters: loading first, then error, then the empty case, then
        // the list.
        when {
            list == null -> CircularProgressIndicator(Modifier.padding(20.dp).size(24.dp), color = nsAccent)
            // error is a delegated var and is not smart-cast after the null check, hence
            // orEmpty().
            error != null -> Text(error.orEmpty(), color = nsOnSurface2, fontFamily = outfit, modifier = Modifier.padding(20.dp))
            list.isEmpty() -> Text("Noch keine Playlists", color = nsOnSurface2, fontFamily = outfit,
                modifier = Modifier.padding(20.dp))
            else -> LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Rows are keyed by playlist id. A tap only calls onPick with that playlist; the
                // sheet stays open unless the caller dismisses it.
                items(list, key = { it.id }) { pl ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(pl) }.padding(horizontal = 20.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // coverUrl is called only when the playlist has a cover id. Otherwise the
                        // model is null and just the rounded grey background shows.
                        AsyncImage(pl.coverArt?.let(coverUrl), null,
                            Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(nsSurface2),
                            contentScale = ContentScale.Crop)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(pl.name, color = nsOnSurface, fontSize = 15.sp, fontFamily = outfit, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                            // The count is shown as plain text, for example 12 becomes "12 Titel".
                            Text("${pl.songCount} Titel", color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
