/*
 * Compose effect cleanup: disposing it calls remove() on the held AbsPlayerBackCallback.
 */
package com.lannevex.app.ui

import androidx.compose.runtime.DisposableEffectResult

class AbsPlayerBackRemovalEffect(private val callback:AbsPlayerBackCallback): DisposableEffectResult {
	override fun dispose() {
		callback.remove()
	}
}
