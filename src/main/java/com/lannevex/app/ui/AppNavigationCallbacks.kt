package com.lannevex.app.ui

import androidx.activity.OnBackPressedCallback

/** Zurück schließt den „Jetzt läuft“-Screen. */
class AppNavigation10Callback(private val onBack: () -> Unit) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = onBack()
}

/** Zurück schließt den Hörbuch-Player. */
class AppNavigation11Callback(private val onBack: () -> Unit) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = onBack()
}

/** Zurück schließt die Hörbuch-Details. */
class AppNavigation12Callback(private val onBack: () -> Unit) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = onBack()
}

/** Zurück schließt das Overlay des Erkunden-Screens. */
class AppNavigation13Callback(private val onBack: () -> Unit) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = onBack()
}
