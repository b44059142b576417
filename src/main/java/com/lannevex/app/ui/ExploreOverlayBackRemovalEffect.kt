/*
 * Compose effect cleanup: disposing it calls remove() on the held ExploreOverlayBackCallback.
 */
package com.lannevex.app.ui

import androidx.compose.runtime.DisposableEffectResult

class ExploreOverlayBackRemovalEffect(private val callback:ExploreOverlayBackCallback): DisposableEffectResult {
	override fun dispose() {
		callback.remove()
	}
}
