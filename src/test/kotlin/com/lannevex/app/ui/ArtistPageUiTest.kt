/*
 * Drives the artist page of the Compose UI in MainActivity against the stub servers. @Before
 * navigates from the start screen through Bibliothek and Künstler to Nordlicht and waits for the
 * Nicht heruntergeladen section. The helpers wait while running the main looper's clock in 50 ms
 * steps, because view-model delays only advance with it. find scrolls the first scrollable
 * container until a clickable image with the given description appears. The tests cover
 * categories, library and partial albums, previews, downloading a missing album, concerts, pinning
 * a Deezer artist and related artists.
 */
package com.lannevex.app.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lannevex.app.StubsRule
import com.lannevex.app.api.ArtistOverrideClient
import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.ArtistOverride
import com.lannevex.app.api.model.ItunesItem
import com.lannevex.app.data.NotificationStore
import com.lannevex.app.player.PlayerState
import com.lannevex.app.ui.screen.PartialAlbumScreen
import com.lannevex.app.viewmodel.PartialAlbumState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
import java.util.concurrent.TimeUnit

/**
 * Künstlerseite von Nordlicht (Polarnacht ganz, Weiße Linien zu 4 von 6, bei Deezer dazu die Single
 * Schneeblind): Kategorien, unvollständiges Album, Vorhören, Download, Konzerte, Anheften, ähnliche Künstler.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class ArtistPageUiTest {
    private val stubs = StubsRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * stubs is the outer rule, so the stub servers and app state exist before the compose rule
     * launches MainActivity, and they are torn down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stubs).around(compose)

    /** Wie compose.waitUntil, lässt dabei aber die Uhr des Main-Loopers laufen (delay in viewModelScope). */
    private fun until(ms: Long = 10_000, cond: () -> Boolean) =
        compose.waitUntil(ms) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); cond() }
    private fun exists(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String) = until { exists(hasText(t)) }
    /**
     * Waits for the text, then clicks the first node that shows it, since several may match.
     */
    private fun tap(t: String) { waitText(t); compose.onAllNodesWithText(t).onFirst().performClick() }
    /** Wartet auf das Bild des Albums oder Künstlers [name] in einer Reihe (die Seite rollt dahin, wenn nötig). */
    private fun find(name: String) = (hasContentDescription(name) and hasClickAction()).also { m ->
        until { exists(m) || runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(m) }.isSuccess }
    }
    private fun thumb(name: String) = compose.onNode(find(name)).performClick()
    /**
     * Reads the stored overrides from the backend with a fresh client, closes it, and returns the
     * Deezer artist id pinned for ar1, or null.
     */
    private fun pinned() = runBlocking { ArtistOverrideClient(stubs.urls.backend).run { loadAll().also { close() } } }["ar1"]?.deezerArtistId

    @Before fun openNordlicht() {
        tap("Später")
        tap("Bibliothek"); tap("Künstler"); tap("Nordlicht")
        waitText("Nicht heruntergeladen")
    }

    @Test
    fun categoriesShownAndLibraryAlbumOpens() {
        // 4/6 is the held-to-total count shown for the partial album.
        listOf("In Library", "Unvollständig", "4/6", "48.210 Fans").forEach { compose.onNodeWithText(it).assertExists() }
        find("Schneeblind")
        thumb("Polarnacht")
        waitText("Abspielen")
    }

    @Test
    fun partlyHeldAlbumOpens() {
        thumb("Weiße Linien")
        // The wait needs both conditions: the artist page's Top-Titel gone and the album's Abspann
        // shown.
        until { !exists(hasText("Top-Titel")) && exists(hasText("Abspann")) }
        listOf("Funkstille", "Rauschen").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithContentDescription("Zurück").performClick()
        waitText("Top-Titel")
    }

    @Test
    fun missingTracksWithoutIdAreListed() {
        val ohneId = listOf("Abspann", "Nachhall").map { ItunesItem(wrapperType = "track", trackName = it) }
        // Renders PartialAlbumScreen directly with two missing tracks that carry only a name and
        // no id; both must still be listed.
        val teil = PartialAlbumState(Album("al2", "Weiße Linien"), ItunesItem(), iTracks = ohneId, isLoading = false)
        compose.runOnUiThread {
            // setContent has to run on the UI thread, hence runOnUiThread.
            compose.activity.setContent { PartialAlbumScreen(teil, PlayerState(), { "" }, null, { _, _ -> }, {}, {}, {}) }
        }
        waitText("Nachhall")
    }

    @Test
    fun previewStartsAndStopsAlsoWhenPageIsLeft() {
        val url = "${stubs.urls.deezer}/preview/200301"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(30_000, 0))
        // Matches only nodes inside Schneeblind's clickable row, so the Vorschau button of that
        // row is chosen among all the rows.
        val row = hasAnyAncestor(hasText("Schneeblind") and hasClickAction())
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasContentDescription("Vorschau") and row)
        compose.onNode(hasContentDescription("Vorschau") and row).performClick()
        val preview = stubs.app.previewController.state
        // The preview counts as loaded once its duration equals the 30 s registered above.
        until(5_000) { preview.value.durationMs == 30_000L }
        assertEquals(200301L, preview.value.trackId)
        until { exists(hasContentDescription("Vorschau stoppen")) }
        compose.onNode(hasContentDescription("Vorschau stoppen")).performClick()
        until { !preview.value.isPlaying }
        compose.onNode(hasContentDescription("Vorschau") and row).performClick()
        until { preview.value.isPlaying }
        // Leaving the page must stop the preview too.
        compose.onNodeWithContentDescription("Zurück").performClick()
        until { !preview.value.isPlaying }
    }

    @Test
    fun missingAlbumDownloadedToServer() {
        thumb("Schneeblind")
        until { exists(hasContentDescription("Album herunterladen")) }
        compose.onNodeWithContentDescription("Album herunterladen").performClick()
        waitText("Ganzes Album")
        compose.onNode(hasText("Herunterladen") and hasClickAction()).performClick()
        // The server-side download is reported through NotificationStore; the test waits up to 15
        // s for a done entry titled Schneeblind.
        until(15_000) { NotificationStore.items.value.any { it.title == "Schneeblind" && it.status == "done" } }
        assertEquals("1 Titel heruntergeladen", NotificationStore.items.value.first { it.title == "Schneeblind" }.message)
    }

    @Test
    fun concertsListed() {
        tap("Konzerte")
        waitText("Tonhalle")
        listOf("Molotow", " · München · DE · 20:00 Uhr").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun pinFromCandidateAndByLinkThenCleared() {
        tap("Anheften")
        thumb("Nordlicht")
        // Picking the Nordlicht candidate pins Deezer artist 101 for ar1 on the backend.
        until { pinned() == "101" }
        tap("Angeheftet")
        fun link(t: String) {
            // Clears the single text field, types the link and submits it.
            compose.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(t) }
            tap("Per Link anheften")
        }
        link("https://www.deezer.com/de/album/2003")
        // An album link is rejected with this message.
        waitText("Kein Deezer-Künstlerlink")
        link("https://www.deezer.com/de/artist/107")
        // An artist link pins its id, 107.
        until { pinned() == "107" }
        // Die Seite lädt nach der angehefteten ID: Eisfelds Album fehlt in der Bibliothek
        find("Eisfeld")
        tap("Angeheftet")
        tap("Anheftung lösen")
        // Unpinning removes the override, and the button reads Anheften again.
        until { pinned() == null }
        waitText("Anheften")
    }

    @Test
    fun relatedArtistOpensItsLibraryPage() {
        compose.onNodeWithContentDescription("Zurück").performClick()
        // Pins 101 for ar1 directly through the repository, then reopens Nordlicht.
        runBlocking { stubs.app.repository.setArtistOverride("ar1", ArtistOverride("101", "Nordlicht")) }
        tap("Nordlicht")
        thumb("Kira Solenne")
        waitText("Glass Harbour")
    }
}
