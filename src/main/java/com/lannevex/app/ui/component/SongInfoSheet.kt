/*
 * Shows a song's metadata in a modal bottom sheet as a column of label and value rows with German
 * labels. SongInfoSheet always lists the title, then adds one InfoRow for each optional field that
 * is present, in a fixed order. Duration and size go through formatDur and formatSize before
 * display. The caller hides the sheet through onDismiss.
 */
package com.lannevex.app.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannevex.app.api.model.Song
import com.lannevex.app.ui.theme.nsBorder
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface
import com.lannevex.app.ui.theme.outfit

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SongInfoSheet(song: Song, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = nsSurface, dragHandle = { BottomSheetDefaults.DragHandle() }) {
        Column(
            modifier            = Modifier.padding(horizontal = 20.dp).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Song-Info", color = nsOnSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = outfit)
            Spacer(Modifier.height(16.dp))
            HorizontalDivider(modifier = Modifier.padding(bottom = 12.dp), color = nsBorder)
            InfoRow("Titel",   song.title)
            // Artist, album and genre are skipped when null or blank, so an empty string from the
            // model adds no empty row.
            song.artist?.takeIf { it.isNotBlank() }?.let { InfoRow("Künstler", it) }
            song.album?.takeIf { it.isNotBlank() }?.let  { InfoRow("Album",   it) }
            // Numeric fields are only checked for null, so a zero value still shows, for example
            // as "0".
            song.year?.let        { InfoRow("Jahr",    "$it") }
            song.genre?.takeIf { it.isNotBlank() }?.let  { InfoRow("Genre",   it) }
            song.track?.let       { InfoRow("Track",   "$it") }
            song.duration?.let    { InfoRow("Dauer",   formatDur(it)) }
            song.bitRate?.let     { InfoRow("Bitrate",  "$it kbps") }
            song.suffix?.let      { InfoRow("Format",  it.uppercase()) }
            song.size?.let        { InfoRow("Größe",   formatSize(it)) }
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // The fixed 70 dp label column keeps every value starting at the same x position, while
        // the weighted value text fills the rest of the row and wraps.
        Text(label, color = nsOnSurface2, fontSize = 13.sp, fontFamily = outfit, modifier = Modifier.width(70.dp))
        Text(value, color = nsOnSurface, fontSize = 13.sp, fontFamily = outfit, modifier = Modifier.weight(1f))
    }
}

/**
 * The value is read as seconds: 3725 gives "1:02:05" and 125 gives "2:05". The hour part appears
 * only from 3600 up.
 */
private fun formatDur(s: Int) = if (s / 3600 > 0) "%d:%02d:%02d".format(s/3600, (s%3600)/60, s%60) else "%d:%02d".format((s%3600)/60, s%60)
/**
 * Units step by 1024. For example, 1536 gives "1 KB" because integer division truncates, and
 * 1048576 gives "1.0 MB", formatted with the default locale's decimal separator.
 */
private fun formatSize(bytes: Long) = when {
    bytes < 1024L   -> "$bytes B"
    bytes < 1048576L -> "${bytes / 1024} KB"
    else            -> "%.1f MB".format(bytes / 1_048_576.0)
}
