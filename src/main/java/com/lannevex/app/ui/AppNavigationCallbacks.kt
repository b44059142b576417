package com.lannevex.app.ui

import androidx.activity.OnBackPressedCallback

/** Zurück schließt den „Jetzt läuft“-Screen. */
class NowPlayingBackCallback(private val onBack: () -> Unit) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = onBack()
}

/** Zurück schließt den Hörbuch-Player. */
class AbsPlayerBackCallback(private val onBack: () -> Unit) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = onBack()
}

/** Zurück schließt die Hörbuch-Details. */
class AbsBookDetailBackCallback(private val onBack: () -> Unit) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = onBack()
}

/** Zurück schließt das Overlay des Erkunden-Screens. */
class ExploreOverlayBackCallback(private val onBack: () -> Unit) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = onBack()
}
