/*
 * Shows a modal bottom sheet for one iTunes result and lets the user choose how much to download:
 * the single track, its whole album or every song by its artist. The current choice is a local
 * string state. Each option row sets it through its click callback, and the button passes it
 * unchanged to onDownload. An option appears only when the item carries the matching name, and the
 * starting choice falls back from track to album to artist. DownloadTypeRow draws one option and
 * switches its colors and check mark on the selected flag.
 */
package com.lannevex.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lannevex.app.api.model.ItunesItem
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBorder
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItunesDownloadSheet(
    item: ItunesItem,
    onDownload: (type: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A null or blank name both count as missing, so an empty collectionName hides the album row
    // and the album subtitle line.
    val hasAlbum   = !item.collectionName.isNullOrBlank()
    // The initial choice below tests trackName only for null, unlike these blank checks; for
    // example trackName = null with collectionName = "X" starts on "album".
    val hasArtist  = !item.artistName.isNullOrBlank()
    // "track" | "album" | "artist"
    var selected  by remember { mutableStateOf(if (item.trackName != null) "track" else if (hasAlbum) "album" else "artist") }

    // skipPartiallyExpanded opens the sheet at full height, and the empty dragHandle lambda
    // removes the default handle; swiping or tapping outside reaches the caller through onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState       = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor   = nsSurface,
        dragHandle       = {}
    ) {
        // Padding order matters: the navigation bar inset is added before the extra 24dp, so the
        // button stays above the system bar with a gap below it.
        Column(
            modifier            = Modifier.fillMaxWidth().padding(horizontal = 20.dp).navigationBarsPadding().padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // Song info header
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Swapping the size token in the artwork URL requests a smaller image; a URL
                // without "100x100bb" is used as is, and the nsSurface2 background shows while
                // loading or when there is no URL.
                AsyncImage(
                    model              = item.artworkUrl100?.replace("100x100bb", "80x80bb"),
                    contentDescription = null,
                    modifier           = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(nsSurface2),
                    contentScale       = ContentScale.Crop
                )
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the text column the width left after the artwork, which lets
                // maxLines and ellipsis clip long names.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    // The title falls back from track to album to artist, so an album-only result
                    // shows its collectionName here.
                    Text(
                        text       = item.trackName ?: item.collectionName ?: item.artistName ?: "—",
                        color      = nsOnSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    // hasArtist already rules out null, so the !! holds here.
                    if (hasArtist) Text(item.artistName!!, color = nsOnSurface2, fontSize = 13.sp,
                        fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The album line appears only for tracks; otherwise the album name is already
                    // the title above.
                    if (hasAlbum && item.trackName != null)
                        Text(item.collectionName!!, color = nsOnSurface2.copy(alpha = 0.6f),
                            fontSize = 12.sp, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }

            Spacer(Modifier.height(20.dp))
            Text("Was herunterladen?", color = nsOnSurface2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit, modifier = Modifier)
            Spacer(Modifier.height(10.dp))

            // Options
            if (item.trackName != null) {
                DownloadTypeRow(
                    icon     = Icons.Default.MusicNote,
                    title    = "Nur dieser Titel",
                    subtitle = item.trackName!!,
                    selected = selected == "track",
                    onClick  = { selected = "track" }
                )
                // Each spacer follows its own row, so the gaps stay even when some options are
                // hidden.
                Spacer(Modifier.height(8.dp))
            }
            if (hasAlbum) {
                DownloadTypeRow(
                    icon     = Icons.Default.Album,
                    title    = "Ganzes Album",
                    subtitle = "\"${item.collectionName}\" herunterladen",
                    selected = selected == "album",
                    onClick  = { selected = "album" }
                )
                Spacer(Modifier.height(8.dp))
            }
            // The artist row has no trailing spacer because the fixed 20dp gap before the button
            // follows it.
            if (hasArtist) {
                DownloadTypeRow(
                    icon     = Icons.Default.Person,
                    title    = "Ganzer Künstler",
                    subtitle = "Alle Songs von ${item.artistName}",
                    selected = selected == "artist",
                    onClick  = { selected = "artist" }
                )
            }

            Spacer(Modifier.height(20.dp))

            // onDownload receives exactly one of "track", "album" or "artist", the last value set
            // by a row click or the initial default.
            Button(
                onClick  = { onDownload(selected) },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape    = RoundedCornerShape(14.dp),
                colors   = ButtonDefaults.buttonColors(containerColor = nsAccent, contentColor = Color.White)
            ) {
                Icon(Icons.Default.Download, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Herunterladen", fontFamily = outfit, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            }
        }
    }
}

@Composable
private fun DownloadTypeRow(
    icon: ImageVector, title: String, subtitle: String,
    selected: Boolean, onClick: () -> Unit
) {
    // Selection changes the border, fill, icon circle, title color and check mark together, so all
    // of them read the same flag.
    val borderColor = if (selected) nsAccent else nsBorder
    val bgColor     = if (selected) nsAccent.copy(alpha = 0.08f) else nsSurface2

    // clip comes before background and clickable, so the fill and the ripple keep the rounded
    // corners. Padding comes last, inside the clickable area, so the whole padded row responds to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(bgColor)
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 36dp circle is filled with the accent color when selected and a faint tint
        // otherwise, and the icon inside turns white to stay visible on the accent.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(androidx.compose.foundation.shape.CircleShape)
                .background(if (selected) nsAccent else nsOnSurface2.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, Modifier.size(18.dp), tint = if (selected) Color.White else nsOnSurface2)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text take the leftover width, so a long subtitle is cut with an
        // ellipsis instead of pushing the check mark off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(title, color = if (selected) nsAccent else nsOnSurface,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit, modifier = Modifier)
            Text(subtitle, color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Only the selected row gets the trailing check mark, so exactly one row shows it at a
        // time.
        if (selected) Icon(Icons.Default.CheckCircle, null, Modifier.size(20.dp), tint = nsAccent)
    }
}
