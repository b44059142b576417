/*
 * Renders a tappable album tile for Compose: a square cover image loaded by Coil, an optional
 * badge for downloaded albums, then the album name and, when present, the artist. The caller
 * supplies the cover URL and click handler, so the card holds no state of its own. The outer
 * column sets width, shape, colours and click handling, and everything else is laid out inside it.
 */
package com.lannevex.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.lannevex.app.api.model.Album
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit

/**
 * ARGB colour whose alpha byte is 0x12 out of 0xFF, so the border is a faint white line over the
 * dark surface.
 */
private val cardBorder = Color(0x12FFFFFF)

/** Album cover card. Shows a small download badge when [downloaded] is true. */
@Composable
fun AlbumCard(
    album: Album,
    coverUrl: String?,
    width: Dp = 145.dp,
    downloaded: Boolean = false,
    onClick: () -> Unit,
) {
    // One shape value is shared by clip and border so the outline follows the same rounded
    // corners. Clipping before background and clickable keeps both the fill and the touch ripple
    // inside those corners.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .width(width)
            .clip(shape)
            .background(nsSurface)
            .border(1.dp, cardBorder, shape)
            .clickable(onClick = onClick)
    ) {
        // The Box stacks the badge on top of the image; the badge overrides the TopStart default
        // with its own align.
        Box(contentAlignment = Alignment.TopStart) {
            // fillMaxWidth plus aspectRatio(1f) makes the cover square, for example 145 by 145 dp
            // at the default width. Crop fills that square without letterboxing, and the
            // nsSurface2 background shows wherever no image is drawn.
            AsyncImage(
                model = coverUrl,
                contentDescription = album.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .background(nsSurface2),
                contentScale = ContentScale.Crop,
            )
            if (downloaded) {
                // A 22 dp circle inset 6 dp from the cover's bottom-right corner; the 55% black
                // backdrop keeps the accent icon readable over light covers.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.55f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // At 16 dp inside the 22 dp circle, the icon leaves a 3 dp ring of backdrop on
                    // each side.
                    Icon(
                        Icons.Default.DownloadForOffline,
                        contentDescription = "Heruntergeladen",
                        modifier = Modifier.size(16.dp),
                        tint = nsAccent,
                    )
                }
            }
        }
        Column(modifier = Modifier.padding(10.dp)) {
            Text(
                album.name,
                color = nsOnSurface,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = outfit,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The artist line appears only for a non-null, non-blank artist, so an artist of "  "
            // gives a name-only card. The Spacer sits inside the let, so no gap is left when the
            // line is skipped.
            album.artist?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(2.dp))
                Text(
                    it,
                    color = nsOnSurface2,
                    fontSize = 11.sp,
                    fontFamily = outfit,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
