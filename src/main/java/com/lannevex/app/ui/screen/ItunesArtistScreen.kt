/*
 * Renders an artist page that combines local Album entries with iTunes catalogue albums and
 * tracks, and a full-screen album grid for any one group. categorizeAlbums pairs each iTunes album
 * with a local album by normalized name and sorts the pairs into complete, partial and missing
 * groups. ItunesArtistScreen draws a header, play buttons, the iTunes song list and one horizontal
 * row per non-empty group; when allAlbumsOpen is set it shows only AllAlbumsOverlay. AlbumThumb,
 * ItunesArtistTrackRow and ArtistSectionHeader are the building blocks of both views. The screen
 * holds no state of its own: everything comes in as parameters and every tap goes out through a
 * callback.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.ItunesItem
import com.lannevex.app.api.model.Song
import com.lannevex.app.api.model.fmtFanCount
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.theme.jetBrainsMono
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBackground
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.ItunesArtistState

/**
 * Builds the key that album names are matched on: null becomes "", the text is lowercased, each
 * character that is not a letter, digit or whitespace becomes a space, and runs of whitespace
 * collapse to one. For example, "Abbey Road (Remastered)" becomes "abbey road remastered".
 */
private fun normAlbum(s: String?) =
    (s ?: "").lowercase().replace(Regex("[^\\p{L}\\p{N}\\s]"), " ").replace(Regex("\\s+"), " ").trim()

/**
 * Splits albums into three lists: local albums with an iTunes match or with none, local albums
 * that have fewer songs than their iTunes match, and iTunes albums with no local match. Each local
 * album appears in at most one list.
 */
fun categorizeAlbums(ndAlbums: List<Album>, iAlbums: List<ItunesItem>): ArtistAlbumCategories {
    // Drops repeated iTunes albums by collectionId, or by collectionName when the id is null.
    // Entries where both are null share the null key, so only the first of them is kept.
    val uniqueIAlbums  = iAlbums.distinctBy { it.collectionId ?: it.collectionName }
    val downloaded     = mutableListOf<Pair<Album, ItunesItem?>>()
    val partial        = mutableListOf<Triple<Album, ItunesItem, Pair<Int, Int>>>()
    val notDownloaded  = mutableListOf<ItunesItem>()
    // Ids of local albums already claimed by an iTunes album; this keeps a local album from being
    // counted twice.
    val usedNdIds      = mutableSetOf<String>()

    for (ia in uniqueIAlbums) {
        val iName  = normAlbum(ia.collectionName)
        val iCount = ia.trackCount ?: 0
        // Takes the first local album whose normalized name is equal, or is a prefix of the iTunes
        // name (or the reverse) when the shorter name has more than 3 characters. For example,
        // "abbey road" matches "abbey road remastered", but "red" does not match "red hot".
        val match  = ndAlbums.firstOrNull { na ->
            val n = normAlbum(na.name)
            n == iName ||
            (n.length > 3 && iName.startsWith(n)) ||
            (iName.length > 3 && n.startsWith(iName))
        }
        when {
            match == null         -> notDownloaded.add(ia)
            // If the local album was already claimed by an earlier iTunes album, this iTunes album
            // is added to no list.
            match.id in usedNdIds -> {}
            // A missing trackCount counts as 0, so such an album is never partial. Example: 17
            // iTunes tracks against 12 local songs gives the pair 12 to 17, which is shown as the
            // badge "12/17".
            iCount > match.songCount -> {
                partial.add(Triple(match, ia, match.songCount to iCount))
                usedNdIds.add(match.id)
            }
            else -> {
                // This branch covers equal counts and cases where the local album has more songs
                // than iTunes lists.
                downloaded.add(match to ia)
                usedNdIds.add(match.id)
            }
        }
    }

    // ND-Alben ohne iTunes-Match
    for (na in ndAlbums) {
        // Local albums that no iTunes album claimed still count as downloaded, paired with null.
        if (na.id !in usedNdIds) downloaded.add(na to null)
    }

    // The first two lists sort newest year first, with a null year treated as 0 so it goes last.
    // notDownloaded sorts descending by the releaseDate string as text, and a null date (treated
    // as "") goes last.
    return ArtistAlbumCategories(
        downloaded   = downloaded.sortedByDescending { (a, _) -> a.year ?: 0 },
        partial      = partial.sortedByDescending { (a, _, _) -> a.year ?: 0 },
        notDownloaded = notDownloaded.sortedByDescending { it.releaseDate ?: "" }
    )
}

/**
 * Shows the artist page built from artistState. allAlbumsOpen chooses between the normal page and
 * the full-screen grid of one group; it must hold one of the three section titles that the headers
 * pass to onOpenAllAlbums.
 */
@Composable
fun ItunesArtistScreen(
    artistState: ItunesArtistState,
    playerState: PlayerState,
    coverUrl: (String?) -> String?,
    onBack: () -> Unit,
    onAlbumClick: (Album) -> Unit,
    onPartialAlbumOpen: (Album, ItunesItem) -> Unit,
    onSongPlay: (List<Song>, Int) -> Unit,
    onDownload: (ItunesItem) -> Unit,
    onItunesAlbumOpen: (ItunesItem) -> Unit,
    onItunesTrackPreview: (ItunesItem) -> Unit,
    previewingId: Long?,
    allAlbumsOpen: String?,
    onOpenAllAlbums: (String) -> Unit,
    onCloseAllAlbums: () -> Unit,
    allAlbumsGrid: LazyGridState = rememberLazyGridState(),
    allAlbumsQuery: String = "",
    onAllAlbumsQueryChange: (String) -> Unit = {}
) {
    // The categories are recomputed on every recomposition once loading has ended, and are null
    // while loading. In that case every album section is skipped and the overlay list is empty.
    // The overlay entries copy the row logic below, so any change to a row's artwork, badge or
    // callbacks must be made in both places.
    val cats = if (!artistState.isLoading) {
        categorizeAlbums(artistState.ndAlbums, artistState.iAlbums)
    } else null

    // Erstelle AllAlbumEntry-Liste abhängig von allAlbumsOpen
    val allAlbumEntries = when (allAlbumsOpen) {
        "In Library" -> cats?.downloaded?.map { (na, _) ->
            AllAlbumEntry(na.name, na.year?.toString(), coverUrl(na.coverArt), onClick = { onAlbumClick(na) })
        } ?: emptyList()
        "Unvollständig" -> cats?.partial?.map { (na, ia, pair) ->
            AllAlbumEntry(na.name, na.year?.toString(),
                ia.artworkUrl100?.replace("100x100bb", "300x300bb") ?: coverUrl(na.coverArt),
                badge = "${pair.first}/${pair.second}",
                onClick = { onPartialAlbumOpen(na, ia) },
                onDownload = { onDownload(ia) })
        } ?: emptyList()
        "Nicht heruntergeladen" -> cats?.notDownloaded?.map { ia ->
            AllAlbumEntry(ia.collectionName ?: "—", ia.releaseDate?.take(4),
                ia.artworkUrl100?.replace("100x100bb", "300x300bb"),
                dimmed = true, onClick = { onItunesAlbumOpen(ia) },
                onDownload = { onDownload(ia) })
        } ?: emptyList()
        else -> emptyList()
    }

    // ── Vollbild „Alle anzeigen" ───────────────────────────────────────────
    if (allAlbumsOpen != null) {
        // An allAlbumsOpen value that is not one of the three section titles still opens the
        // overlay, but with an empty list.
        AllAlbumsOverlay(
            title = allAlbumsOpen,
            albums = allAlbumEntries,
            onBack = onCloseAllAlbums,
            gridState = allAlbumsGrid,
            searchQuery = allAlbumsQuery,
            onSearchQueryChange = onAllAlbumsQueryChange
        )
        // The overlay replaces the whole screen, so the header and lists below are not composed
        // while it is open.
        return
    }

    // The header background uses the first local album's cover. If there is no local album, or
    // coverUrl returns null, it uses the first iTunes album's artwork with the size part of its
    // URL swapped from 100x100bb to 300x300bb.
    val artist = artistState.artist
    // Hintergrundbild: erstes Album
    val bgImg  = artistState.ndAlbums.firstOrNull()?.let { coverUrl(it.coverArt) }
        ?: artistState.iAlbums.firstOrNull()?.artworkUrl100?.replace("100x100bb", "300x300bb")

    Column(Modifier.fillMaxSize().background(nsBackground)) {

        // ── Header ───────────────────────────────────────────────────────
        Box(Modifier.fillMaxWidth().height(200.dp)) {
            AsyncImage(
                model = bgImg, contentDescription = null,
                modifier = Modifier.fillMaxSize().blur(24.dp),
                contentScale = ContentScale.Crop
            )
            // The gradient runs from half-transparent black to the page background, so the blurred
            // header fades into the content below it.
            Box(Modifier.fillMaxSize().background(
                Brush.verticalGradient(0f to Color.Black.copy(0.5f), 1f to nsBackground)
            ))

            // Zurück
            Box(
                Modifier.statusBarsPadding().padding(start = 14.dp, top = 14.dp)
                    .size(36.dp).clip(CircleShape)
                    .background(Color.Black.copy(0.45f))
                    .clickable(onClick = onBack)
                    .align(Alignment.TopStart),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück",
                    Modifier.size(18.dp), tint = Color.White)
            }

            // Artist-Info
            Column(
                Modifier.align(Alignment.BottomStart).padding(horizontal = 20.dp, vertical = 16.dp)
            ) {
                // The name may take two lines before it is cut off. The genre line is shown only
                // when it is not blank, and the fan line only when the count is above zero.
                Text(
                    artist.artistName ?: "Unbekannter Künstler",
                    color = Color.White, fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold, fontFamily = outfit,
                    overflow = TextOverflow.Ellipsis, maxLines = 2
                )
                artist.primaryGenreName?.takeIf { it.isNotBlank() }?.let { genre ->
                    Text(
                        genre, color = Color.White.copy(0.6f),
                        fontSize = 13.sp, fontFamily = outfit
                    )
                }
                // Fan-Anzahl
                artist.fanCount?.takeIf { it > 0 }?.let { fans ->
                    Text(
                        "${fmtFanCount(fans)} Fans",
                        color = Color.White.copy(0.55f),
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = outfit
                    )
                }
            }
        }

        // ── Wiedergabe / Top 50 ───────────────────────────────────────────
        if (artistState.topSongs.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons appear only when top songs exist, and this can happen while albums
                // are still loading. Wiedergabe starts at index 0.
                Button(
                    onClick = { onSongPlay(artistState.topSongs, 0) },
                    modifier = Modifier.weight(1f).height(42.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = nsAccent)
                ) { Icon(Icons.Default.PlayArrow, null); Spacer(Modifier.width(6.dp)); Text("Wiedergabe", fontFamily = outfit, fontWeight = FontWeight.SemiBold) }

                // Top 50 passes -1 instead of a start index, so the handler can tell it apart from
                // plain playback.
                OutlinedButton(
                    onClick = { onSongPlay(artistState.topSongs, -1) },
                    modifier = Modifier.weight(1f).height(42.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = ButtonDefaults.outlinedButtonBorder(enabled = true).copy(
                        brush = androidx.compose.ui.graphics.SolidColor(nsAccent.copy(alpha = 0.5f))
                    )
                ) { Icon(Icons.Default.Shuffle, null); Spacer(Modifier.width(6.dp)); Text("Top 50", fontFamily = outfit, fontWeight = FontWeight.SemiBold) }
            }
        }

        // The spinner fills the rest of the column until loading ends; after that, the songs and
        // album sections share a single LazyColumn.
        if (artistState.isLoading) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = nsAccent)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {

                // ── Songs ─────────────────────────────────────────────────
                if (artistState.iTracks.isNotEmpty()) {
                    item { ArtistSectionHeader("Songs") }
                    // Rows are keyed by trackId, and lazy-list keys must be unique within the
                    // list.
                    itemsIndexed(artistState.iTracks, key = { _, t -> t.trackId ?: 0L }) { _, track ->
                        ItunesArtistTrackRow(
                            track,
                            isPreviewing = previewingId == track.trackId,
                            onPreview = { onItunesTrackPreview(track) },
                            onDownload = { onDownload(track) }
                        )
                    }
                }

                if (cats != null) {
                    // ── In Library ────────────────────────────────────────
                    if (cats.downloaded.isNotEmpty()) {
                        // The header title string is also the value passed to onOpenAllAlbums, and
                        // it has to match a branch of the when above.
                        item { ArtistSectionHeader("In Library", cats.downloaded.size) { onOpenAllAlbums("In Library") } }
                        item {
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // Each group is one LazyColumn item holding a horizontal LazyRow,
                                // keyed by the local album id.
                                items(cats.downloaded, key = { (na, _) -> na.id }) { (na, _) ->
                                    AlbumThumb(na.name, na.year?.toString(), coverUrl(na.coverArt),
                                        onClick = { onAlbumClick(na) })
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                        }
                    }

                    // ── Unvollständig ─────────────────────────────────────
                    if (cats.partial.isNotEmpty()) {
                        item { ArtistSectionHeader("Unvollständig", cats.partial.size) { onOpenAllAlbums("Unvollständig") } }
                        item {
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // Partial albums prefer the iTunes artwork at 300x300 and fall
                                // back to the local cover only when the iTunes URL is null.
                                items(cats.partial, key = { (na, _, _) -> na.id }) { (na, ia, pair) ->
                                    AlbumThumb(
                                        na.name, na.year?.toString(),
                                        ia.artworkUrl100?.replace("100x100bb", "300x300bb") ?: coverUrl(na.coverArt),
                                        badge = "${pair.first}/${pair.second}",
                                        onClick = { onPartialAlbumOpen(na, ia) },
                                        onDownload = { onDownload(ia) }
                                    )
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                        }
                    }

                    // ── Nicht heruntergeladen ─────────────────────────────
                    if (cats.notDownloaded.isNotEmpty()) {
                        item { ArtistSectionHeader("Nicht heruntergeladen", cats.notDownloaded.size) { onOpenAllAlbums("Nicht heruntergeladen") } }
                        item {
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // iTunes albums without a collectionId fall back to the item's
                                // hashCode as the row key.
                                items(cats.notDownloaded, key = { it.collectionId ?: it.hashCode().toLong() }) { ia ->
                                    AlbumThumb(
                                        ia.collectionName ?: "—",
                                        ia.releaseDate?.take(4),
                                        ia.artworkUrl100?.replace("100x100bb", "300x300bb"),
                                        dimmed = true,
                                        onClick = { onItunesAlbumOpen(ia) },
                                        onDownload = { onDownload(ia) }
                                    )
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                }

                // Leaves 80dp of empty space after the last section.
                item { Spacer(Modifier.height(80.dp)) }
            }
        }
    }
}

/**
 * Draws one 130dp square cover with a name and year below it, plus an optional progress badge at
 * the bottom left and an optional download button at the bottom right.
 */
@Composable
fun AlbumThumb(
    name: String,
    year: String?,
    artUrl: String?,
    badge: String? = null,
    dimmed: Boolean = false,
    onClick: () -> Unit,
    onDownload: (() -> Unit)? = null
) {
    Column(Modifier.width(130.dp)) {
        Box {
            // The dim layer is drawn over the image, after clickable and within the clip, so it
            // is tinted with the same rounded corners. The image itself stays tappable.
            AsyncImage(
                model = artUrl, contentDescription = name,
                modifier = Modifier
                    .size(130.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(nsSurface2)
                    .clickable(onClick = onClick)
                    .then(if (dimmed) Modifier.drawWithContent { drawContent(); drawRect(Color.Black.copy(0.35f)) } else Modifier),
                contentScale = ContentScale.Crop
            )
            // Badge (z.B. "8/12")
            if (badge != null) {
                // The badge is drawn over the image and has no click handler, so taps on it are
                // handled by the image underneath.
                Box(
                    Modifier.align(Alignment.BottomStart).padding(6.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.Black.copy(0.7f))
                        .padding(horizontal = 5.dp, vertical = 2.dp)
                ) {
                    Text(badge, color = Color.White, fontSize = 10.sp,
                        fontFamily = jetBrainsMono)
                }
            }
            // Download-Button
            if (onDownload != null) {
                // This button is a later child of the Box, so it sits above the image and takes
                // taps on its circle before the image's onClick can.
                Box(
                    Modifier.align(Alignment.BottomEnd).padding(6.dp)
                        .size(28.dp).clip(CircleShape)
                        .background(nsAccent)
                        .clickable(onClick = onDownload),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Download, "Herunterladen",
                        Modifier.size(14.dp), tint = Color.White)
                }
            }
        }
        Spacer(Modifier.height(5.dp))
        Text(
            name, color = if (dimmed) nsOnSurface2 else nsOnSurface,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = outfit, overflow = TextOverflow.Ellipsis, maxLines = 1
        )
        // The year line is left out when the year is null or blank, so thumbnails in a row can
        // differ in height.
        if (!year.isNullOrBlank()) {
            Text(year, color = nsOnSurface2, fontSize = 11.sp, fontFamily = outfit)
        }
    }
}

/**
 * Draws one iTunes track with small artwork, title and album name. Tapping anywhere on the row
 * calls onPreview, even when the track has no previewUrl.
 */
@Composable
fun ItunesArtistTrackRow(
    track: ItunesItem,
    isPreviewing: Boolean,
    onPreview: () -> Unit,
    onDownload: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth()
            .clickable(onClick = onPreview)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        Arrangement.Start, Alignment.CenterVertically
    ) {
        // Requests the 60x60 version of the artwork by swapping the size part of the URL; a URL
        // without "100x100bb" is used as it is.
        AsyncImage(
            model = track.artworkUrl100?.replace("100x100bb", "60x60bb"),
            contentDescription = null,
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(4.dp)).background(nsSurface2),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                track.trackName ?: "",
                color = if (isPreviewing) nsAccent else MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
            // Shows the album name, or an empty line when collectionName is null.
            Text(
                listOfNotNull(track.collectionName).joinToString(" · "),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // The preview button appears only when a preview URL exists, and it shows a stop icon in
        // the accent colour while this track is previewing.
        if (track.previewUrl != null) {
            IconButton(onClick = onPreview, modifier = Modifier.size(36.dp)) {
                Icon(if (isPreviewing) Icons.Default.Stop else Icons.Default.PlayCircle,
                    if (isPreviewing) "Vorschau stoppen" else "Vorschau", Modifier.size(22.dp), tint = if (isPreviewing) nsAccent else nsOnSurface2)
            }
        }
        IconButton(onClick = onDownload, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Default.Download, "Herunterladen", Modifier.size(20.dp), tint = Color.White.copy(0.7f))
        }
    }
}

/**
 * Draws a section title with an optional count chip and an optional "Alle anzeigen" link. The
 * Songs section passes neither.
 */
@Composable
fun ArtistSectionHeader(title: String, count: Int? = null, onShowAll: (() -> Unit)? = null) {
    Row(
        Modifier.padding(start = 20.dp, top = 16.dp, end = 16.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = nsOnSurface2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = outfit, modifier = Modifier.weight(1f))
        if (count != null) {
            Text(count.toString(), color = nsOnSurface2.copy(0.5f), fontSize = 11.sp,
                fontFamily = outfit,
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(nsSurface2)
                    .padding(horizontal = 7.dp, vertical = 2.dp))
        }
        if (onShowAll != null) {
            Spacer(Modifier.width(10.dp))
            Text("Alle anzeigen", color = nsAccent, fontSize = 12.sp,
                fontFamily = outfit,
                modifier = Modifier.clickable(onClick = onShowAll))
        }
    }
}

/**
 * Vollbild-Raster einer Albumgruppe („Alle anzeigen") mit Zurück-Knopf und Suchfeld; die Suche
 * filtert die Einträge nach Namen.
 */
@Composable
fun AllAlbumsOverlay(
    title: String,
    albums: List<AllAlbumEntry>,
    onBack: () -> Unit,
    gridState: LazyGridState,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit
) {
    // A blank query shows every entry. Otherwise the trimmed query is matched case-insensitively
    // as a substring of the name; for example, "road" matches "Abbey Road".
    val shown = if (searchQuery.isBlank()) albums else albums.filter { it.name.contains(searchQuery.trim(), ignoreCase = true) }
    Column(Modifier.fillMaxSize().background(nsBackground).statusBarsPadding()) {
        Row(Modifier.padding(start = 4.dp, end = 16.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = nsOnSurface) }
            Text(title, color = nsOnSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = outfit,
                modifier = Modifier.weight(1f))
            // The count is the number of entries after filtering, not the size of the whole group.
            Text(shown.size.toString(), color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit)
        }
        OutlinedTextField(
            value = searchQuery, onValueChange = onSearchQueryChange, singleLine = true,
            placeholder = { Text("Alben durchsuchen") },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        )
        // Fits as many columns as allow at least 130dp each, which matches AlbumThumb's fixed
        // 130dp width. The scroll state and query are passed in by the caller.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(130.dp),
            state = gridState,
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxSize()
        ) {
            // Grid items have no key, so they are identified by their position in the filtered
            // list.
            gridItems(shown) { e -> AlbumThumb(e.name, e.year, e.artUrl, e.badge, e.dimmed, e.onClick, e.onDownload) }
        }
    }
}
