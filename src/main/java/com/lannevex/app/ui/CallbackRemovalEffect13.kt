package com.lannevex.app.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal removes the navigation callback, so it stops receiving events after leaving
 * composition.
 */
class CallbackRemovalEffect13(private val callback:AppNavigation13Callback): DisposableEffectResult {
	override fun dispose() {
		callback.remove()
	}
}
