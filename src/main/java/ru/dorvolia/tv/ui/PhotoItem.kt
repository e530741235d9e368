/*
 * Draws one fixed-size thumbnail in a lazy photo row and makes that photo active when clicked.
 * Only index 0 attaches firstPhoto, so a caller can request focus on the first thumbnail. A
 * remembered focus flag, set by onFocusChanged, drives the card focus treatment.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

private class PhotoItem(
    private val items: List<String>,
    private val firstPhoto: FocusRequester,
    private val activePhotoState: MutableState<String?>,
    private val sliderIndexState: MutableState<Int>,
    private val photos: List<String>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope, index: Int,
    ) {
        val photo = items[index]
        // Kept per item across recompositions and false until the box first gains focus.
        val focused = remember { mutableStateOf(false) }
        Box(
            modifier = Modifier
                .width(110.dp)
                .height(78.dp)
                .then(if (index == 0) Modifier.focusRequester(firstPhoto) else Modifier)
                .tvFocusTreatment(focused = focused.value, kind = TvFocusKind.CARD)
                .clip(RoundedCornerShape(10.dp))
                .background(fundPanelLight)
                .onFocusChanged { focused.value = it.isFocused }
                .tvClickable {
                    // Both states are set together, so the active photo and the slider position
                    // stay in step.
                    activePhotoState.value = photo
                    // The index comes from photos, not items, so it follows the order in photos.
                    // If the photo is missing from photos, indexOf gives -1; if it appears more
                    // than once, the first match wins.
                    sliderIndexState.value = photos.indexOf(photo)
                },
        ) { RemotePoster(url = photo) }
    }
}
