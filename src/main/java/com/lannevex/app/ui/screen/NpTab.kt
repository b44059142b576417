package com.lannevex.app.ui.screen

/**
 * The three tabs of the now-playing screen, private to this file.
 */
private enum class NpTab { PLAYER, LYRICS, QUEUE }
