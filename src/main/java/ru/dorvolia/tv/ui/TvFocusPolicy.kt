package ru.dorvolia.tv.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** Текущая навигация TV-экрана. */
val LocalTvNavigation = staticCompositionLocalOf { TvScreenNavigation() }

/**
 * Регистрирует [atTop]/[goTop] текущего экрана в [LocalTvNavigation].
 * При уходе экрана возвращает значения по умолчанию.
 */
@Composable
fun RegisterTvScreen(atTop: () -> Boolean, goTop: suspend () -> Unit) {
    val nav = LocalTvNavigation.current
    // Installed lambdas read these holders, so they call the latest atTop/goTop without restarting
    // the effect.
    val updatedAtTop by rememberUpdatedState(atTop)
    val updatedGoTop by rememberUpdatedState(goTop)
    DisposableEffect(nav) {
        nav.atTop = { updatedAtTop() }
        nav.goTop = { updatedGoTop() }
        // Restore defaults so a departed screen's callbacks are never invoked.
        onDispose { nav.atTop = { true }; nav.goTop = {} }
    }
}

/**
 * Кастомная BringIntoViewSpec для [content]:
 *  - [pinViewport]==true: не скроллим совсем;
 *  - фокус не влезает в окно (высокий блок): не скроллим;
 *  - иначе держим фокус в окне с отступом 16dp от краёв.
 */
// LocalBringIntoViewSpec is still experimental in Compose foundation.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TvFocusPolicy(pinViewport: () -> Boolean = { false }, content: @Composable () -> Unit) {
    val safe = with(LocalDensity.current) { 16.dp.toPx() }
    val pinned by rememberUpdatedState(pinViewport)
    val spec = remember(safe) {
        object : BringIntoViewSpec {
            override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
                // Pinned or taller than the viewport: never scroll.
                if (!pinned() && !(size > containerSize)) {
                    // Negative scrolls back, e.g. offset 4, safe 16 gives -12.
                    if (offset < safe) return offset - safe
                    val end = offset + size
                    // Container 1000, offset 900, size 200: end 1100, scroll 116, so the item ends
                    // at 984.
                    if (end > containerSize - safe) return end - containerSize + safe
                }
                return 0f
            }
        }
    }
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content)
}

/**
 * Первичный фокус на узле [focus].
 *
 * Сначала вызываем [top], затем до 6 кадров пытаемся взять фокус;
 * при успехе ждём ещё кадр и снова вызываем [top].
 */
internal suspend fun tvInitialFocus(focus: FocusRequester, top: suspend () -> Unit) {
    top()

    repeat(6) {
        withFrameNanos { }
        // An exception counts as a failed attempt.
        val ok = runCatching { focus.requestFocus() }.getOrDefault(false)
        if (ok) {
            withFrameNanos { }
            // Gaining focus may scroll content, so return to the top again.
            top()
            return
        }
    }
}
