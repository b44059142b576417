/*
 * Lists all genres through GenreViewModel under a top bar, followed by one state view. That view
 * is a spinner, an error with a retry that calls load again, an empty hint, or a scrolling genre
 * grid. Tapping or playing a genre is passed unchanged to the caller.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lannevex.app.api.model.Genre
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.viewmodel.GenreViewModel

/** All genres with songs, largest first, in the home screen's chip grid (GenreViewModel). */
@Composable
fun GenreListScreen(
    onGenreClick: (Genre) -> Unit,
    onGenrePlay: (Genre) -> Unit,
    onBack: () -> Unit,
) {
    val vm: GenreViewModel = viewModel()
    val ui by vm.state.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        LvTopBar("Genres", onBack)
        when {
            ui.isLoading -> LvLoading()
            ui.error != null -> {
                LvMessage(ui.error.orEmpty())
                // Retry only calls load(); the view switches once the ViewModel's state is no
                // longer in error.
                TextButton(onClick = { vm.load() }) { Text("Erneut versuchen", color = nsAccent) }
            }
            ui.genres.isEmpty() -> LvMessage("Keine Genres gefunden")
            else -> Column(Modifier.verticalScroll(rememberScrollState())) {
                GenreGrid(ui.genres, onGenreClick, onGenrePlay)
                // The 96 dp spacer lets the last grid row scroll clear of anything drawn over the
                // bottom of the screen.
                Spacer(Modifier.height(96.dp))
            }
        }
    }
}
