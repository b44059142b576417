package com.lannevex.app.ui.screen

/**
 * The three tabs of the now-playing screen (ui/NowPlayingScreen.kt).
 */
internal enum class NpTab { PLAYER, LYRICS, QUEUE }
