// Stand-in for androidx.tv:tv-material's Card and FilterChip, which no registry here serves: only the
// members the app calls, on top of Compose foundation. Each is one focusable, clickable surface whose
// colours and shape follow its focused (and, for the chip, selected) state, as on the real library.
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

class CardColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color = containerColor,
    val focusedContentColor: Color = contentColor,
)

class CardShape(val shape: Shape, val focusedShape: Shape = shape)

object CardDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp), focusedShape: Shape = shape): CardShape = CardShape(shape, focusedShape)
}

/**
 * Unlike the library's Card, this one has no scale, border, glow or pressed state, and its
 * indication is null, so only focus changes its look. Its content colour goes through material3's
 * LocalContentColor rather than the TV library's own.
 */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: CardColors,
    shape: CardShape = CardDefaults.shape(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The surface's own interaction source tells it when it holds focus, as the library's does.
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusedAsState()
    val surfaceShape = if (focused) shape.focusedShape else shape.shape
    Column(
        modifier
            .clip(surfaceShape)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor, surfaceShape)
            .clickable(interactionSource = interactions, indication = null, onClick = onClick),
    ) {
        CompositionLocalProvider(LocalContentColor provides if (focused) colors.focusedContentColor else colors.contentColor) {
            content()
        }
    }
}

class SelectableChipColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color = containerColor,
    val focusedContentColor: Color = contentColor,
    val selectedContainerColor: Color = containerColor,
    val selectedContentColor: Color = contentColor,
    val focusedSelectedContainerColor: Color = focusedContainerColor,
    val focusedSelectedContentColor: Color = focusedContentColor,
)

class SelectableChipShape(
    val shape: Shape,
    val focusedShape: Shape = shape,
    val selectedShape: Shape = shape,
    val focusedSelectedShape: Shape = focusedShape,
)

/**
 * Unlike the library's FilterChip, this stub has no enabled flag, icons, scale, border, glow or
 * pressed state. Its colors and shape must be passed, where the library gives them defaults.
 */
@Composable
fun FilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: SelectableChipColors,
    shape: SelectableChipShape,
    content: @Composable RowScope.() -> Unit,
) {
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusedAsState()
    val chipShape = when {
        focused && selected -> shape.focusedSelectedShape
        focused -> shape.focusedShape
        selected -> shape.selectedShape
        else -> shape.shape
    }
    val container = when {
        focused && selected -> colors.focusedSelectedContainerColor
        focused -> colors.focusedContainerColor
        selected -> colors.selectedContainerColor
        else -> colors.containerColor
    }
    val contentColor = when {
        focused && selected -> colors.focusedSelectedContentColor
        focused -> colors.focusedContentColor
        selected -> colors.selectedContentColor
        else -> colors.contentColor
    }
    Row(
        modifier
            .clip(chipShape)
            .background(container, chipShape)
            .clickable(interactionSource = interactions, indication = null, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
    }
}
