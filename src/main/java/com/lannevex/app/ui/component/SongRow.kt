/*
 * Draws one tappable song row for a Compose list: an accent bar when the track is playing, then
 * either a track number or a cover image, the title and a subtitle, an optional play count, and
 * optional star and menu buttons. The star state comes first from the shared StarState overrides
 * flow and falls back to the caller's starred flag, so any row observing that flow recomposes when
 * an override for its song changes. Whether the play count shows comes from the settings flow of a
 * PrefsStore. Tapping the row calls onPlay, and each icon button is hidden when its callback is
 * null.
 */
package com.lannevex.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.lannevex.app.api.model.Song
import com.lannevex.app.data.PrefsStore
import com.lannevex.app.data.StarState
import com.lannevex.app.ui.theme.NsAccent
import com.lannevex.app.ui.theme.NsOnSurface
import com.lannevex.app.ui.theme.NsOnSurface2
import com.lannevex.app.ui.theme.NsSurface2
import com.lannevex.app.ui.theme.JetBrainsMono
import com.lannevex.app.ui.theme.Outfit

/**
 * Passing trackNumber switches the row to album-track layout, which shows the number instead of
 * the cover and the artist alone as the subtitle.
 */
@Composable
fun SongRow(
    song: Song,
    coverUrl: String?,
    isPlaying: Boolean = false,
    trackNumber: Int? = null,
    starred: Boolean = false,
    onPlay: () -> Unit,
    onStarToggle: (() -> Unit)? = null,
    onMore: (() -> Unit)? = null
) {
    val overrides by StarState.overrides.collectAsState()
    // An override entry for this song id wins over the parameter. With no entry, for example an
    // empty map and starred = true, the heart is drawn filled.
    val isStarred = overrides[song.id] ?: starred
    val context = LocalContext.current
    // remember keeps one PrefsStore for the life of this row, so the settings flow is not rebuilt
    // on each recomposition. collectAsState is called without an initial value, so appSettings
    // must be a StateFlow.
    val settings by remember { PrefsStore(context) }.appSettings.collectAsState()
    // When the row is playing, the start padding is zero so the 3dp bar sits flush against the
    // left edge. Otherwise the padding is 4dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onPlay)
            .background(if (isPlaying) NsAccent.copy(alpha = 0.08f) else Color.Transparent)
            .padding(start = if (isPlaying) 0.dp else 4.dp, end = 24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isPlaying) {
            // The bar has a fixed height of 52dp and does not follow the row's measured height.
            // Only its right-hand corners are rounded.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(52.dp)
                    .background(NsAccent, RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp))
            )
            Spacer(Modifier.width(9.dp))
        }

        if (trackNumber != null) {
            Text(
                text = trackNumber.toString(),
                modifier = Modifier.width(34.dp).padding(start = if (isPlaying) 0.dp else 12.dp),
                color = if (isPlaying) NsAccent else NsOnSurface2,
                fontSize = 11.sp,
                fontFamily = JetBrainsMono
            )
        } else {
            // While playing, the 12dp lead gap is dropped because the bar and its 9dp spacer
            // already give the left inset.
            Spacer(Modifier.width(if (isPlaying) 0.dp else 12.dp))
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(NsSurface2)
            )
            Spacer(Modifier.width(12.dp))
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 10.dp)
                .padding(end = 4.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = song.title,
                color = if (isPlaying) NsAccent else NsOnSurface,
                fontSize = 14.sp,
                fontFamily = Outfit,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // In track mode only the artist is shown, and a blank artist becomes "". Otherwise the
            // non-null artist and album are joined: artist "A" with album "B" gives "A · B", and
            // artist "A" with a null album gives "A".
            val sub = if (trackNumber != null) {
                song.artist?.ifBlank { null } ?: ""
            } else {
                listOfNotNull(song.artist, song.album).joinToString(" · ")
            }
            // A blank subtitle drops both the text and its 2dp spacer, leaving only the title in
            // the column.
            if (sub.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = sub,
                    color = NsOnSurface2,
                    fontSize = 12.sp,
                    fontFamily = Outfit,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // The server's play count shows only with the showPlayCount setting.
        if (settings.showPlayCount) song.playCount?.let {
            // For example, a playCount of 12 renders as "12×". A null count shows nothing even
            // when the setting is on.
            Text(text = "$it×", color = NsOnSurface2, fontSize = 11.sp, fontFamily = JetBrainsMono)
        }

        if (onStarToggle != null) {
            // The button only invokes the callback and does not write StarState itself. The heart
            // therefore changes only after the caller updates starred or the shared overrides.
            IconButton(onClick = onStarToggle, modifier = Modifier.size(38.dp)) {
                Icon(
                    imageVector = if (isStarred) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = if (isStarred) NsAccent else NsOnSurface2.copy(alpha = 0.6f)
                )
            }
        }

        // The overflow menu button appears only when onMore is supplied. It uses the same 38dp
        // button size and faded tint as the star button.
        if (onMore != null) {
            IconButton(onClick = onMore, modifier = Modifier.size(38.dp)) {
                Icon(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "Menü",
                    modifier = Modifier.size(17.dp),
                    tint = NsOnSurface2.copy(alpha = 0.6f)
                )
            }
        }
    }
}
