package com.lannevex.app.ui

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lannevex.app.StubsRule
import com.lannevex.app.api.model.ItunesItem
import com.lannevex.app.data.NotificationStore
import com.lannevex.app.viewmodel.ExploreViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Erkunden (Suche, Charts, Künstlerseite, Download, Vorhören), Importer und Künstler-News gegen die Stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class ExploreUiTest {
    private val stubs = StubsRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(stubs).around(compose)

    /** Der Stand-in bietet ein App-Update an; der Dialog wird wie vom Nutzer auf später verschoben. */
    @Before fun updateLater() {
        // The dialog appears asynchronously, so the test waits for it before clicking.
        until { compose.onAllNodesWithText("Später").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Später").performClick()
    }

    /** Wie compose.waitUntil, lässt dabei aber die Uhr des Main-Loopers laufen (delay in viewModelScope). */
    private fun until(ms: Long = 10_000, cond: () -> Boolean) =
        compose.waitUntil(ms) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); cond() }
    private fun waitText(t: String, ms: Long = 10_000) = until(ms) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    /**
     * hasClickAction skips nodes that only show the same text as a label.
     */
    private fun click(t: String) = compose.onNode(hasText(t) and hasClickAction()).performClick()
    /**
     * onNode requires exactly one scrollable node on screen.
     */
    private fun scrollTo(t: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(t))
    /**
     * The field is cleared first because performTextInput appends to the existing text.
     */
    private fun type(t: String) = compose.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(t) }

    /** Wartet, bis die Benachrichtigung zu [title] den Status [status] hat, und gibt ihre Meldung zurück. */
    private fun notification(title: String, status: String, ms: Long = 15_000): String? {
        until(ms) { NotificationStore.items.value.any { it.title == title && it.status == status } }
        // Returns the message of the first entry that matches both title and status.
        return NotificationStore.items.value.first { it.title == title && it.status == status }.message
    }


    @Test
    fun exploreSearchArtistPreviewAndDownload() {
        click("Erkunden")
        click("Entdecken")
        // Charts: neue Alben der Künstler mit den meisten Fans zuerst (Sora Vale vor Kira Solenne)
        waitText("1. Midnight Radio")
        compose.onNodeWithText("2. Paper Moons").assertExists()

        type("Nordlicht")
        waitText("Alben")
        listOf("Künstler", "Polarnacht", "Weiße Linien", "Titel").forEach { compose.onAllNodesWithText(it)[0].assertExists() }
        // Künstlerseite (die Einteilung der Alben prüft ArtistAlbumsTest)
        compose.onAllNodes(hasText("Nordlicht") and hasClickAction() and !hasSetTextAction())[0].performClick()
        waitText("Songs")
        compose.onNodeWithText("48.210 Fans").assertExists()
        compose.onNodeWithContentDescription("Zurück").performClick()

        // Vorhören: der erste Titel ist der meistgehörte (Schneeblind, Track 200301)
        val url = "${stubs.urls.deezer}/preview/200301"
        // Without media info for this URL, ShadowMediaPlayer cannot prepare the preview. 30,000 ms
        // is the duration checked below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(30_000, 0))
        compose.onAllNodesWithContentDescription("Vorschau")[0].performClick()
        val preview = stubs.app.previewController.state
        until(5_000) { preview.value.durationMs == 30_000L }
        assertEquals(200301L to "Schneeblind", preview.value.trackId to preview.value.title)
        // der Mini-Player der Vorschau schiebt die Zeile aus dem Bild
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Vorschau stoppen"))
        compose.onNodeWithContentDescription("Vorschau stoppen").performClick()
        until(2_000) { !preview.value.isPlaying }

        // Download des fehlenden Albums (Schneeblind) auf den Server, mit Benachrichtigung
        waitText("Entdecken")
        scrollTo("Alben")
        // The ancestor carrying both title and artist picks the Schneeblind album card out of the
        // other nodes with the same button.
        compose.onNode(hasContentDescription("Herunterladen") and hasAnyAncestor(hasText("Schneeblind") and hasText("Nordlicht"))).performClick()
        waitText("Ganzes Album")
        click("Herunterladen")
        // Pending is checked first with a short timeout, so the notification must pass through
        // pending before done.
        notification("Schneeblind", "pending", 5_000)
        assertEquals("1 Titel heruntergeladen", notification("Schneeblind", "done"))

        // Wer Erkunden während einer Vorschau verlässt, beendet sie
        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        compose.onAllNodesWithContentDescription("Vorschau")[0].performClick()
        until(5_000) { preview.value.isPlaying && preview.value.durationMs == 30_000L }
        click("Home")
        until(2_000) { !preview.value.isPlaying }
    }

    @Test
    fun clearedQueryGetsNoResultsOfTheSearchInFlight() {
        val vm = ExploreViewModel(stubs.app)
        vm.onQueryChange("Nordlicht")
        // Aufgabe für Aufgabe, bis die entprellte Suche startet: ihre Antwort ist dann noch unterwegs.
        while (!vm.state.value.isLoading) ShadowLooper.shadowMainLooper().runOneTask()
        vm.onQueryChange("")
        // About 1 s of real time (25 × 40 ms) lets the in-flight response arrive. It must not
        // refill the cleared results or leave loading on.
        repeat(25) { Thread.sleep(40); ShadowLooper.idleMainLooper() }
        assertEquals(emptyList<ItunesItem>() to false, vm.state.value.artists to vm.state.value.isLoading)
    }

    @Test
    fun importerRefusesUnsupportedThenDownloadsAndBuildsPlaylist() {
        click("Erkunden")
        click("Importieren")
        type("https://example.com/playlist/1")
        click("Auflösen")
        waitText("Nicht unterstützter Link. Spotify, YouTube oder SoundCloud einfügen.")

        type("https://open.spotify.com/playlist/3lannevexMix01")
        click("Auflösen")
        // „Lighthouse Call“ hat die Bibliothek schon, übrig bleiben 6 Titel
        waitText("LanneVex Mix – demo")
        compose.onNodeWithText("6 Titel · 1 schon vorhanden").assertExists()
        compose.onNode(isToggleable()).assertIsOn()   // „Playlist anlegen“ ist vorgewählt
        click("Alle herunterladen")
        // „Red Line“ scheitert beim Backend; aus den übrigen fünf entsteht die Playlist trotzdem.
        waitText("Status: done (6/6) · 5 Titel heruntergeladen; fehlgeschlagen: Red Line", 20_000)
        waitText("Playlist \"LanneVex Mix\" angelegt: 5/6 Titel (1 nicht gefunden)", 20_000)
        val pl = runBlocking { stubs.app.repository.getPlaylists() }.first { it.name == "LanneVex Mix" }
        // Five songs, because the failed Red Line is left out.
        assertEquals(5, pl.songCount)
    }

    @Test
    fun artistNewsShowsReleasesAndConcertsAndDownloads() {
        // Nordlicht ist schon gefolgt; Kira Solenne kommt über das Repository dazu
        runBlocking { stubs.app.repository.star("ar2") }
        click("Favoriten")
        waitText("Neuerscheinungen")
        click("Neuerscheinungen")
        waitText("Schneeblind")
        compose.onNodeWithText("Paper Moons").assertExists()
        compose.onNodeWithText(" · EP · 3 Titel").assertExists()

        click("Konzerte")
        waitText("Nordlicht live")
        compose.onNodeWithText(" · Paradiso · Amsterdam · NL · 20:00 Uhr").assertExists()
        // Jede Datumskachel zeigt Tag und Monat (Paradiso in 20 Tagen)
        val paradiso = LocalDate.now().plusDays(20)
        // The month abbreviation is formatted in German and uppercased with Locale.ROOT, so the
        // check does not depend on the default locale. java.sql.Date bridges LocalDate to
        // SimpleDateFormat.
        val monat = SimpleDateFormat("MMM", Locale.GERMAN).format(java.sql.Date.valueOf(paradiso)).uppercase(Locale.ROOT)
        assertTrue(compose.onAllNodesWithText("${paradiso.dayOfMonth}").fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodesWithText(monat).fetchSemanticsNodes().isNotEmpty())
        // No node may show "?".
        assertEquals(0, compose.onAllNodesWithText("?").fetchSemanticsNodes().size)
        compose.onNodeWithText("abgesagt").assertExists()   // Gasometer Wien
        assertEquals(4, compose.onAllNodesWithText("Tickets").fetchSemanticsNodes().size)

        click("Neu erschienen")
        waitText("Paper Moons")
        // Releases sind nach Datum sortiert: Schneeblind (vor 9 Tagen), dann Paper Moons (vor 24)
        compose.onAllNodesWithContentDescription("Zur Bibliothek")[1].performClick()
        notification("Paper Moons", "pending", 5_000)
        assertEquals("3 Titel heruntergeladen", notification("Paper Moons", "done"))
    }
}
