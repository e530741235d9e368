/*
 * Draws a TV top bar with an optional library heading on the left and Search and Account entries
 * on the right. Each entry keeps its own focus flag in remembered state and colours its icon and
 * label gold when it is focused or is the active section. Preview key handling turns Left on
 * Search into a return to the menu rail and Down into a call to goTop() on the shared navigation.
 * The closing extension property tells, per section, whether a title belongs in this bar.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import ru.dorvolia.tv.data.TvSection

@Composable
fun TvTopBar(
    title: String?,
    active: TvSection,
    signedIn: Boolean,
    search: FocusRequester,
    account: FocusRequester,
    open: (TvSection) -> Unit,
) {
    val navigation = LocalTvNavigation.current
    // goTop() is called from a coroutine launched in this scope, which Compose cancels when the
    // bar leaves composition.
    val scope = rememberCoroutineScope()
    Row(
        Modifier
            .fillMaxWidth()
            .height(38.dp)
            .padding(horizontal = 36.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted box takes all spare width even when title is null, so the two entries stay
        // pinned to the right edge.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            title?.let { TvLibraryHeading(title) }
        }
        listOf(
            TvSection.SEARCH to search,
            TvSection.ACCOUNT to account,
        ).forEach { (menuSection, menuRequester) ->
            val focused = remember(menuSection) { mutableStateOf(false) }
            // Either condition highlights an entry: with ACCOUNT active and focus on Search, both
            // entries are gold.
            val selected = active == menuSection || focused.value
            val focusModifier = Modifier
                .testTag("tv-menu-${menuSection.slug}")
                .focusRequester(menuRequester)
                .onFocusChanged { focused.value = it.isFocused }
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Returning true consumes the key before default focus movement sees it; false
                    // lets that movement run. So Left on Account still moves focus the usual way.
                    when (event.key) {
                        // Left from the first menu item returns to the menu rail.
                        Key.DirectionLeft -> {
                            if (menuSection == TvSection.SEARCH) {
                                navigation.enterMenu()
                                true
                            } else {
                                false
                            }
                        }
                        // Down is consumed for every key-down, repeats included, so focus never
                        // leaves the bar downward by default.
                        Key.DirectionDown -> {
                            // Only the initial press jumps; repeats from a held key are consumed.
                            if (event.nativeKeyEvent.repeatCount == 0) {
                                scope.launch { navigation.goTop() }
                            }
                            true
                        }
                        else -> false
                    }
                }
            // The focus treatment follows only real focus, not the active-section highlight.
            val treatment = focusModifier.tvFocusTreatment(focused.value, TvFocusKind.BUTTON)
            Row(
                treatment
                    .tvClickable { open(menuSection) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One colour drives both icon and label so they change together.
                val color = if (selected) TvStyle.goldSoft else TvStyle.text
                Box(Modifier.size(16.dp), contentAlignment = Alignment.TopStart) {
                    TvDestinationIcon(menuSection.slug, color)
                }
                // When signedIn, the Account entry shows a fixed label instead of its section
                // title.
                Text(
                    if (menuSection == TvSection.ACCOUNT && signedIn) "Моё" else menuSection.title,
                    color = color,
                    fontSize = 13.sp,
                    fontFamily = TvFonts.menu,
                )
            }
        }
    }
}

/**
 * False only for HOME, FUND, ACCOUNT and SETTINGS; every other section yields true.
 */
val TvSection.hasTitleInTopBar: Boolean
    get() = this != TvSection.HOME && this != TvSection.FUND && this != TvSection.ACCOUNT && this != TvSection.SETTINGS
