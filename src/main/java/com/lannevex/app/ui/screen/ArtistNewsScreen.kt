/*
 * Renders a screen with two tabs, built from the state of an ArtistNewsViewModel: releases by
 * followed artists and their upcoming concerts. The state flow is collected with lifecycle
 * awareness. Tab, time range and download actions go back to the view model. A single when chain
 * picks the body, with loading, no backend, no followed artists and an error taking priority over
 * anything tab-specific. Both lists are flat LazyColumns in which a month header row is inserted
 * each time the month changes from the previous entry. Dates arrive as strings and are reformatted
 * with shared SimpleDateFormat instances, falling back to the raw text when parsing fails.
 */
package com.lannevex.app.ui.screen

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.lannevex.app.api.model.ArtistKonzert
import com.lannevex.app.api.model.ArtistRelease
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsOnSurface3
import com.lannevex.app.ui.theme.nsSurface
import com.lannevex.app.ui.theme.nsSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.ArtistNewsViewModel
import com.lannevex.app.viewmodel.NewsReiter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Maps record type codes to display labels; a code not in this map is shown as it arrives, because
 * ReleaseZeile falls back to the raw value.
 */
private val TYP = mapOf("album" to "Album", "single" to "Single", "ep" to "EP", "compile" to "Compilation")
/**
 * Parses only the leading yyyy-MM-dd part, so monatVon also accepts the longer ISO date-time
 * strings of concerts, since parse(String) ignores trailing text.
 */
private val EIN = SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN)
/**
 * LLLL is the standalone month name, so German headers read as a month name in the nominative
 * followed by the year.
 */
private val MONAT = SimpleDateFormat("LLLL yyyy", Locale.GERMAN)
private val DATUM = SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN)

/**
 * Zwei Reiter: neue Veröffentlichungen und anstehende Konzerte der verfolgten Künstler.
 */
@Composable
fun ArtistNewsScreen(
    onBack: () -> Unit,
    onArtistClick: (String) -> Unit
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so tab and time
    // range survive recomposition and configuration changes.
    val vm: ArtistNewsViewModel = viewModel()
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // re-reads the current value when it resumes.
    val state by vm.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current

    Column(Modifier.fillMaxSize()) {
        // Kopfzeile
        Row(
            Modifier
                .statusBarsPadding()
                .padding(start = 4.dp, top = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Navigation is left to the caller; the screen does not pop itself.
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Zurück") }
            Text(
                if (state.reiter == NewsReiter.KONZERTE) "Konzerte deiner Künstler"
                else "Neu von deinen Künstlern",
                color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp,
                fontWeight = FontWeight.Bold, fontFamily = outfit
            )
        }

        // Reiter-Umschalter
        Row(
            Modifier.padding(start = 16.dp, top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
        ) {
            // Each chip only asks the view model to switch; the selected look follows
            // state.reiter, so the chip stays unselected until the state changes.
            listOf(
                NewsReiter.RELEASES to "Neu erschienen",
                NewsReiter.KONZERTE to "Konzerte"
            ).forEach { (reiter, text) ->
                FilterChip(
                    selected = state.reiter == reiter, onClick = { vm.zeigeReiter(reiter) },
                    label = { Text(text, fontSize = 12.sp) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = nsAccent.copy(alpha = 0.2f),
                        selectedLabelColor = nsAccent
                    )
                )
            }
        }

        // Zeitraum-Chips gelten nur für den Reiter „Neu erschienen".
        if (state.reiter == NewsReiter.RELEASES) {
            // The time-range chips exist only on the releases tab, because the concerts tab has no
            // time filter.
            Row(
                Modifier.padding(start = 16.dp, top = 8.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
            ) {
                // The pairs are day counts and labels. A chip is highlighted only if state.tage is
                // exactly one of 90, 30 or 365, so any other value leaves none highlighted.
                listOf(90 to "90 Tage", 30 to "30 Tage", 365 to "1 Jahr").forEach { (t, text) ->
                    FilterChip(
                        selected = state.tage == t, onClick = { vm.setzeTage(t) },
                        label = { Text(text, fontSize = 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = nsAccent.copy(alpha = 0.2f),
                            selectedLabelColor = nsAccent
                        )
                    )
                }
            }
        } else {
            // Stands in for the chip row's 10 dp bottom padding, so the divider sits at a similar
            // distance in both tabs.
            Spacer(Modifier.height(10.dp))
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)

        // Branch order matters: the first four conditions apply to both tabs and hide the tab
        // content, and the concerts branches must come before the releases checks because the
        // releases checks do not test the tab.
        when {
            state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = nsAccent)
            }
            state.keinBackend -> Hinweis("🔌", "Kein Backend konfiguriert", "Neue Veröffentlichungen kommen über das Backend von Deezer.")
            state.keineGefolgten -> Hinweis("❤", "Du folgst noch niemandem", "Auf einer Künstlerseite oben rechts aufs Herz tippen.")
            // The !! relies on the error check in the same condition; state.error is read twice,
            // which works when the state is an immutable snapshot.
            state.error != null -> Hinweis("⚠", "Laden fehlgeschlagen", state.error!!)
            // Konzerte-Reiter: Hinweis, wenn kein Ticketmaster-Schlüssel hinterlegt ist.
            state.reiter == NewsReiter.KONZERTE && state.keinSchluessel ->
                Hinweis("🎟", "Kein Ticketmaster-Schlüssel hinterlegt", "Im Backend TICKETMASTER_API_KEY setzen.")
            // Reached only with a key present, so an empty list here means the search found
            // nothing, not that it was impossible.
            state.reiter == NewsReiter.KONZERTE && state.konzerte.isEmpty() ->
                Hinweis("🎪", "Keine anstehenden Termine", "Gesucht wird weltweit über den Künstlernamen.")
            state.reiter == NewsReiter.KONZERTE -> {
                // Konzerte, nach Monat gruppiert (Datum liegt als ISO-Zeit vor)
                LazyColumn(contentPadding = PaddingValues(bottom = 90.dp)) {
                    // This var is updated while the item list is built, not inside the item
                    // lambdas. The headers therefore depend on the order of state.konzerte, and
                    // each month must form one unbroken run, because a repeated month would add a
                    // second item with the same "km_" key, which LazyColumn does not allow.
                    var letzterMonat = ""
                    state.konzerte.forEach { k ->
                        val monat = monatVon(k.datum)
                        if (monat != letzterMonat) {
                            letzterMonat = monat
                            item(key = "km_$monat") {
                                Text(
                                    monat, color = nsOnSurface2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                    fontFamily = outfit, modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp)
                                )
                            }
                        }
                        // The key combines event and artist, so one event listed for two followed
                        // artists yields two rows with distinct keys.
                        item(key = "k_${k.eventId}_${k.artistId}") {
                            // The row callback is wrapped here so KonzertZeile never needs to know
                            // the artist id.
                            KonzertZeile(k, onArtist = { onArtistClick(k.artistId) })
                        }
                    }
                }
            }
            // Reached only on the releases tab with an empty list, and the message quotes the
            // chosen time range, for example "letzten 30 Tagen".
            state.releases.isEmpty() ->
                Hinweis("🌙", "Nichts Neues in den letzten ${state.tage} Tagen", "")
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 90.dp)) {
                // Hinweis auf Künstler, für die kein Deezer-Profil gefunden wurde.
                if (state.ohneZuordnung.isNotEmpty()) item { ZuordnungsHinweis(state.ohneZuordnung) }
                // Same header logic as the concerts list, with "m_" keys. Here too, releases of
                // one month must be adjacent to keep the keys unique.
                var letzterMonat = ""
                state.releases.forEach { rel ->
                    val monat = monatVon(rel.releaseDate)
                    if (monat != letzterMonat) {
                        letzterMonat = monat
                        item(key = "m_$monat") {
                            Text(
                                monat, color = nsOnSurface2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                                fontFamily = outfit, modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp)
                            )
                        }
                    }
                    // The key is artistId plus albumId joined by an underscore, so the same album
                    // under two followed artists appears as two rows.
                    item(key = rel.artistId + "_" + rel.albumId) {
                        ReleaseZeile(
                            rel = rel,
                            schonDa = vm.hatSchon(rel),
                            onArtist = { onArtistClick(rel.artistId) },
                            onDownload = { vm.herunterladen(rel) { _, msg -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() } }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Full-size centered notice used for every empty or error state; symbol and title are always
 * shown.
 */
@Composable
private fun Hinweis(symbol: String, titel: String, text: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(symbol, fontSize = 34.sp)
            Spacer(Modifier.height(10.dp))
            Text(titel, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = outfit)
            // A blank text drops both the spacer and the second line, as the empty-releases case
            // does by passing "".
            if (text.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(text, color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit)
            }
        }
    }
}

/**
 * Summarises artists without a matched profile in one text block rather than one row each.
 */
@Composable
private fun ZuordnungsHinweis(namen: List<String>) {
    Box(
        Modifier
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(nsAccent.copy(alpha = 0.08f))
            .border(1.dp, nsAccent.copy(alpha = 0.28f), RoundedCornerShape(10.dp))
            .padding(12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Names at most four artists and adds an ellipsis only when there are more. With six names
        // the text reads "Für 6 Künstler …" followed by the first four names and " …".
        Text(
            "⚠ Für ${namen.size} Künstler wurde kein Deezer-Profil gefunden: " + namen.take(4).joinToString(", ") +
                (if (namen.size > 4) " …" else "") +
                ". Auf der Künstlerseite über ⚙ das richtige Profil festpinnen.",
            color = nsOnSurface2, fontSize = 12.sp, fontFamily = outfit, lineHeight = 17.sp
        )
    }
}

/**
 * One release row: cover, title, artist link with type and track count, formatted date, and either
 * a library check mark or an add button.
 */
@Composable
private fun ReleaseZeile(
    rel: ArtistRelease,
    schonDa: Boolean,
    onArtist: () -> Unit,
    onDownload: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank cover URL is turned into a null model, so only the nsSurface2 background of the
        // 56 dp box is visible.
        AsyncImage(
            model = rel.cover.takeIf { it.isNotBlank() }, contentDescription = rel.title,
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(nsSurface2),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))

        // Looked up once per composition of the row and used in the subtitle below.
        val typ = TYP[rel.recordType] ?: rel.recordType
        Column(Modifier.weight(1f)) {
            Text(
                rel.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = outfit,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Only the artist name is clickable; the type and track-count text next to it is not.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    rel.artistName, fontSize = 12.sp, fontFamily = outfit, color = nsAccent,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.clickable(onClick = onArtist)
                )
                // Track count is optional. When it is null, the suffix is dropped; a count of 12
                // gives " · Album · 12 Titel" for an album.
                Text(
                    " · $typ" + (rel.trackCount?.let { " · $it Titel" } ?: ""),
                    fontSize = 12.sp, fontFamily = outfit, color = nsOnSurface2,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            // Shows dd.MM.yyyy, or the raw release date if it does not parse.
            Text(
                datumVon(rel.releaseDate), fontSize = 11.sp, fontFamily = outfit,
                color = nsOnSurface3, modifier = Modifier.padding(top = 2.dp)
            )
        }
        Spacer(Modifier.width(8.dp))
        // schonDa comes from vm.hatSchon at list build time, so the icon changes only when the
        // list is recomposed after the library state changes.
        if (schonDa) {
            Icon(
                Icons.Default.CheckCircle, contentDescription = "In deiner Bibliothek",
                tint = nsOnSurface3, modifier = Modifier.size(20.dp)
            )
        } else {
            // The click handler starts the download through the view model, which reports back
            // through the Toast callback built in ArtistNewsScreen.
            IconButton(onClick = onDownload) {
                Icon(Icons.Default.Add, contentDescription = "Zur Bibliothek", tint = nsAccent)
            }
        }
    }
}

/**
 * runCatching covers both a ParseException and the !! on a null result, and in either case the
 * original string becomes the header.
 */
private fun monatVon(s: String): String =
    runCatching { MONAT.format(EIN.parse(s)!!) }.getOrDefault(s)

/**
 * Same parse and fallback as monatVon, but with a day-level output format for the row's date line.
 */
private fun datumVon(s: String): String =
    runCatching { DATUM.format(EIN.parse(s)!!) }.getOrDefault(s)

/**
 * Reads local date and time up to the seconds. Any zone suffix after the seconds is not parsed, so
 * the time is read in the device's default time zone.
 */
private val EIN_ZEIT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMAN)
/**
 * d gives the day of the month without a leading zero, used as the large number on the calendar
 * tile.
 */
private val TAG_KURZ = SimpleDateFormat("d", Locale.GERMAN)
private val MON_KURZ = SimpleDateFormat("MMM", Locale.GERMAN)
/**
 * Used only for the start time shown next to the location; a result of "00:00" is read as no time
 * known.
 */
private val UHR = SimpleDateFormat("HH:mm", Locale.GERMAN)

/**
 * Returns null instead of throwing, so every use below must handle a missing date.
 */
private fun zeitVon(s: String): Date? =
    runCatching { EIN_ZEIT.parse(s) }.getOrNull()

/** Ein anstehendes Konzert. Kalenderblatt links, Termin in der Mitte, Ticket-Link rechts. */
@Composable
internal fun KonzertZeile(k: ArtistKonzert, onArtist: () -> Unit) {
    // Taken from the composition so the Tickets button can open the event URL outside the app.
    val uri = LocalUriHandler.current
    // Parsed once per composition and shared by the calendar tile and the time text.
    val d = zeitVon(k.datum)
    // Blank parts are dropped before joining, so a venue and city with no country give "venue ·
    // city" with no dangling separator.
    val ort = listOf(k.ort, k.stadt, k.land).filter { it.isNotBlank() }.joinToString(" · ")
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Kalenderblatt — ein abgesagtes Konzert wird ausgegraut, bleibt aber sichtbar.
        Column(
            Modifier
                .size(50.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(nsSurface)
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(10.dp))
                .alpha(if (k.abgesagt) 0.45f else 1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Without a parsed date the tile shows "?" and an empty month line instead of failing.
            Text(d?.let { TAG_KURZ.format(it) } ?: "?", color = MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = outfit)
            // The short German month is uppercased with Locale.ROOT, so the result does not depend
            // on the device locale.
            Text(d?.let { MON_KURZ.format(it).uppercase(Locale.ROOT) } ?: "", color = nsOnSurface2,
                fontSize = 10.sp, fontFamily = outfit)
        }
        Spacer(Modifier.width(12.dp))

        Column(Modifier.weight(1f)) {
            // Falls back to the artist name when the event has no title. Cancelled events are
            // dimmed and struck through.
            Text(
                k.titel.ifBlank { k.artistName }, maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = if (k.abgesagt) nsOnSurface2 else MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit,
                textDecoration = if (k.abgesagt) TextDecoration.LineThrough else null
            )
            Spacer(Modifier.height(2.dp))
            // Künstlername (antippbar) zusammen mit Ort und Uhrzeit
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(k.artistName, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp, fontFamily = outfit, color = nsAccent,
                    modifier = Modifier.clickable(onClick = onArtist))
                // Collects up to two details: the location if not blank, and the time as "20:00
                // Uhr" unless it is midnight or the date did not parse.
                val infos = listOfNotNull(ort.takeIf { it.isNotBlank() }, d?.let { UHR.format(it) }?.takeIf { it != "00:00" }?.let { "$it Uhr" })
                // Without any details the separator text is left out, so the artist name stands
                // alone.
                if (infos.isNotEmpty()) {
                    Text(" · " + infos.joinToString(" · "), fontSize = 12.sp, fontFamily = outfit, color = nsOnSurface2, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // A cancelled concert shows the label instead of the ticket button, even when a URL is
        // present; with no URL and not cancelled, the right side stays empty.
        if (k.abgesagt) {
            Text("abgesagt", color = nsOnSurface2, fontSize = 11.sp, fontFamily = outfit)
        } else if (k.url.isNotBlank()) {
            TextButton(onClick = { uri.openUri(k.url) }) {
                Text("Tickets", color = nsAccent, fontSize = 12.sp, fontFamily = outfit)
            }
        }
    }
}
