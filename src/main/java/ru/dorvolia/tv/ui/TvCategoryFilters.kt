/*
 * Builds a fixed-width, vertically scrolling TV sidebar with an optional description, subcategory
 * links, sort options and material-type options. Sort and material links pass `state.change` a
 * copy of the browse source with one field replaced. Subcategory links record a return key, then
 * hand the child to `onChild`. Each `FilterLink` keeps its own focus flag, which sets its colour
 * and focus styling.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import ru.dorvolia.tv.data.CinemaDiscoveryEntry

@Composable
internal fun TvCategoryFilters(
    state: CinemaLibraryState,
    source: CinemaLibrarySource.Browse,
    onChild: (CinemaDiscoveryEntry) -> Unit
) {
    Column(
        modifier = Modifier
            .width(204.dp)
            .fillMaxHeight()
            .verticalScroll(state.sidebarScroll)
            .padding(start = 22.dp, top = 12.dp, end = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null category hides the subcategory block and makes every material count fall back to
        // 0, so only "all" is listed.
        val category = state.category
        state.description?.takeIf(String::isNotBlank)?.let { description ->
            TvExpandableDescription(description)
            Spacer(Modifier.height(10.dp))
        }
        category?.children?.takeIf(List<CinemaDiscoveryEntry>::isNotEmpty)?.let { children ->
            FilterHeading("Подрубрики")
            children.forEach { child ->
                FilterLink(
                    child.title,
                    false,
                    Modifier.focusRequester(state.focusFor("child:${child.id}"))
                ) {
                    // The key is built the same way as the one given to `focusFor` above, so
                    // changing one format without the other breaks the pairing.
                    state.rememberReturn("child:${child.id}")
                    onChild(child)
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        FilterHeading("Сортировка")
        // Selection is plain string equality on `source.sort`, so a sort value other than "date"
        // or "popular" leaves neither link marked.
        FilterLink("По дате", source.sort == "date") {
            state.change(source.copy(sort = "date"))
        }
        FilterLink("По популярности", source.sort == "popular") {
            state.change(source.copy(sort = "popular"))
        }
        Spacer(Modifier.height(10.dp))
        FilterHeading("Тип материала")
        listOf(
            "all" to "Все типы",
            "lectures" to "Лекции",
            "audiobooks" to "Аудиокниги",
            "music" to "Музыка"
        ).forEach { (materialType, label) ->
            val count = category?.materials?.get(materialType) ?: 0
            // Material types without items are hidden; "all" is always shown
            if (materialType != "all" && count <= 0) return@forEach
            // For example, a lectures count of 12 gives "Лекции · 12"; "all" never shows a count,
            // even when the category has one.
            val title = if (materialType == "all") label else "$label · $count"
            FilterLink(title, source.material == materialType) {
                state.change(source.copy(material = materialType))
            }
        }
    }
}

@Composable
private fun FilterHeading(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(bottom = 6.dp),
        color = TvStyle.goldSoft,
        fontSize = 12.sp,
        fontFamily = TvFonts.menu
    )
}

@Composable
private fun FilterLink(
    title: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Focus state lives per link and is set only by `onFocusChanged`; it feeds both
    // `tvFocusTreatment` and the text colour.
    var focused by remember { mutableStateOf(false) }
    Text(
        (if (selected) "•  " else "") + title,
        modifier
            .fillMaxWidth()
            .tvFocusTreatment(focused, TvFocusKind.TEXT)
            .onFocusChanged { focused = it.isFocused }
            .tvClickable(onClick = onClick)
            .padding(vertical = 8.dp),
        color = if (focused || selected) TvStyle.goldSoft else TvStyle.text,
        fontSize = 14.sp,
        fontFamily = TvFonts.menu,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
    )
}
