/*
 * Two Robolectric Compose test classes launch MainActivity on a tall screen inside a RuleChain
 * with StubsRule as the outer rule. LoginUiTest starts logged out and drives the login form
 * through an empty submit, a wrong password and a correct one. LibraryUiTest starts with the
 * default StubsRule, dismisses the update prompt with "Später", then goes through the home rows, a
 * genre page, the library tabs and an album page. It checks each result against the UI, the
 * PlayerState of the app's playerController or direct repository calls. Every wait polls the
 * semantics tree for up to ten seconds.
 */
package com.lannevex.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lannevex.app.LanneVexApp
import com.lannevex.app.StubsRule
import com.lannevex.app.player.PlayerState
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Login gate: leere Felder, falsches Passwort, dann der richtige Login bis zur Startseite. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class LoginUiTest {
    /**
     * loggedIn = false makes the activity open on the login form, so no test here passes the home
     * screen first.
     */
    private val stubs = StubsRule(loggedIn = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The chain starts the stubs before the activity launches and stops them after it closes, so
     * the server URL from stubs.urls is live during the whole test.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stubs).around(compose)

    @Test
    fun loginShowsErrorsThenOpensHome() {
        // This is checked right after the click without a wait, because empty fields are rejected
        // before any request.
        compose.onNodeWithText("Anmelden").performClick()
        compose.onNodeWithText("Bitte Server, Benutzername und Passwort ausfüllen.").assertExists()
        // The matcher finds the editable field whose text or label is [label]. performTextInput
        // appends to what is already there.
        fun field(label: String, text: String) =
            compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
        field("Server-URL", stubs.urls.subsonic)
        field("Benutzername", "demo")
        field("Passwort", "falsch")
        compose.onNodeWithText("Anmelden").performClick()
        // The wrong-password message only arrives after a round trip to the server, so it needs a
        // wait, unlike the empty-field check.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Wrong username or password.").fetchSemanticsNodes().isNotEmpty() }
        // Without clearing, the next input would append and submit "falschdemo123".
        compose.onNode(hasSetTextAction() and hasText("Passwort")).performTextClearance()
        field("Passwort", "demo123")
        compose.onNodeWithText("Anmelden").performClick()
        // Startseite: die neuesten Alben der Stand-ins (Night Transit, 2024-11-08, zuerst).
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Night Transit").fetchSemanticsNodes().isNotEmpty() }
    }
}

/** Startseite, Bibliothek und ihre Detailseiten, gegen die Stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class LibraryUiTest {
    private val stubs = StubsRule()
    // Wie auf dem Gerät (AndroidUiDispatcher) laufen Coroutinen aus rememberCoroutineScope nach
    // withContext(IO) wieder auf dem Main-Thread weiter; der Standard (Unconfined) bliebe auf IO.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    @get:Rule val rules: RuleChain = RuleChain.outerRule(stubs).around(compose)

    /**
     * This is resolved through the activity on each access, so it is only usable once the rule has
     * launched the activity, which means inside test methods.
     */
    private val repo get() = (compose.activity.application as LanneVexApp).repository
    /**
     * A getter that returns a new snapshot of state.value on each read. This lets the waitUntil
     * lambdas see changes, where a stored copy would stay frozen.
     */
    private val player: PlayerState get() = (compose.activity.application as LanneVexApp).playerController.state.value

    private fun waitText(t: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /**
     * This clicks the first match, since labels such as genre or album names can appear in several
     * rows at once.
     */
    private fun tap(t: String) { waitText(t); compose.onAllNodesWithText(t).onFirst().performClick() }

    private fun ids(vararg s: String) = s.toList()

    @Test
    fun homeRowsPlayAlbumAndGenreAndBell() {
        tap("Später")
        waitText("ZULETZT HINZUGEFÜGT")
        listOf("Indie", "Electronic", "Jazz", "Pop", "Rock", "Night Transit").forEach { compose.onAllNodesWithText(it).onFirst().assertExists() }
        listOf("ZULETZT GESPIELT", "MEHR AUS DEINER SAMMLUNG", "AM HÄUFIGSTEN GEHÖRT").forEach { compose.onNodeWithText(it).assertExists() }
        // Held: ein Album aus den meistgespielten/zuletzt gespielten; Abspielen lädt es ganz.
        compose.onAllNodesWithContentDescription("Play").onFirst().performClick()
        // The hero album is not fixed, so the test first waits for any queue and then reads the
        // album from it.
        compose.waitUntil(10_000) { player.queue.isNotEmpty() }
        val album = player.queue.first().albumId!!
        // getValue throws for an album missing from the map, which fails the test. For example,
        // "al3" gives 4 and an expected queue of al3-1 to al3-4 in order.
        val tracks = mapOf("al1" to 5, "al3" to 4, "al5" to 4, "al6" to 4, "al7" to 4).getValue(album)
        assertEquals((1..tracks).map { "$album-$it" }, player.queue.map { it.id })
        // Genre Indie: alle neun Titel (Quiet Riot Girl aus Low Gear eingeschlossen), gemischt.
        compose.onNode(hasContentDescription("Play") and hasAnyAncestor(hasText("Indie"))).performClick()
        // These are compared as sets in the next line, because the genre is played shuffled and
        // its order changes.
        val indie = ids("al1-1", "al1-2", "al1-3", "al1-4", "al1-5", "al4-1", "al4-2", "al4-3", "al5-3")
        compose.waitUntil(10_000) { player.queue.map { it.id }.toSet() == indie.toSet() }
        assertTrue(player.shuffled)
        compose.onNodeWithContentDescription("Notifications").performClick()
        waitText("Keine Benachrichtigungen")
    }

    @Test
    fun genreSongsPlay() {
        tap("Später"); tap("Rock")
        // Die Rock-Titel; Quiet Riot Girl auf dem Rock-Album Low Gear ist als Indie getaggt.
        waitText("Engine Room")
        compose.onNodeWithText("Quiet Riot Girl").assertDoesNotExist()
        val rock = runBlocking { repo.getSongsByGenre("Rock") }.map { it.id }
        // This guards the test data: the Rock-album track tagged Indie is excluded, while a real
        // Rock track is included.
        assertTrue("al5-3" !in rock && "al5-1" in rock)
        tap("Abspielen")
        compose.waitUntil(10_000) { player.queue.map { it.id } == rock }
    }

    @Test
    fun libraryTabs() {
        tap("Später"); tap("Bibliothek")
        // Playlists: die eigene und Maras öffentliche, nicht Maras private.
        waitText("Sommerabend"); compose.onNodeWithText("Maras Jazz").assertExists()
        compose.onNodeWithText("Maras Geheimes").assertDoesNotExist()
        tap("Alben"); waitText("Satellite Hearts")
        // This gives the top edge of the first match in root coordinates. A smaller value means
        // higher on screen, so it tests sort order.
        fun top(t: String) = compose.onAllNodesWithText(t).onFirst().fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("Night Transit") < top("Low Gear"))   // neueste zuerst (2024-11 … 2023-11)
        // This waits because the re-sort after tapping A-Z can land in a later frame, and the new
        // order flips the one checked just before.
        tap("A-Z"); compose.waitUntil(5_000) { top("Blue Hours") < top("Weiße Linien") }
        tap("Künstler"); waitText("Kira Solenne"); compose.onNodeWithText("The Quiet Engines").assertExists()
        tap("Nur gefolgte")   // gefolgt (gemerkt) ist nur Nordlicht
        // A wait for the unfollowed artist to disappear first, so the next check cannot pass on
        // the old, unfiltered list.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Kira Solenne").fetchSemanticsNodes().isEmpty() }
        waitText("Nordlicht")
        // This expects an empty offline store, so no test before it in this class may download.
        tap("Offline"); waitText("Noch nichts heruntergeladen"); compose.onNodeWithText("Belegt: 0.0 MB").assertExists()
    }

    @Test
    fun albumPlayShuffleStar() {
        tap("Später"); tap("Night Transit")
        // 837 s is about 13.95 min, shown rounded to 14.
        waitText("2024 · 3 Titel · 14 Min.")   // 301 + 277 + 259 s
        tap("Abspielen")
        // List equality, so Abspielen must queue the tracks in album order.
        compose.waitUntil(10_000) { player.queue.map { it.id } == ids("al8-1", "al8-2", "al8-3") }
        assertEquals("Night Transit", player.currentSong?.title)
        tap("Zufällig")
        // After shuffle only the membership is fixed, which is why the queue is compared as a set
        // in the next line.
        compose.waitUntil(10_000) { player.shuffled }
        assertEquals(setOf("al8-1", "al8-2", "al8-3"), player.queue.map { it.id }.toSet())
        tap("Merken"); waitText("Gemerkt")
        // Merken only shows "Gemerkt" in the UI. This poll confirms that the repository stored the
        // star as well.
        compose.waitUntil(10_000) { runBlocking { repo.getStarred() }.album.any { it.id == "al8" } }
    }
}
