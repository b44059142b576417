/*
 * Shows a modal bottom sheet of actions for one song: a header with the title and an optional
 * artist, then groups of rows separated by dividers. The play, insert-next, append-to-queue and
 * star rows are always present. Each optional callback adds its row only when it is non-null, and
 * a divider group is dropped entirely when none of its callbacks is set. Every row is built by
 * CtxItem, and each row's click lambda calls onDismiss first and then its action, both in the same
 * click.
 */
package com.lannevex.app.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.AddToQueue
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lannevex.app.api.model.Song
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBorder
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsSurface
import com.lannevex.app.ui.theme.outfit

/** Kontextmenü für einen Song; jede Aktion ruft zuerst onDismiss auf. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SongContextSheet(
    song: Song,
    isStarred: Boolean,
    onDismiss: () -> Unit,
    onPlay: () -> Unit,
    onInsertNext: () -> Unit,
    onAddToQueue: () -> Unit,
    onStarToggle: () -> Unit,
    // optionale Aktionen; null blendet den Eintrag aus
    onAddToPlaylist: (() -> Unit)? = null,
    onGoToAlbum: (() -> Unit)? = null,
    onShowInfo: (() -> Unit)? = null,
    onDownload: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
) {
    // skipPartiallyExpanded = true opens the sheet fully expanded with no half-height stop. A
    // swipe-down or a tap on the scrim only triggers onDismiss, with no action.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = nsSurface,
        dragHandle = { BottomSheetDefaults.DragHandle(color = nsBorder) },
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // maxLines = 1 keeps a long title to a single header line. Because no overflow is set,
            // the rest of the title is clipped rather than shown with an ellipsis.
            Text(song.title, color = nsOnSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                fontFamily = outfit, maxLines = 1)
            // A null, empty or whitespace-only artist, such as "  ", produces no second header
            // line.
            song.artist?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = nsAccent, fontSize = 13.sp, fontFamily = outfit)
            }
        }
        HorizontalDivider(color = nsBorder)
        // Each row lambda runs onDismiss and then its action, in that order, within the same
        // click.
        CtxItem(Icons.Filled.PlayArrow, "Abspielen", { onDismiss(); onPlay() })
        CtxItem(Icons.AutoMirrored.Filled.QueueMusic, "Als Nächstes einfügen", { onDismiss(); onInsertNext() })
        CtxItem(Icons.Filled.AddToQueue, "An Queue anfügen", { onDismiss(); onAddToQueue() })

        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = nsBorder)
        if (onAddToPlaylist != null)
            CtxItem(Icons.AutoMirrored.Filled.PlaylistAdd, "Zu Playlist hinzufügen", { onDismiss(); onAddToPlaylist() })
        // isStarred drives the icon, the label and the tint together: a filled heart in the accent
        // colour when starred, or an outline in the surface text colour otherwise. The sheet only
        // calls onStarToggle, so the caller must supply the new isStarred value.
        CtxItem(if (isStarred) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            if (isStarred) "Aus Favoriten entfernen" else "Zu Favoriten",
            { onDismiss(); onStarToggle() },
            tint = if (isStarred) nsAccent else nsOnSurface)

        // The divider and its group appear when at least one of these four callbacks is set. For
        // example, with only onShare set, a divider plus one row is shown. onAddToPlaylist is not
        // part of this check because its row sits in the star group above.
        if (onGoToAlbum != null || onShowInfo != null || onDownload != null || onShare != null) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = nsBorder)
            if (onGoToAlbum != null) CtxItem(Icons.Filled.Album, "Zum Album", { onDismiss(); onGoToAlbum() })
            if (onShowInfo != null)  CtxItem(Icons.Filled.Info, "Song-Info", { onDismiss(); onShowInfo() })
            if (onDownload != null)  CtxItem(Icons.Filled.Download, "Herunterladen", { onDismiss(); onDownload() })
            if (onShare != null)     CtxItem(Icons.Filled.Share, "Teilen", { onDismiss(); onShare() })
        }
        // Delete sits in its own last group and uses the theme's error colour for both its icon
        // and its label.
        if (onDelete != null) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = nsBorder)
            CtxItem(Icons.Filled.DeleteForever, "Von Festplatte löschen",
                { onDismiss(); onDelete() }, tint = MaterialTheme.colorScheme.error)
        }
        // Adds bottom space below the last row, whichever row that is.
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun CtxItem(icon: ImageVector, label: String, onClick: () -> Unit, tint: Color = nsOnSurface) {
    // clickable comes before padding, so the padded area is also tappable and the ripple spans the
    // full width. The icon has a null content description, so only the label text describes the
    // action.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.width(16.dp))
        Text(label, color = tint, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = outfit)
    }
}
