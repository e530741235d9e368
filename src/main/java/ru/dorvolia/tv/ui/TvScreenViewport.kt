package ru.dorvolia.tv.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.focusProperties
import kotlinx.coroutines.launch

/**
 * Viewport для экранов с сеткой:
 * - содержимое прижато к верхнему-левому углу,
 * - выход фокуса вверх, если лента не в начале → отменить переход и прокрутить к началу;
 * - выход фокуса влево → перейти к нав-бару.
 *
 * [topActions] — обработчик выхода фокуса вверх, когда лента уже в начале.
 */
@Composable
fun TvScreenViewport(
    modifier: Modifier = Modifier,
    topActions: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val navigation = LocalTvNavigation.current
    val scope = rememberCoroutineScope()
    Box(
        modifier = modifier
            .focusProperties {
                // Fires only when focus leaves the whole focusGroup below.
                onExit = {
                    when (requestedFocusDirection) {
                        FocusDirection.Up -> {
                            if (!navigation.atTop()) {
                                // Cancelling keeps focus inside the grid while it scrolls back to
                                // the start, so an Up press at mid-list never leaves the screen.
                                cancelFocusChange()
                                // onExit cannot suspend, so the scroll runs in a scope tied to
                                // this composition.
                                scope.launch { navigation.goTop() }
                            } else {
                                // Лента уже в начале — передаём управление обработчику.
                                topActions?.invoke()
                            }
                        }
                        // The focus change is not cancelled here, so focus still moves left as
                        // usual.
                        FocusDirection.Left -> {
                            navigation.enterMenu()
                        }
                        else -> Unit
                    }
                }
            }
            .focusGroup(),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}
