/*
 * Compose UI tests for the settings screen, statistics, listening comparison and audiobooks, run
 * on MainActivity under Robolectric at a fixed 400×860 dp size inside StubsRule. Each test first
 * waits for and dismisses the update dialog. A shared until() advances the main looper clock while
 * it polls, which the delay-based work in viewModelScope needs. Results are checked on screen and
 * also in state outside the UI: persisted settings, NsColors, the audiobook player controller's
 * state, and the progress an AbsClient reads back.
 */
package com.lannevex.app.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lannevex.app.StubsRule
import com.lannevex.app.api.AbsClient
import com.lannevex.app.ui.theme.NsColors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Einstellungen, Statistiken, Hörvergleich und Hörbücher gegen die Stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class SettingsUiTest {
    private val stubs = StubsRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * StubsRule wraps the compose rule, so its setup is done before MainActivity launches.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stubs).around(compose)


    /** Der Stand-in bietet ein App-Update an; der Dialog wird wie vom Nutzer auf später verschoben. */
    @Before fun updateLater() {
        // Polls with the clock running instead of clicking at once, so the dialog can appear
        // first.
        until { compose.onAllNodesWithText("Später").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Später").performClick()
    }

    /** Wie compose.waitUntil, lässt dabei aber die Uhr des Main-Loopers laufen (delay in viewModelScope). */
    private fun until(ms: Long = 10_000, cond: () -> Boolean) =
        compose.waitUntil(ms) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); cond() }
    /**
     * Counts nodes whose text equals t, or contains t when sub is true. The result drives
     * exact-count checks such as "== 3" below.
     */
    private fun count(t: String, sub: Boolean = false) = compose.onAllNodes(hasText(t, substring = sub)).fetchSemanticsNodes().size
    private fun waitText(t: String, ms: Long = 10_000, sub: Boolean = false) = until(ms) { count(t, sub) > 0 }
    /**
     * onNode demands exactly one clickable node with that text. The scroll is attempted, and its
     * failure is ignored (for example when the node has no scrollable ancestor), before the click.
     */
    private fun click(t: String) = compose.onNode(hasText(t) and hasClickAction()).run { runCatching { performScrollTo() }; performClick() }
    /**
     * Takes the index-th editable node with that label, scrolls to it, clears it and types. The
     * field then holds exactly text, not text appended to the old value.
     */
    private fun field(label: String, text: String, index: Int = 0) =
        compose.onAllNodes(hasSetTextAction() and hasText(label))[index].run { performScrollTo(); performTextClearance(); performTextInput(text) }
    private fun openSettings() {
        compose.onNodeWithContentDescription("Settings").performClick()
        waitText("Einstellungen")
    }
    /**
     * Reads the first emission of the settings flow on each access, so every check sees what is
     * currently persisted.
     */
    private val settings get() = runBlocking { stubs.app.repository.appSettingsFlow().first() }

    @Test
    fun settingsTestsConnectionsSavesThemeAndLogsOut() {
        openSettings()
        // The three "Verbindung testen" buttons are used in tree order, index 0 to 2, one per URL
        // field.
        repeat(3) { compose.onAllNodesWithText("Verbindung testen")[it].performScrollTo().performClick() }
        // Each of the three stub URLs must be reported as connected, with the URL in the message.
        listOf(stubs.urls.abs, stubs.urls.backend, stubs.urls.scrobble).forEach { waitText("Verbunden · $it") }

        val bad = "http://127.0.0.1:9"
        field("Server URL", bad)                 // Audiobookshelf steht vor dem Musikserver
        field("LanneVex Backend URL", bad)
        field("LanneVex Scrobble URL", bad)
        repeat(3) { compose.onAllNodesWithText("Verbindung testen")[it].performScrollTo().performClick() }
        // Exactly three "Nicht erreichbar" messages must appear, one per field now holding the bad
        // address.
        until { count("Nicht erreichbar") == 3 }

        click("Speichern")
        waitText("Gespeichert")
        // Saving stores what the fields hold, so all three URLs are the bad address even though
        // the connection tests failed.
        assertEquals(listOf(bad, bad, bad), settings.run { listOf(absUrl, backendUrl, scrobbleUrl) })

        click("Forest")
        until { settings.theme == "forest" }
        // Choosing a theme both persists its id and sets the global NsColors.themeId.
        assertEquals("forest", NsColors.themeId)

        click("Abmelden")
        waitText("Abmelden?")
        // Two nodes now read "Abmelden". The last one is taken, which the test treats as the
        // confirmation dialog's button rather than the settings entry.
        compose.onAllNodesWithText("Abmelden").onLast().performClick()
        // After logging out, the login screen is shown.
        waitText("Anmelden")
    }

    @Test
    fun statsByMonthAndDayStepBackAndForth() {
        // Zwei Wiedergaben eines Jazz-Titels über das Play-Log der App; demos Vorgeschichte hat kein Jazz
        runBlocking { val song = stubs.app.repository.getSong("al6-1"); repeat(2) { stubs.app.repository.logPlay(song) } }
        openSettings()
        click("Statistiken")
        waitText("Meine Statistiken")
        waitText("62")                           // alles: 60 Wiedergaben aus library.json + 2
        click("Jahr")
        waitText("Mila Ostrova")
        val now = java.time.LocalDate.now()
        // The pattern is the zero-padded month followed by the last two digits of the year; for
        // example, month 7 of a year ending in 04 gives "07.04".
        compose.onNodeWithText("%02d.%02d".format(now.monthValue, now.year % 100)).assertExists()   // Verlauf nach Monat
        click("Monat")
        // In the month view, the history switches to day-dot-month labels.
        waitText("%02d.%02d".format(now.dayOfMonth, now.monthValue))                                  // Verlauf nach Tag
        assertTrue(count("Mila Ostrova") > 0)
        // Builds the header label: the full German month name, a space, then the year.
        val month = { d: java.time.LocalDate -> d.month.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.GERMAN) + " ${d.year}" }
        click("\u2039")
        waitText(month(now.minusMonths(1)))
        // The previous month has no Mila Ostrova plays, and exactly one "Plays" label is shown.
        until { count("Mila Ostrova") == 0 && count("Plays") == 1 }
        click("\u203a")
        waitText(month(now))
        waitText("Mila Ostrova")
        compose.onAllNodes(hasText("\u203a") and hasClickAction()).assertCountEquals(0)   // weiter als heute geht nicht
    }

    @Test
    fun compareWithMara() {
        openSettings()
        click("Vergleichen")
        waitText("mara")
        // The comparison list shows mara with 90 plays before she is opened.
        compose.onNodeWithText("90 Wiedergaben").assertExists()
        click("mara")
        waitText("demo vs. mara")
        waitText("% Übereinstimmung", sub = true)
        // The counts show demo's 60 plays and mara's 90 plays once each on the comparison screen.
        assertEquals(1, count("60 Wiedergaben · ", sub = true))
        assertEquals(1, count("90 Wiedergaben · ", sub = true))
        compose.onNodeWithText("Gemeinsame Künstler").assertExists()
    }

    @Test
    fun audiobooksListSearchPlayChapterSleepAndProgress() {
        click("Bücher")
        waitText("Die Stille am Fjord")
        compose.onNodeWithText("Der Garten hinter der Mauer").assertExists()
        // onNode requires the search box to be the only editable node on the books screen.
        compose.onNode(hasSetTextAction()).performTextInput("Sterne")
        // The search must leave exactly one matching book and hide the others.
        until { count("Kleine Geschichte der Sterne") == 1 && count("Die Stille am Fjord") == 0 }
        compose.onNode(hasSetTextAction()).performTextClearance()
        waitText("Die Stille am Fjord")
        click("Die Stille am Fjord")
        // Waits for the detail screen, which lists six chapters.
        waitText("Kapitel (6)")
        click("Abspielen")

        val ctrl = stubs.app.absPlayerController
        // Waits up to 15 s until a playback session has an id and loading is over.
        until(15_000) { ctrl.state.value.sessionId != null && !ctrl.state.value.isLoading }
        // "Nächstes Kapitel" is accepted either as a text or as a content description.
        until { count("Nächstes Kapitel") + compose.onAllNodesWithContentDescription("Nächstes Kapitel").fetchSemanticsNodes().size > 0 }
        waitText("Prolog")
        compose.onNodeWithContentDescription("Nächstes Kapitel").performClick()
        until { ctrl.state.value.chapterIdx == 1 }
        assertEquals(312.0, ctrl.state.value.currentTime, 2.0)   // Beginn von „Das Haus am Wasser“
        click("Schlummer 15 min")
        until { ctrl.state.value.sleepRemainingSecs != null }
        // A 15-minute sleep timer is 900 s. The range allows up to 10 s to pass before the check.
        assertTrue(ctrl.state.value.sleepRemainingSecs!! in 890..900)
        // Beim Schließen der Sitzung wird der Fortschritt beim Stand-in gespeichert
        ctrl.close()
        // A separate client with the stub's ABS token reads the progress back from the server
        // side, not from the app.
        val abs = AbsClient(stubs.urls.abs, stubs.urls.absToken, "")
        // A null progress counts as 0.0, so the loop keeps waiting until the saved position
        // reaches at least 300 s.
        until(10_000) { (runBlocking { abs.getProgress("li_fjord") }?.currentTime ?: 0.0) >= 300.0 }
    }
}
