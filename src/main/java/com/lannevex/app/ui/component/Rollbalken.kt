package com.lannevex.app.ui.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Schlanker Rollbalken für einen [LazyListState] mit abgerundeten Enden.
 *
 * Beim Scrollen oder Ziehen wird er rasch eingeblendet, danach langsam
 * wieder abgeblendet. Der Daumen lässt sich ziehen; die Liste springt dabei
 * zur entsprechenden Position. Um den Daumen bleibt oben und unten ein
 * 10dp-Spielraum, der das Greifen erleichtert.
 */
@Composable
fun Rollbalken(
    state: LazyListState,
    modifier: Modifier = Modifier,
    /** Stärke des sichtbaren Daumens. */
    breite: Dp = 6.dp,
    /** Breite der Spur; der Daumen steht rechts darin, der Rest ist der Griff-Bereich. */
    griffBreite: Dp = 24.dp,
    /** Mindesthöhe des Daumens. */
    minHoehe: Dp = 44.dp,
    /** Farbe des Daumens (Standard: weiß). */
    farbe: Color = Color.White,
) {
    val dichte = LocalDensity.current
    var spurPx by remember { mutableFloatStateOf(0f) }
    var ziehen by remember { mutableStateOf(false) }
    var zielPos by remember { mutableFloatStateOf(0f) } // Zielposition (Item-Index) beim Ziehen

    val info = state.layoutInfo
    val gesamt = info.totalItemsCount
    val zuSehen = info.visibleItemsInfo.size
    // When nothing is laid out or every item is visible, there is nothing to scroll and no bar is
    // drawn.
    if (gesamt == 0 || zuSehen == 0 || gesamt <= zuSehen) return

    val aktiv = state.isScrollInProgress || ziehen

    // Rascher Fade-In, langsamer Fade-Out.
    val alpha by animateFloatAsState(
        targetValue = if (aktiv) 0.9f else 0.3f,
        animationSpec = tween(durationMillis = if (aktiv) 120 else 450),
        label = "rollbalken-alpha",
    )

    // At least 1, so dividing by maxIndex never yields NaN or infinity.
    val maxIndex = (gesamt - zuSehen).coerceAtLeast(1)
    val minHoehePx = with(dichte) { minHoehe.toPx() }
    // The lower bound is capped at spurPx so that coerceIn never gets min > max. That would throw
    // while spurPx is still 0 or the track is shorter than minHoehe. Example: a 1000px track with
    // 10 of 100 items visible gives 100px, raised to minHoehe (132px at density 3).
    val daumenPx = (spurPx * zuSehen / gesamt).coerceIn(minHoehePx.coerceAtMost(spurPx), spurPx)
    val frei = (spurPx - daumenPx).coerceAtLeast(0f)
    // While dragging, the thumb follows the finger's target rather than the list, which lags
    // behind scrollToItem.
    val anteil = if (ziehen) zielPos / maxIndex else state.firstVisibleItemIndex.toFloat() / maxIndex
    val daumenY = anteil.coerceIn(0f, 1f) * frei

    // Greif-Fenster: Daumen + Spielraum oben/unten.
    val spielPx = with(dichte) { 10.dp.toPx() }

    val geometrie = Geometrie(maxIndex.toFloat(), frei, daumenY, daumenPx, spielPx)

    // Geometrie für die Greif-Coroutine aktuell halten (sie ist beim einmaligen
    // Starten des pointerInput-Blocks sonst eingefroren).
    val geo = rememberUpdatedState(geometrie)

    // Live-Scroll NUR beim Ziehen – das Scrollen läuft per LaunchedEffect, nicht aus dem Pointer-Lambda.
    LaunchedEffect(ziehen) {
        if (!ziehen) return@LaunchedEffect
        // zielPos is rounded, so scrollToItem runs only when the whole-item target changes, not on
        // every pixel.
        snapshotFlow { zielPos.roundToInt() }.collect { state.scrollToItem(it) }
    }

    Box(
        modifier = modifier
            .width(griffBreite)
            .fillMaxHeight()
            .onSizeChanged { spurPx = it.height.toFloat() },
        contentAlignment = Alignment.TopStart,
    ) {
        val spielDp = with(dichte) { spielPx.toDp() }
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset { IntOffset(0, (daumenY - spielPx).roundToInt()) }
                .width(griffBreite)
                .height(with(dichte) { (daumenPx + 2 * spielPx).toDp() })
                .pointerInput(Unit) {
                    // Ziehen des Daumens: Änderungen derselben Geste konsumieren und
                    // in eine Zielposition der Liste umrechnen.
                    awaitEachGesture {
                        val start = awaitFirstDown(requireUnconsumed = false)
                        // The geometry is read through the updated state on every use, because
                        // pointerInput(Unit) never restarts and would otherwise keep the first
                        // values.
                        val g = geo.value
                        // With no free travel, the thumb fills the track, so the touch is left
                        // unconsumed for the list.
                        if (g.frei <= 0f) return@awaitEachGesture
                        start.consume()
                        // Dragging starts from the current first visible item, so the thumb does
                        // not jump on touch.
                        zielPos = state.firstVisibleItemIndex.toFloat()
                        ziehen = true
                        try {
                            // Solange dieselbe Geste bleibt, Änderungen restlos konsumieren.
                            while (true) {
                                val ereignis = awaitPointerEvent()
                                // Only the pointer that began the gesture drives the drag. Its
                                // release or disappearance ends it.
                                val eigene = ereignis.changes.firstOrNull { it.id == start.id }
                                if (eigene == null || !eigene.pressed) break
                                val delta = eigene.positionChange().y
                                eigene.consume()
                                if (delta != 0f) {
                                    val g2 = geo.value
                                    if (g2.frei > 0f) {
                                        // Maps finger pixels to item positions. With maxIndex 90
                                        // and frei 868, a 10px drag moves zielPos by about 1.04
                                        // items. The clamp keeps it within 0..maxIndex.
                                        zielPos = (zielPos + delta * g2.maxIndex / g2.frei)
                                            .coerceIn(0f, g2.maxIndex)
                                    }
                                }
                            }
                            // This is reached only by the break. Resetting ziehen cancels the
                            // scrolling effect and returns the thumb to following the list.
                            ziehen = false
                        } catch (cancel: Throwable) {
                            ziehen = false
                            throw cancel
                        }
                    }
                }
                .padding(vertical = spielDp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Box(
                modifier = Modifier
                    .padding(end = 2.dp)
                    .width(breite)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(50)) // gerundete Enden
                    .background(farbe.copy(alpha = alpha)),
            )
        }
    }
}
