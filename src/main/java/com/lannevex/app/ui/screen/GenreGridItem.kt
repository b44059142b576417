/*
 * Shows the genre section of a lazy home list from the shared uiState. The first six genres go to
 * GenreGrid, and a rounded show-all button follows only when more exist. A null onShowAllGenres
 * hides that button whatever the count.
 */
package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannevex.app.api.model.Genre
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsSurface
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.HomeUiState

internal class GenreGridItem(
    private val onGenreClick: (Genre) -> Unit,
    private val onGenrePlay: ((Genre) -> Unit)?,
    private val onShowAllGenres: (() -> Unit)?,
    private val uiState: State<HomeUiState>
) {
    @Composable
    fun LazyItemScope.Content() {
        // take(6) keeps the first six genres in list order, or every genre when there are fewer.
        // An empty list still reaches GenreGrid.
        GenreGrid(uiState.value.genres.take(6), onGenreClick, onGenrePlay)
        // With exactly 6 genres the button stays hidden. With 9 it appears, and its label shows
        // the total of 9, not the 3 left out of the grid.
        if (onShowAllGenres != null && uiState.value.genres.size > 6) {
            // Modifier order matters. The first padding is a margin outside the tap area, clip
            // precedes background and clickable so both follow the rounded corners, and the last
            // padding lies inside the tap target.
            Box(
                Modifier.fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(nsSurface)
                    .clickable { onShowAllGenres() }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "Alle anzeigen  ·  ${uiState.value.genres.size}",
                    color = nsAccent, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = outfit
                )
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}
