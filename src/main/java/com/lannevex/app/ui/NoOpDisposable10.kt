package com.lannevex.app.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned where an effect has nothing to release; dispose does nothing.
 */
class NoOpDisposable10: DisposableEffectResult {
	override fun dispose() {
	}
}
