/*
 * Picks and draws the compact player bar shown above the navigation. MiniPlayer checks its sources
 * in a fixed order: a playing preview, then an audiobook item, then the current song, then the
 * remembered last song. The first match decides the bar, and early returns keep more than one from
 * being drawn. Preview and audiobook share SimpleMiniBar, the remembered song uses
 * LastSongMiniPlayer, and the current song gets a full row with star, skip and play controls plus
 * a progress line. Every tap goes to a callback passed in by the caller; the only state read here
 * beyond the parameters is StarState.overrides.
 */
package com.lannevex.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lannevex.app.data.PrefsStore
import com.lannevex.app.data.StarState
import com.lannevex.app.player.AbsPlayState
import com.lannevex.app.player.PlayerState
import com.lannevex.app.player.PreviewState
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit

/**
 * Leiste über der Navigation: laufende Vorschau (mit Stopp), sonst laufendes Hörbuch, sonst der
 * aktuelle Song, sonst der zuletzt gespielte Song.
 */
@Composable
fun MiniPlayer(
    playerState: PlayerState,
    previewState: PreviewState,
    absState: AbsPlayState,
    lastPlayedSong: PrefsStore.LastPlayedSong?,
    coverUrl: (String) -> String,
    onOpen: () -> Unit,
    onOpenAbs: () -> Unit,
    onTogglePlay: () -> Unit,
    onToggleAbs: () -> Unit,
    onStopPreview: () -> Unit,
    onToggleStar: (String, Boolean) -> Unit,
    onSkipPrev: () -> Unit = {},
    onSkipNext: () -> Unit = {},
    onPlayLast: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // A preview only wins while it is playing. A paused or finished preview falls through to the
    // audiobook and song checks below.
    if (previewState.isPlaying) {
        // Tapping the bar body does nothing here. Only the round Stop button reacts, through
        // onStopPreview.
        SimpleMiniBar(previewState.title, previewState.artist, previewState.artworkUrl, Icons.Default.Stop,
            onTap = {}, onAction = onStopPreview, modifier = modifier)
        // Returning here stops the song bar from also being composed below the preview bar.
        return
    }
    // Any loaded audiobook item takes this bar, whether it is playing or paused. Only the icon
    // changes, to Pause while playing and PlayArrow otherwise. Missing title or author metadata
    // becomes an empty string, and an empty author hides the second line in SimpleMiniBar.
    absState.item?.let { item ->
        SimpleMiniBar(item.media.metadata.title.orEmpty(), item.media.metadata.authorName.orEmpty(), null,
            if (absState.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
            onTap = onOpenAbs, onAction = onToggleAbs, modifier = modifier)
        // Same early return as above, so the audiobook bar never appears together with the song
        // bar.
        return
    }
    // Computed before the null check on song but used only in the last-played branch. A null
    // lastPlayedSong or a null coverArt gives null, so only the placeholder background shows.
    val lastSongCoverUrl = lastPlayedSong?.coverArt?.let(coverUrl)
    val song = playerState.currentSong
    // Collected without an initial value, so overrides is always a current map, keyed by song id
    // with Boolean values.
    val overrides by StarState.overrides.collectAsState()

    // When nothing is playing, the last-played song fills the slot if one is stored.
    if (song == null) {
        // If onPlayLast is null, the play button is still drawn but its click does nothing.
        if (lastPlayedSong != null) {
            // Preview of last played song
            LastSongMiniPlayer(
                lastSong = lastPlayedSong,
                coverUrl = lastSongCoverUrl,
                onTap = onOpen,
                onPlay = onPlayLast ?: {},
                modifier = modifier
            )
        }
        // With neither a current nor a last-played song, MiniPlayer emits nothing and takes no
        // space.
        return
    }

    // Padding is applied before shadow and clip, so the rounded 18 dp card is inset 12 dp from the
    // sides and the shadow is drawn inside that inset.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(top = 6.dp, bottom = 4.dp)
            .shadow(12.dp, RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .background(nsSurface)
    ) {
        // Taps on the row open the player through onOpen. Taps on the prev, play and next buttons
        // go to their own handlers instead.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpen)
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            // A null coverArt or a failed load leaves only the nsSurface2 background. The 44 dp
            // slot keeps its size either way.
            AsyncImage(
                model = song.coverArt?.let(coverUrl),
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(nsSurface2),
                contentScale = ContentScale.Crop
            )
            // The fixed 12 dp gap keeps the text clear of the cover. The weighted column then
            // takes all width the buttons leave over.
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) lets long titles shrink and ellipsize instead of pushing the star and
            // transport buttons out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = song.title,
                    color = nsOnSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = outfit,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A null or blank artist drops the second line, so the title sits alone in the
                // row.
                song.artist?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        color = nsOnSurface2,
                        fontSize = 12.sp,
                        fontFamily = outfit,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // A local override wins over the server value. For example, an override of false with
            // song.starred set shows the empty heart. Without an override, any non-null starred
            // value counts as starred.
            val starred = overrides[song.id] ?: (song.starred != null)
            // The callback gets the state as currently shown, not the new one, so the caller must
            // invert it itself.
            IconButton(onClick = { onToggleStar(song.id, starred) }, modifier = Modifier.size(40.dp)) {
                Icon(if (starred) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null,
                    Modifier.size(20.dp), tint = if (starred) nsAccent else nsOnSurface2)
            }
            // Prev
            IconButton(onClick = onSkipPrev, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Default.SkipPrevious, null, Modifier.size(24.dp), tint = nsOnSurface2)
            }
            // Play/Pause
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(nsAccent)
                    .clickable(onClick = onTogglePlay),
                contentAlignment = Alignment.Center
            ) {
                // The icon and its content description follow playerState.isPlaying. The tap only
                // calls onTogglePlay and never changes the state here.
                Icon(
                    if (playerState.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    if (playerState.isPlaying) "Pause" else "Abspielen", Modifier.size(22.dp), tint = Color.White
                )
            }
            // Small gap so the round play button does not touch the Next button's touch area.
            Spacer(modifier = Modifier.width(4.dp))
            // Next
            IconButton(onClick = onSkipNext, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Default.SkipNext, "Weiter", Modifier.size(24.dp), tint = nsOnSurface2)
            }
        }
        // Progress bar
        if (playerState.durationMs > 0) {
            // The progress lambda is read by the indicator itself. For example, 30000 ms of 120000
            // ms gives 0.25, and a position past the end is clamped to 1. The durationMs > 0 check
            // above hides the bar for unknown or zero length and keeps the division from running
            // with a zero divisor.
            LinearProgressIndicator(
                progress = { (playerState.positionMs.toFloat() / playerState.durationMs).coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp),
                color = nsAccent,
                trackColor = nsAccent.copy(alpha = 0.15f)
            )
        }
    }
}

/**
 * Draws the remembered song as a dimmed, single-action card. Tapping the card calls onTap, and the
 * round button calls onPlay to resume.
 */
@Composable
private fun LastSongMiniPlayer(
    lastSong: PrefsStore.LastPlayedSong,
    coverUrl: String?,
    onTap: () -> Unit,
    onPlay: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Here the whole card is one Row, so the clickable covers the entire card except the inner
    // play button, which consumes its own taps.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(top = 6.dp, bottom = 4.dp)
            .shadow(12.dp, RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .background(nsSurface)
            .clickable(onClick = onTap)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        AsyncImage(
            model = coverUrl,
            contentDescription = null,
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(nsSurface2),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Title and artist use 0.7 alpha, which marks the song as not currently playing.
            Text(
                text = lastSong.title,
                color = nsOnSurface.copy(alpha = 0.7f),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = outfit,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // artist is non-null here, so only a blank value hides the second line.
            lastSong.artist.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    color = nsOnSurface2.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    fontFamily = outfit,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Play button to resume
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(nsAccent.copy(alpha = 0.6f))
                .clickable(onClick = onPlay),
            contentAlignment = Alignment.Center
        ) {
            // No content description, so accessibility services announce nothing for this button.
            Icon(Icons.Default.PlayArrow, null, Modifier.size(22.dp), tint = Color.White)
        }
    }
}

/** Einfache Leiste für Vorschau und Hörbuch: Cover, zwei Zeilen, ein runder Knopf. */
@Composable
private fun SimpleMiniBar(
    title: String,
    subtitle: String,
    cover: String?,
    actionIcon: ImageVector,
    onTap: () -> Unit,
    onAction: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Unlike the other two bars, this one has no shadow. Clip, background and click area otherwise
    // match the song card.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(top = 6.dp, bottom = 4.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(nsSurface)
            .clickable(onClick = onTap)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // Audiobooks pass a null cover, which leaves just the nsSurface2 square at the usual 44 dp
        // size.
        AsyncImage(cover, null, Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(nsSurface2),
            contentScale = ContentScale.Crop)
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = nsOnSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank subtitle drops the second line, so the title stands alone.
            if (subtitle.isNotBlank()) Text(subtitle, color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The action button is a clickable Box rather than an IconButton, so its touch area is
        // exactly the 40 dp circle.
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(nsAccent).clickable(onClick = onAction),
            contentAlignment = Alignment.Center
        ) {
            Icon(actionIcon, null, Modifier.size(22.dp), tint = Color.White)
        }
    }
}
