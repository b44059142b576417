/*
 * Splits an artist's albums into downloaded, partially downloaded and not downloaded groups.
 * Partial entries carry an extra pair of ints.
 */
package com.lannevex.app.ui.screen

import com.lannevex.app.api.model.Album
import com.lannevex.app.api.model.ItunesItem

data class ArtistAlbumCategories(
    val downloaded: List<Pair<Album, ItunesItem?>>,
    val partial: List<Triple<Album, ItunesItem, Pair<Int, Int>>>,
    val notDownloaded: List<ItunesItem>
)
