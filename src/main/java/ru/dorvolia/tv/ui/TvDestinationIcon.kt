/*
 * Draws a 21 dp icon for a navigation destination, chosen by an exact, case-sensitive match on a
 * string slug. One composable tries three sources in turn: a bundled drawable for "fund", a tinted
 * Material outlined vector for mapped slugs, and otherwise shapes painted on a Canvas in the tint
 * color. Each earlier branch returns, so one call emits only one of these, always at 21 dp and
 * with no content description.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Create
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.dorvolia.tv.R

@Composable
internal fun TvDestinationIcon(
    slug: String,
    tint: Color,
) {
    // "fund" is checked before the vector lookup and gets no ColorFilter, so its drawable keeps
    // its own colors and the tint argument is ignored.
    if (slug == "fund") {
        Image(
            painter = painterResource(R.drawable.dorvolia_icon),
            contentDescription = null,
            modifier = Modifier.size(21.dp),
        )
        // Without this return the Canvas below would also be laid out, adding a second 21 dp
        // element.
        return
    }
    // "audio", "lectures", "music", "made" and "bible" map to null on purpose so they reach the
    // Canvas branch; "account" and "mine" share the same vector.
    val image = when (slug) {
        "start" -> Icons.Outlined.Info
        "account" -> Icons.Outlined.AccountCircle
        "home" -> Icons.Outlined.Home
        "search" -> Icons.Outlined.Search
        "audio" -> null
        "popular" -> Icons.Outlined.Star
        "calendar" -> Icons.Outlined.DateRange
        "settings" -> Icons.Outlined.Settings
        "video" -> Icons.Outlined.PlayArrow
        "mine" -> Icons.Outlined.AccountCircle
        "lectures" -> null
        "blog" -> Icons.Outlined.Create
        "media" -> Icons.AutoMirrored.Outlined.List
        "music" -> null
        "made", "bible" -> null
        else -> null
    }
    if (image != null) {
        Image(
            imageVector = image,
            contentDescription = null,
            modifier = Modifier.size(21.dp),
            colorFilter = ColorFilter.tint(tint),
        )
        // Stops vector slugs from also reaching the Canvas.
        return
    }
    // Slugs without a material icon are drawn by hand; unknown slugs draw nothing.
    Canvas(modifier = Modifier.size(21.dp)) {
        // Size here is in pixels, so the stroke scales with density: at 21 dp on a density-2
        // screen the width is 42 px and the stroke is 0.085 × 42 ≈ 3.57 px.
        val stroke = size.width * 0.085f
        // There is no else branch, so a slug with no case here still takes up its 21 dp of space
        // but paints nothing.
        when (slug) {
            "music" -> {
                // The first stem runs at x 0.42 from 20% to 72% of the height, and its top is
                // where the beam starts.
                val noteTop = size.height * 0.20f
                val noteBottom = size.height * 0.72f
                drawLine(
                    color = tint,
                    start = Offset(size.width * 0.42f, noteTop),
                    end = Offset(size.width * 0.42f, noteBottom),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
                // The beam rises from the top of the first stem to (0.78, 0.12), and the second
                // stem starts from that end point so the strokes join.
                drawLine(
                    color = tint,
                    start = Offset(size.width * 0.42f, size.height * 0.20f),
                    end = Offset(size.width * 0.78f, size.height * 0.12f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
                // The second stem stops at 62%, higher than the first at 72%, which matches the
                // lower-right slope of the note heads.
                drawLine(
                    color = tint,
                    start = Offset(size.width * 0.78f, size.height * 0.12f),
                    end = Offset(size.width * 0.78f, size.height * 0.62f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
                // Each head's center sits one radius left of its stem: 0.29 + 0.13 = 0.42 and 0.65
                // + 0.13 = 0.78, so the right edge of each circle touches its stem.
                drawCircle(
                    color = tint,
                    radius = size.width * 0.13f,
                    center = Offset(size.width * 0.29f, size.height * 0.75f),
                )
                drawCircle(
                    color = tint,
                    radius = size.width * 0.13f,
                    center = Offset(size.width * 0.65f, size.height * 0.65f),
                )
            }
            "audio" -> {
                // Angles start at three o'clock and grow clockwise, so starting at 180° and
                // sweeping 180° traces the upper half of an oval spanning x 0.15–0.85 and y
                // 0.14–0.84; both arc ends sit at y 0.49.
                drawArc(
                    color = tint,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(size.width * 0.15f, size.height * 0.14f),
                    size = Size(size.width * 0.70f, size.height * 0.70f),
                    style = Stroke(width = stroke),
                )
                // The left block spans x 0.12–0.28 and y 0.48–0.84, so the arc end at x 0.15 falls
                // inside it; the corner radius reuses the stroke width.
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(size.width * 0.12f, size.height * 0.48f),
                    size = Size(size.width * 0.16f, size.height * 0.36f),
                    cornerRadius = CornerRadius(stroke, stroke),
                )
                // This block mirrors the left one: 0.72 + 0.16 = 0.88 matches the left block's
                // 0.12 inset, and the arc end at x 0.85 lands inside it.
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(size.width * 0.72f, size.height * 0.48f),
                    size = Size(size.width * 0.16f, size.height * 0.36f),
                    cornerRadius = CornerRadius(stroke, stroke),
                )
            }
            "lectures" -> {
                // An outlined circle centered at 24% height with radius 16% of width fills roughly
                // 8% to 40% of the height, above the bar at 56%.
                drawCircle(
                    color = tint,
                    radius = size.width * 0.16f,
                    center = Offset(size.width * 0.50f, size.height * 0.24f),
                    style = Stroke(width = stroke),
                )
                drawLine(
                    color = tint,
                    start = Offset(size.width * 0.20f, size.height * 0.56f),
                    end = Offset(size.width * 0.80f, size.height * 0.56f),
                    strokeWidth = stroke,
                )
                // The two legs hang from the bar at x 0.32 and 0.68 and lean inward to 0.38 and
                // 0.62 at 90% height.
                drawLine(
                    color = tint,
                    start = Offset(size.width * 0.32f, size.height * 0.56f),
                    end = Offset(size.width * 0.38f, size.height * 0.90f),
                    strokeWidth = stroke,
                )
                drawLine(
                    color = tint,
                    start = Offset(size.width * 0.68f, size.height * 0.56f),
                    end = Offset(size.width * 0.62f, size.height * 0.90f),
                    strokeWidth = stroke,
                )
            }
            "bible", "made" -> {
                // The spine is at x 0.48, not the center, so the left page is 0.36 wide and the
                // right page 0.40.
                val top = size.height * 0.16f
                val bottom = size.height * 0.83f
                // The top edges dip from the outer corners to the spine at 0.16 + 0.10 = 0.26 of
                // the height.
                drawLine(
                    color = tint,
                    start = Offset(size.width * 0.12f, top),
                    end = Offset(size.width * 0.48f, top + size.height * 0.10f),
                    strokeWidth = stroke,
                )
                drawLine(
                    color = tint,
                    start = Offset(size.width * 0.48f, top + size.height * 0.10f),
                    end = Offset(size.width * 0.88f, top),
                    strokeWidth = stroke,
                )
                drawLine(
                    color = tint,
                    start = Offset(size.width * 0.12f, top),
                    end = Offset(size.width * 0.12f, bottom),
                    strokeWidth = stroke,
                )
                drawLine(
                    color = tint,
                    start = Offset(size.width * 0.88f, top),
                    end = Offset(size.width * 0.88f, bottom),
                    strokeWidth = stroke,
                )
                // The bottom edges dip by 0.07 to the spine at 0.83 + 0.07 = 0.90 of the height.
                drawLine(
                    color = tint,
                    start = Offset(size.width * 0.12f, bottom),
                    end = Offset(size.width * 0.48f, bottom + size.height * 0.07f),
                    strokeWidth = stroke,
                )
                drawLine(
                    color = tint,
                    start = Offset(size.width * 0.48f, bottom + size.height * 0.07f),
                    end = Offset(size.width * 0.88f, bottom),
                    strokeWidth = stroke,
                )
                // The spine joins the lowest points of the top and bottom dips, from 0.26 to 0.90.
                drawLine(
                    color = tint,
                    start = Offset(size.width * 0.48f, top + size.height * 0.10f),
                    end = Offset(size.width * 0.48f, bottom + size.height * 0.07f),
                    strokeWidth = stroke,
                )
            }
        }
    }
}
