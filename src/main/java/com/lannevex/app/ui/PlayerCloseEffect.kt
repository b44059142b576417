/*
 * Compose effect cleanup that calls close() on the held AbsPlayerController when the effect leaves
 * composition or its keys change.
 */
package com.lannevex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.lannevex.app.player.AbsPlayerController

class PlayerCloseEffect(private val absPlayerController: AbsPlayerController) : DisposableEffectResult {
	override fun dispose() {
		absPlayerController.close()
	}
}
