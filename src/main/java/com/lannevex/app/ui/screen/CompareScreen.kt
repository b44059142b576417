/*
 * Shows a listening comparison between the current user and a chosen partner, driven entirely by
 * the state flow of CompareViewModel. Each recomposition reads one state snapshot and shows
 * exactly one body, in priority order: spinner, missing-URL hint, error, result list, empty-user
 * hint, or partner picker. Tapping a picker row calls choosePartner. The back arrow clears the
 * partner before it leaves, so back first returns to the picker. resultItems turns a CompareResult
 * into lazy list items, with Section for headings and Line for every artist or track row.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.lannevex.app.api.model.CompareResult
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.CompareViewModel

/**
 * Hörvergleich mit einem anderen Benutzer des Scrobble-Dienstes: erst Partner wählen, dann
 * Übereinstimmung, Summen, gemeinsame Künstler und Titel sowie die Künstler nur einer Seite.
 */
@Composable
fun CompareScreen(
    coverUrl: (String) -> String,
    onBack: () -> Unit,
    onArtistClick: (String) -> Unit,
    onAlbumClick: (String) -> Unit,
) {
    // viewModel() scopes the ViewModel to the current owner, so its state survives recomposition
    // and configuration changes while the screen stays open.
    val vm: CompareViewModel = viewModel()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // updates pause while the screen is in the background.
    val s by vm.state.collectAsStateWithLifecycle()
    // The local val lets the result branch below smart-cast to non-null, which a property read
    // through s could not.
    val result = s.result

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // With a partner set, the arrow only clears the partner and shows the picker again;
            // onBack leaves the screen only when no partner is chosen.
            IconButton(onClick = { if (s.partner != null) vm.clearPartner() else onBack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = nsOnSurface)
            }
            // Once a partner is set, the title combines both names: me "x" and partner "y" give "x
            // vs. y". Without a partner it falls back to the plain heading.
            Text(s.partner?.let { "${s.me} vs. $it" } ?: "Vergleichen", color = nsOnSurface, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, fontFamily = outfit)
        }
        when {
            // The order of branches decides what wins. Loading hides everything, then a missing
            // scrobble URL, then an error, so an old result is not shown while a new comparison
            // loads.
            s.loading -> CircularProgressIndicator(Modifier.padding(24.dp).align(Alignment.CenterHorizontally), color = nsAccent)
            !s.configured -> Message("Scrobble-URL in den Einstellungen eintragen")
            // s.error is read from the state object, so the compiler cannot smart-cast it after
            // the check in this condition; the check is what lets the !! hold for this snapshot.
            s.error != null -> Message(s.error!!)
            // A result is tested before the user list, so once a comparison exists it replaces the
            // picker even when users is non-empty.
            result != null -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) { resultItems(result, coverUrl, onArtistClick, onAlbumClick) }
            // This branch is reached only without a result. An empty user list shows a hint
            // instead of an empty picker.
            s.users.isEmpty() -> Message("Keine anderen Benutzer gefunden")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                item { Text("Partner wählen", color = nsOnSurface2, fontSize = 13.sp, fontFamily = outfit, modifier = Modifier.padding(16.dp)) }
                // Each row hands the bare user name to choosePartner. The right-hand text shows
                // that user's total play count.
                items(s.users) { u ->
                    Row(Modifier.fillMaxWidth().clickable { vm.choosePartner(u.user) }.padding(horizontal = 16.dp, vertical = 12.dp)) {
                        Text(u.user, color = nsOnSurface, fontSize = 15.sp, fontFamily = outfit, modifier = Modifier.weight(1f))
                        Text("${u.plays} Wiedergaben", color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit)
                    }
                }
            }
        }
    }
}

/**
 * Emits one header item with the match score and both users' totals. After it come the shared
 * artists, the shared tracks, and the artists that only one side has. Each heading is added only
 * when its list is non-empty, and items() with an empty list adds nothing, so empty sections leave
 * no gap.
 */
private fun LazyListScope.resultItems(r: CompareResult, coverUrl: (String) -> String, onArtistClick: (String) -> Unit, onAlbumClick: (String) -> Unit) {
    item {
        Text("${r.matchScore} % Übereinstimmung", color = nsAccent, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = outfit)
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Pairing each name with its totals lets both columns share one layout, with user A
            // always on the left and B on the right.
            listOf(r.userA to r.totalsA, r.userB to r.totalsB).forEach { (user, t) ->
                Column(Modifier.weight(1f)) {
                    Text(user, color = nsOnSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit)
                    // Listening time is shown in hours by dividing the seconds by 3600; 7200
                    // seconds appear as 2 h.
                    Text("${t.plays} Wiedergaben · ${t.seconds / 3600} h · ${t.artists} Künstler", color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit)
                }
            }
        }
    }
    if (r.sharedArtists.isNotEmpty()) item { Section("Gemeinsame Künstler") }
    // Each shared artist shows both play counts as "A : B", for example "12 : 5". A row without
    // artistId gets neither a cover nor a click handler, and a missing name shows a dash.
    items(r.sharedArtists) { a ->
        Line(a.artistId?.let(coverUrl), a.name ?: "—", null, "${a.playsA} : ${a.playsB}", a.artistId?.let { { onArtistClick(it) } })
    }
    if (r.sharedTracks.isNotEmpty()) item { Section("Gemeinsame Titel") }
    // A track's cover prefers coverArt and falls back to albumId. Tapping a track opens its album,
    // not its artist, and needs an albumId to be clickable.
    items(r.sharedTracks) { t ->
        Line((t.coverArt ?: t.albumId)?.let(coverUrl), t.title ?: "—", t.artist, "${t.playsA} : ${t.playsB}", t.albumId?.let { { onAlbumClick(it) } })
    }
    // Builds the two one-sided sections in the order A, then B, each under its own "Nur <user>"
    // heading and with a single play count per artist.
    listOf(r.userA to r.onlyA, r.userB to r.onlyB).forEach { (user, only) ->
        if (only.isNotEmpty()) item { Section("Nur $user") }
        items(only) { a -> Line(a.artistId?.let(coverUrl), a.name ?: "—", null, "${a.plays}", a.artistId?.let { { onArtistClick(it) } }) }
    }
}

/**
 * Section heading whose top padding separates it from the rows of the previous section.
 */
@Composable
private fun Section(title: String) =
    Text(title, color = nsOnSurface2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit,
        modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))

/**
 * Shared row for artists and tracks. A null onClick leaves out the clickable modifier, so such
 * rows show no ripple and ignore taps.
 */
@Composable
private fun Line(cover: String?, title: String, subtitle: String?, plays: String, onClick: (() -> Unit)?) {
    // then() with an empty Modifier leaves the chain unchanged. Because padding comes after
    // clickable, the padded area is part of the touch target.
    Row(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // A null cover still draws a 40 dp rounded box through the background, which keeps rows
        // with and without images aligned.
        AsyncImage(cover, null, Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)).background(nsSurface2), contentScale = ContentScale.Crop)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = nsOnSurface, fontSize = 14.sp, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null or blank subtitle is dropped, so artist rows, which pass null, stay one line
            // high.
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit, maxLines = 1)
        }
        // plays arrives already formatted by the caller, either "A : B" or a single count.
        Text(plays, color = nsOnSurface2, fontSize = 13.sp, fontFamily = outfit)
    }
}

/**
 * Plain status text used for the configuration hint, the error and the empty state.
 */
@Composable
private fun Message(text: String) = Text(text, color = nsOnSurface2, fontSize = 14.sp, fontFamily = outfit, modifier = Modifier.padding(24.dp))
