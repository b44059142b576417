/*
 * Renders the header of a library item's detail view: a rounded, cropped cover loaded from the
 * client's cover URL beside a column with title, author, formatted duration and a
 * listening-progress bar. The title falls back to a placeholder, while author, duration and
 * progress appear only when their values pass the checks below.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.lannevex.app.api.AbsClient
import com.lannevex.app.api.AbsLibraryItem
import com.lannevex.app.api.AbsMediaMetadata
import com.lannevex.app.ui.theme.NsAccent
import com.lannevex.app.ui.theme.NsOnSurface
import com.lannevex.app.ui.theme.NsOnSurface2
import com.lannevex.app.ui.theme.NsSurface2
import com.lannevex.app.ui.theme.outfit

// ---- Cover, Titel, Autor, Dauer + Hörfortschritt -----------

@Composable
internal fun LazyItemScope.AbsBookDetailHeader(
    absClient: AbsClient,
    libraryItem: AbsLibraryItem,
    meta: AbsMediaMetadata,
    duration: Double,
    progressPct: Int,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        AsyncImage(
            model = absClient.coverUrl(libraryItem.id),
            contentDescription = null,
            modifier = Modifier.size(120.dp).clip(RoundedCornerShape(12.dp)).background(NsSurface2),
            contentScale = ContentScale.Crop,
        )
        // weight(1f) gives the text column all width left after the fixed 120dp cover and 16dp
        // gap.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(text = meta.title ?: "Unbekannt", color = NsOnSurface, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, fontFamily = outfit)
            // A null or blank author skips both the spacer and the text.
            meta.authorName?.takeIf { it.isNotBlank() }?.let { author ->
                Spacer(Modifier.height(4.dp))
                Text(text = author, color = NsOnSurface2, fontSize = 13.sp, fontFamily = outfit)
            }
            // Zero or negative durations hide the duration line entirely.
            if (duration > 0) {
                Spacer(Modifier.height(4.dp))
                // Duration is split as seconds into whole hours and leftover minutes, truncating
                // fractions; for example 5430 gives h=1, m=30 and the text "1h 30m", while 1800
                // gives "30m".
                val h = (duration / 3600).toInt(); val m = ((duration % 3600) / 60).toInt()
                Text(text = if (h > 0) "${h}h ${m}m" else "${m}m",
                    color = NsOnSurface2, fontSize = 12.sp, fontFamily = outfit)
            }
            // Only values from 1 through 98 show the bar, so 0, 99, 100 and anything out of range
            // hide it; 45 becomes progress 0.45.
            if (progressPct in 1..98) {
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(
                    progress = { progressPct / 100f },
                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                    color = NsAccent, trackColor = NsAccent.copy(alpha = 0.2f),
                )
                Spacer(Modifier.height(2.dp))
                // This label shares the bar's range check, so it appears only together with the
                // bar.
                Text("$progressPct% gehört", color = NsOnSurface2, fontSize = 11.sp, fontFamily = outfit)
            }
        }
    }
}
