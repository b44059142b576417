/*
 * Checks how an artist's albums are sorted against the library. categorizeAlbums takes the
 * library's albums for the artist and the iTunes lookup for the catalogue artist, and splits them
 * into downloaded, partial and notDownloaded lists. ArtistViewModel must report an unknown artist
 * as an error state without an uncaught exception.
 */
package com.lannevex.app.ui

import androidx.lifecycle.SavedStateHandle
import com.lannevex.app.StubsRule
import com.lannevex.app.api.ItunesClient
import com.lannevex.app.ui.screen.categorizeAlbums
import com.lannevex.app.viewmodel.ArtistViewModel
import com.lannevex.app.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Die Künstlerseite teilt die Alben des Katalogs in vorhanden, unvollständig und fehlend. */
@RunWith(RobolectricTestRunner::class)
class ArtistAlbumsTest {
    @get:Rule val stubs = StubsRule()

    @Test
    fun albumsTheLibraryHasHasInPartAndLacks() = runBlocking {
        // Nordlicht: Polarnacht ganz (5/5), Weiße Linien zu 4 von 6, Schneeblind fehlt
        val nd = stubs.app.repository.getNdAlbumsForArtist("Nordlicht")
        // Pairs the library's Nordlicht albums with the catalogue lookup for artist id 101.
        // Partial entries are triples of library album, catalogue item and held-to-total track
        // counts, here 4 to 6.
        val cats = categorizeAlbums(nd, ItunesClient.lookupArtistAlbums(101))
        assertEquals(listOf("Polarnacht"), cats.downloaded.map { it.first.name })
        assertEquals(listOf(Triple("Weiße Linien", "Weiße Linien", 4 to 6)), cats.partial.map { (a, i, n) -> Triple(a.name, i.collectionName, n) })
        assertEquals(listOf("Schneeblind"), cats.notDownloaded.map { it.collectionName })
    }

    @Test
    fun unknownArtistShowsErrorWithoutCrash() {
        val abstuerze = mutableListOf<Throwable>()
        val vorher = Thread.currentThread().uncaughtExceptionHandler
        // Collects exceptions that reach the thread's uncaught handler, so a crash from the view
        // model's load shows up as a failed assertion. The previous handler is restored in
        // finally.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> abstuerze += e }
        try {
            val vm = ArtistViewModel(stubs.app, SavedStateHandle(mapOf("artistId" to "ar-fehlt")))
            waitUntil(what = "Fehler") { vm.state.value.error != null }
            // Loading must have stopped as well.
            assertEquals(emptyList<Throwable>() to false, abstuerze to vm.state.value.isLoading)
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = vorher
        }
    }
}
