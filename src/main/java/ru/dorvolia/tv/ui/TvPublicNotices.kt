/*
 * Two composables show notices: a dismissible site banner loaded from TvPublicNotices and a
 * horizontal ticker of recent donations loaded from FundApi. Each loads its data inside
 * LaunchedEffect on the IO dispatcher, keeps it in remembered state and draws nothing until that
 * state has something to show. The banner records each dismissed notice id in private preferences
 * and checks that record on the next load.
 */
package ru.dorvolia.tv.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.TvDonation
import ru.dorvolia.tv.data.TvPublicNotices
import ru.dorvolia.tv.data.TvSection
import ru.dorvolia.tv.data.TvSiteNotice

/** Баннер сайта, который ещё не закрывали; после закрытия кнопкой больше не показывается. */
@Composable
fun TvSiteBanner(api: TvPublicNotices, section: TvSection) {
    val context = LocalContext.current
    // remember keeps one preferences handle across recompositions, and the fixed file name lets
    // dismissals outlive app restarts.
    val preferences = remember { context.getSharedPreferences("tv_site_banner", Context.MODE_PRIVATE) }
    val notice = remember { mutableStateOf<TvSiteNotice?>(null) }
    LaunchedEffect(api, section) {
        try {
            // takeIf runs after withContext returns, so the null checks happen outside the IO
            // dispatcher. A null site() result, or a notice whose id was stored as true, leaves
            // notice null.
            notice.value = withContext(Dispatchers.IO) { api.site() }
                ?.takeIf { item -> !preferences.getBoolean(item.id, false) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the effect can stop when api or section changes or the
            // banner leaves composition. The catch below would otherwise swallow it.
            throw e
        } catch (e: Exception) {
            // On a load error the banner simply stays hidden.
        }
    }
    // The early return emits no Row, so a hidden banner takes no space.
    val shown = notice.value ?: return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TvStyle.gold.copy(alpha = .18f))
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(shown.text, color = TvStyle.text, fontFamily = TvFonts.body, fontSize = 14.sp, modifier = Modifier.weight(1f))
        TvButton("Закрыть", {
            // Storing the id keeps this notice out of future loads, and clearing notice hides it
            // at once.
            preferences.edit().putBoolean(shown.id, true).apply()
            notice.value = null
        })
    }
}

/** Горизонтальная лента последних пожертвований; не показывается, пока список пуст. */
@Composable
fun TvDonationTicker(api: FundApi) {
    val donations = remember { mutableStateOf<List<TvDonation>>(emptyList()) }
    LaunchedEffect(api) {
        try {
            // A successful load replaces the whole list, and an empty result hides the ticker
            // through the check below.
            donations.value = withContext(Dispatchers.IO) { api.donations() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On a load error the previous list is kept.
        }
    }
    val items = donations.value
    if (items.isEmpty()) return
    Column(modifier = Modifier.padding(vertical = 18.dp)) {
        Text("Недавние пожертвования", color = TvStyle.text, fontFamily = TvFonts.heading, fontSize = 23.sp)
        TvFocusRow(
            contentPadding = PaddingValues(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Keys must be distinct within the list, as lazy layouts require. Keying by id keeps
            // each card's remembered state with its donation.
            items(items.size, key = { items[it].id }) { index ->
                val donation = items[index]
                val focused = remember { mutableStateOf(false) }
                Column(
                    modifier = Modifier
                        .width(220.dp)
                        .tvFocusTreatment(focused.value, TvFocusKind.CARD)
                        .background(TvStyle.surface)
                        .onFocusChanged { focused.value = it.isFocused }
                        .focusable()
                        .padding(16.dp)
                ) {
                    Text(donation.amount, color = TvStyle.goldSoft, fontSize = 22.sp)
                    Text(donation.payer, color = TvStyle.text, fontSize = 16.sp)
                    Text(donation.recipient, color = TvStyle.muted, fontSize = 13.sp, maxLines = 2)
                }
            }
        }
    }
}
