/*
 * Runs a donation flow on a TV screen: a paged grid of campaigns, a campaign detail, amount entry
 * with a debounced fee quote, a consent dialog, payment link creation and a checkout sheet. All
 * flow state lives in remembered MutableState holders inside FundScreen. The stage value picks
 * which UI is drawn, and LaunchedEffect blocks keyed on those holders reload the list, the detail
 * and the quote when their inputs change. requestPayment receives the same holders, so it can move
 * the stage through CREATING to CHECKOUT, or back to AMOUNT when a request fails.
 */
package ru.dorvolia.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dorvolia.tv.data.AppErrorMessage
import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.FundDetail
import ru.dorvolia.tv.data.FundDonationQuote
import ru.dorvolia.tv.data.FundPaymentLink
import ru.dorvolia.tv.data.validDonationAmount

/**
 * Kept as text because the amount field edits a string. Each press of donate resets the field to
 * this value.
 */
private const val defaultDonationAmount = "1000"

/**
 * These are getters, so every read returns the current TvStyle colour rather than one captured
 * when the file is initialised.
 */
val fundInk: Color get() = TvStyle.background
val fundPanel: Color get() = TvStyle.surface
val fundPanelLight: Color get() = TvStyle.raised
val fundAccent: Color get() = TvStyle.gold
val fundWhite: Color get() = TvStyle.text
val fundMuted: Color get() = TvStyle.muted

val fundShape = RoundedCornerShape(18.dp)

@Composable
fun FundScreen(api: FundApi, initialCampaign: FundCampaign? = null, onExit: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Opening with a campaign starts on DETAIL. The list effect below still runs, so the list is
    // ready if the flow later returns to it.
    val stage = remember { mutableStateOf(if (initialCampaign == null) FundStage.LIST else FundStage.DETAIL) }
    val campaigns = remember { mutableStateOf(emptyList<FundCampaign>()) }
    // nextOffset is null when there is no further page. pageOffset is the offset being requested.
    // loadedOffset records the last offset that loaded successfully, so prefetch waits until the
    // current request has finished.
    val nextOffset = remember { mutableStateOf<Int?>(null) }
    val pageOffset = remember { mutableStateOf(0) }
    val loadedOffset = remember { mutableStateOf<Int?>(null) }
    val retryCount = remember { mutableStateOf(0) }
    val listLoading = remember { mutableStateOf(true) }
    val listError = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf(initialCampaign) }
    // Not cleared when going back, so the list can restore focus to the last opened campaign.
    val selectedId = remember { mutableStateOf<Long?>(null) }
    val detail = remember { mutableStateOf<FundDetail?>(null) }
    val detailLoading = remember { mutableStateOf(false) }
    val detailError = remember { mutableStateOf<String?>(null) }
    val detailRetry = remember { mutableStateOf(0) }
    val amountText = remember { mutableStateOf(defaultDonationAmount) }
    val consent = remember { mutableStateOf(false) }
    val foundationSupport = remember { mutableStateOf(false) }
    val consentVisible = remember { mutableStateOf(false) }
    val donationQuote = remember { mutableStateOf<FundDonationQuote?>(null) }
    val quoteLoading = remember { mutableStateOf(false) }
    val quoteError = remember { mutableStateOf<String?>(null) }
    val paymentError = remember { mutableStateOf<String?>(null) }
    val paymentLink = remember { mutableStateOf<FundPaymentLink?>(null) }
    // A title and URL pair. When non-null it replaces every stage, and Back closes it first.
    val webPage = remember { mutableStateOf<Pair<String, String>?>(null) }
    val gridState = rememberLazyGridState()
    val memory = remember { TvGridReturnMemory() }

    // The effect restarts and cancels its previous run whenever the amount, the support toggle or
    // the stage changes. That restart is what makes the delay below act as a debounce. The quote
    // is cleared first, so a stale one is never shown for new input. There is no request when the
    // amount does not parse or falls outside the campaign's limits.
    LaunchedEffect(api, amountText.value, foundationSupport.value, stage.value) {
        if (stage.value != FundStage.AMOUNT) return@LaunchedEffect
        donationQuote.value = null
        quoteError.value = null
        val amount = amountText.value.toIntOrNull() ?: return@LaunchedEffect
        val campaign = selected.value ?: return@LaunchedEffect
        if (!validDonationAmount(amount, campaign.donation)) return@LaunchedEffect
        quoteLoading.value = true
        try {
            // Debounce quote requests while the amount is being edited
            delay(250)
            donationQuote.value = withContext(Dispatchers.IO) {
                loadFundQuote(api, amount, foundationSupport)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            quoteError.value = AppErrorMessage.from(error)
        } finally {
            // Runs on cancellation too. A restarted run sets the flag back to true straight away.
            quoteLoading.value = false
        }
    }

    // Runs again when prefetch moves pageOffset, or at the same offset when retry bumps
    // retryCount.
    LaunchedEffect(api, pageOffset.value, retryCount.value) {
        listLoading.value = true
        listError.value = null
        try {
            val page = withContext(Dispatchers.IO) { loadFundPage(api, pageOffset) }
            val loadedBeforePage = campaigns.value.size
            // Offset 0 replaces the list. Later pages are appended and de-duplicated by id. For
            // example, holding ids 1–20 and receiving 19–30 leaves 30 items.
            campaigns.value = if (pageOffset.value == 0) {
                page.items
            } else {
                (campaigns.value + page.items).distinctBy { campaign -> campaign.id }
            }
            // Pagination continues only if the next offset moves forward and the page added new
            // unique items. Otherwise nextOffset becomes null and prefetch stops. For example, a
            // page at offset 20 that reports nextOffset 20, or that adds only duplicates, ends
            // paging.
            val advancesPagination = page.nextOffset != null &&
                page.nextOffset > pageOffset.value &&
                campaigns.value.size > loadedBeforePage
            nextOffset.value = page.nextOffset.takeIf { advancesPagination }
            // Set only after a successful load. A failed page leaves it behind pageOffset, and
            // prefetch stays blocked until retry succeeds.
            loadedOffset.value = pageOffset.value
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            listError.value = AppErrorMessage.from(error)
        } finally {
            listLoading.value = false
        }
    }

    // snapshotFlow re-evaluates the decision each time any state read inside it changes.
    // hasNextPage also requires the LIST stage and a finished load at the current offset, so at
    // most one page request is pending.
    LaunchedEffect(gridState) {
        snapshotFlow {
            shouldPrefetchNextPage(
                visibleItemKeys = gridState.layoutInfo.visibleItemsInfo.map { item -> item.key },
                tailItemIds = campaigns.value.takeLast(2).map { campaign -> campaign.id },
                hasNextPage = stage.value == FundStage.LIST &&
                    nextOffset.value != null &&
                    loadedOffset.value == pageOffset.value,
                loading = listLoading.value,
                hasError = listError.value != null,
            )
        }.collect { shouldPrefetch ->
                if (shouldPrefetch) {
                    // Writing a new offset restarts the list effect. The fallback writes the same
                    // value, which changes no key and triggers no reload.
                    pageOffset.value = nextOffset.value ?: pageOffset.value
                }
            }
    }

    // Keyed on the campaign id rather than the object, plus a retry counter. With no selection it
    // does nothing, and the callers that clear the selection also clear the detail.
    LaunchedEffect(api, selected.value?.id, detailRetry.value) {
        val campaign = selected.value ?: return@LaunchedEffect
        detailLoading.value = true
        detailError.value = null
        try {
            detail.value = withContext(Dispatchers.IO) {
                loadFundDetail(api, campaign)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            detailError.value = AppErrorMessage.from(error)
        } finally {
            detailLoading.value = false
        }
    }

    // Back closes the innermost layer first: web page, then consent dialog. It is ignored while a
    // payment link is being created. Checkout and amount return to detail. Detail exits when the
    // screen was opened on a campaign and otherwise returns to the list. The list exits.
    BackHandler {
        when {
            webPage.value != null -> webPage.value = null
            consentVisible.value -> consentVisible.value = false
            stage.value == FundStage.CREATING -> Unit
            stage.value == FundStage.CHECKOUT -> stage.value = FundStage.DETAIL
            stage.value == FundStage.AMOUNT -> stage.value = FundStage.DETAIL
            stage.value == FundStage.DETAIL && initialCampaign != null -> onExit()
            stage.value == FundStage.DETAIL -> {
                selected.value = null
                detail.value = null
                stage.value = FundStage.LIST
            }
            else -> onExit()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .tvSceneBackground()
    ) {
        // Read once so that every overlay check below uses the same value.
        val visibleWebPage = webPage.value
        if (visibleWebPage != null) {
            FundWebPage(visibleWebPage.first, visibleWebPage.second) { webPage.value = null }
        } else if (stage.value == FundStage.LIST) {
            // Opening a campaign first captures the grid position under its id string, so the list
            // can be restored later.
            FundList(
                api = api,
                campaigns = campaigns.value,
                restoreId = selectedId.value,
                loading = listLoading.value,
                error = listError.value,
                gridState = gridState,
                memory = memory,
                onRetry = { retryCount.value += 1 },
                onOpen = { campaign ->
                    memory.capture(gridState, campaign.id.toString())
                    selectedId.value = campaign.id
                    selected.value = campaign
                    detail.value = null
                    stage.value = FundStage.DETAIL
                },
            )
        } else {
            // Every stage other than LIST draws the detail underneath, so the amount screen,
            // dialogs and checkout sheet render on top of it.
            val campaign = selected.value
            if (campaign != null) {
                // Donate keeps an existing payment link only if it belongs to this campaign, so
                // requestPayment can reuse it. It also resets the amount, the support toggle,
                // consent and payment errors.
                FundDetailScreen(
                    campaign = campaign,
                    detail = detail.value,
                    loading = detailLoading.value,
                    error = detailError.value,
                    onRetry = { detailRetry.value += 1 },
                    onBack = {
                        selected.value = null
                        detail.value = null
                        stage.value = FundStage.LIST
                    },
                    onDonate = {
                        if (paymentLink.value?.recipientId != campaign.id) paymentLink.value = null
                        amountText.value = defaultDonationAmount
                        foundationSupport.value = false
                        consent.value = false
                        paymentError.value = null
                        stage.value = FundStage.AMOUNT
                    },
                )
            } else {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Сбор временно недоступен", color = fundMuted, fontSize = 16.sp)
                }
            }
        }
        // The amount screen and the consent dialog exclude each other through consentVisible.
        val selectedCampaign = selected.value
        if (
            visibleWebPage == null &&
            stage.value == FundStage.AMOUNT &&
            selectedCampaign != null &&
            !consentVisible.value
        ) {
            FundAmountScreen(
                campaign = selectedCampaign,
                amountText = amountText.value,
                consent = consent.value,
                foundationSupport = foundationSupport.value,
                quote = donationQuote.value,
                quoteLoading = quoteLoading.value,
                error = paymentError.value ?: quoteError.value,
                onAmountChange = { value ->
                    if (amountText.value != value) {
                        // The new text restarts the quote effect. The payment error is cleared
                        // only on an actual change.
                        amountText.value = value
                        paymentError.value = null
                    }
                },
                onConsentChange = { consent.value = !consent.value },
                onFoundationSupportChange = {
                    foundationSupport.value = !foundationSupport.value
                    paymentError.value = null
                },
                onOpenPage = { title, url -> webPage.value = title to url },
                onBack = { stage.value = FundStage.DETAIL },
                onContinue = {
                    requestPayment(
                        scope,
                        stage,
                        selected,
                        amountText,
                        paymentError,
                        consent,
                        consentVisible,
                        foundationSupport,
                        paymentLink,
                        donationQuote,
                        api,
                    )
                },
            )
        }
        if (
            visibleWebPage == null &&
            stage.value == FundStage.AMOUNT &&
            selectedCampaign != null &&
            consentVisible.value
        ) {
            // A null amount means the text does not parse as an Int.
            FundConsentDialog(
                campaign = selectedCampaign,
                amount = amountText.value.toIntOrNull(),
                support = foundationSupport.value,
                quote = donationQuote.value,
                loading = quoteLoading.value,
                onSupport = {
                    foundationSupport.value = !foundationSupport.value
                    paymentError.value = null
                },
                onConfirm = {
                    requestPayment(
                        scope,
                        stage,
                        selected,
                        amountText,
                        paymentError,
                        consent,
                        consentVisible,
                        foundationSupport,
                        paymentLink,
                        donationQuote,
                        api,
                        acceptConsent = true,
                    )
                },
                onCancel = { consentVisible.value = false },
                onLegal = { title, url -> webPage.value = title to url },
            )
        }
        // Drawn over everything while the payment link request is running.
        if (stage.value == FundStage.CREATING) {
            FundPaymentLoadingDialog()
        }
        val checkout = paymentLink.value
        // Closing the sheet returns to detail but keeps paymentLink, so returning with the same
        // inputs reuses it.
        if (visibleWebPage == null && stage.value == FundStage.CHECKOUT && checkout != null) {
            FundPaymentSheet(checkout) { stage.value = FundStage.DETAIL }
        }
    }
}

/**
 * Called from Continue on the amount screen, and from the consent dialog with acceptConsent set.
 * The first Continue without consent only opens the dialog, and confirming it re-enters here.
 */
private fun requestPayment(
    scope: CoroutineScope,
    stage: MutableState<FundStage>,
    selected: MutableState<FundCampaign?>,
    amountText: MutableState<String>,
    paymentError: MutableState<String?>,
    consent: MutableState<Boolean>,
    consentVisible: MutableState<Boolean>,
    foundationSupport: MutableState<Boolean>,
    paymentLink: MutableState<FundPaymentLink?>,
    donationQuote: MutableState<FundDonationQuote?>,
    api: FundApi,
    acceptConsent: Boolean = false,
) {
    // Ignores calls made after the stage has already moved on, such as a second press during
    // CREATING.
    if (stage.value != FundStage.AMOUNT) return
    val campaign = selected.value ?: return
    val amount = amountText.value.toIntOrNull()
    // An invalid amount shows the campaign's allowed range instead of making a request.
    if (amount == null || !validDonationAmount(amount, campaign.donation)) {
        paymentError.value = "Укажите сумму от ${money(campaign.donation.minAmountRub)} до ${money(campaign.donation.maxAmountRub)}"
        return
    }
    if (!consent.value && !acceptConsent) {
        consentVisible.value = true
        return
    }
    // Confirming in the dialog records consent, so later presses of Continue skip the dialog.
    if (acceptConsent) consent.value = true
    consentVisible.value = false
    val foundation = foundationSupport.value
    // For example, after closing checkout for 1000 with support off, continuing again with the
    // same values returns to CHECKOUT without a network call.
    val cached = paymentLink.value
    // Reuse the existing payment link when nothing relevant has changed
    if (
        cached != null &&
        cached.recipientId == campaign.id &&
        cached.amountRub == amount &&
        cached.foundationSupport == foundation
    ) {
        stage.value = FundStage.CHECKOUT
        return
    }
    // The displayed quote is reused only if it matches both the amount and the support choice. For
    // example, a quote for 1000 without support is ignored once support is switched on, and a
    // fresh one is fetched.
    val cachedQuote = donationQuote.value
        ?.takeIf { quote ->
            quote.baseAmountRub == amount && quote.foundationSupport == foundation
        }
    // Set before launching, so Back is ignored and the loading dialog shows while the request
    // runs.
    stage.value = FundStage.CREATING
    paymentError.value = null
    // The scope comes from the composition, so leaving the screen cancels the request.
    scope.launch {
        try {
            val quote = cachedQuote ?: withContext(Dispatchers.IO) {
                loadFundQuoteForAmount(api, amount, foundation)
            }
            paymentLink.value = withContext(Dispatchers.IO) {
                createFundPaymentLink(api, campaign, quote)
            }
            stage.value = FundStage.CHECKOUT
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // On failure the error is shown on the amount screen and the stage returns to AMOUNT,
            // so the user can retry.
            paymentError.value = AppErrorMessage.from(error)
            stage.value = FundStage.AMOUNT
        }
    }
}
