/*
 * Describes one album tile for an album list: its display text, optional art and badge, a dimmed
 * flag, and its click and download callbacks.
 */
package com.lannevex.app.ui.screen

data class AllAlbumEntry(
    val name: String,
    val year: String?,
    val artUrl: String?,
    val badge: String? = null,
    val dimmed: Boolean = false,
    val onClick: () -> Unit,
    val onDownload: (() -> Unit)? = null
)
