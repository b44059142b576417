package com.lannevex.app.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal removes the navigation callback, so it stops receiving events after leaving
 * composition.
 */
class CallbackRemovalEffect11(private val callback:AppNavigation11Callback): DisposableEffectResult {
	override fun dispose() {
		callback.remove()
	}
}
