/*
 * Compose effect cleanup whose dispose() does nothing when the effect is disposed.
 */
package com.lannevex.app.ui

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable: DisposableEffectResult {
	override fun dispose() {
	}
}
