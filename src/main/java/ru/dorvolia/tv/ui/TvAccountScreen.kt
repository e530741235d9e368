/*
 * Shows the TV sign-in screen while no user is signed in and hands off to TvMyAccountScreen once
 * the account state carries a user id. Signing in can go by email and password, by Yandex, or by a
 * QR pairing that another device confirms; a registration dialog is also available. Each route
 * runs as a coroutine that shares the busy, error and pairing states, so one request at a time
 * drives the labels and the messages. While a pairing is held, an effect polls the account manager
 * until the pairing is authorized or expires. The page state keeps the scroll position and return
 * focus between visits.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import ru.dorvolia.tv.data.TvAccountManager
import ru.dorvolia.tv.data.TvPairing
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvSavedEntry
import ru.dorvolia.tv.data.TvStateSync

/**
 * Default page state is remembered here, so a caller that passes none loses the scroll and return
 * focus whenever this screen leaves the composition.
 */
@Composable
fun TvAccountScreen(
    account: TvAccountManager,
    sync: TvStateSync,
    store: TvPlaybackProgressStore,
    page: TvAccountPageState = remember { TvAccountPageState() },
    openAll: (Boolean) -> Unit = {},
    openSaved: (TvSavedEntry) -> Unit,
) {
    val accountState by account.state.collectAsState()
    // Returning early means none of the sign-in state or effects below are composed for a
    // signed-in user. They start fresh after a sign-out.
    if (accountState.userId != null) {
        TvMyAccountScreen(account, sync, store, page, openSaved, openAll)
        return
    }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val pairing = remember { mutableStateOf<TvPairing?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val passwordFormOpen = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val registrationOpen = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val scroll = page.scroll
    // Both lambdas are rebuilt only when the scroll state object changes, and they read the
    // scroll's current value each time they run.
    val atTop = remember(scroll) { { scroll.value == 0 } }
    val initialFocus = remember(scroll) {
        suspend { tvInitialFocus(focus) { scroll.scrollTo(0) } }
    }
    RegisterTvScreen(atTop, initialFocus)
    // Restore the focus the user left from, otherwise focus the QR button.
    LaunchedEffect(Unit) {
        val returnKey = page.returnKey
        // Restoration needs a pending flag and a key. Clearing the flag means a later fresh entry
        // falls back to focusing the QR button and scrolling to the top.
        if (page.pending && returnKey != null) {
            restoreTvScrollFocus(scroll, page.returnOffset, page.focus(returnKey))
            page.pending = false
        } else {
            tvInitialFocus(focus) { scroll.scrollTo(0) }
        }
    }
    // Poll the pairing until it is confirmed on another device or expires.
    LaunchedEffect(pairing.value) {
        // Keyed on the pairing, so setting it to null cancels this loop, and a new pairing
        // restarts it with its own expiry and interval.
        val value = pairing.value ?: return@LaunchedEffect
        while (System.currentTimeMillis() < value.expiresAt) {
            // Waits before each poll. For example, pollSeconds of 5 gives 5000 ms between
            // requests.
            delay(value.pollSeconds * 1000L)
            try {
                val result = account.poll(value)
                // Any status other than these two counts as still waiting. It clears the last
                // error, and the loop goes on until expiresAt, which is compared with the wall
                // clock in milliseconds.
                when (result.optString("status")) {
                    "authorized" -> {
                        account.accept(result)
                        // Syncing is asked for right after the session is accepted. The user id
                        // then appears in the account state and swaps this screen out.
                        sync.requestSoon()
                        return@LaunchedEffect
                    }
                    "expired" -> {
                        error.value = "Срок QR истёк. Получите новый код."
                        pairing.value = null
                        return@LaunchedEffect
                    }
                }
                error.value = null
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled loop ends quietly instead of showing the connection
                // message.
                throw e
            } catch (_: Exception) {
                error.value = "Нет связи с сервером. Проверим подтверждение ещё раз."
                // Added on top of the regular delay, so after a failure the next poll comes
                // pollSeconds plus 5 seconds later.
                delay(5_000)
            }
        }
        // Reached only when the clock passes expiresAt without an authorized or expired reply. It
        // shows the same message as a server-side expiry.
        error.value = "Срок QR истёк. Получите новый код."
        pairing.value = null
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .tvSceneBackground()
            .verticalScroll(scroll)
            .padding(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            if (accountState.userId == null) "Войти в Предание" else "Ваш аккаунт",
            color = TvStyle.text,
            fontFamily = TvFonts.heading,
            fontSize = 31.sp,
        )
        Text(
            "Видео, аудио и чтение продолжаются с того же места на телефоне, сайте и телевизоре.",
            color = TvStyle.muted,
            fontSize = 17.sp,
            modifier = Modifier.padding(top = 12.dp, bottom = 22.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Toggling the form also drops any pairing, which cancels the polling effect, and
            // clears the message.
            LibraryChip("Почта и пароль", { passwordFormOpen.value = !passwordFormOpen.value; pairing.value = null; error.value = null })
            LibraryChip("Регистрация", { registrationOpen.value = true })
            LibraryChip("Войти через Яндекс", {
                // Ignored while another request is running, so taps cannot start overlapping
                // sign-ins.
                if (!busy.value) scope.launch {
                    startYandexSignIn(account, context, busy, error, passwordFormOpen, pairing)
                }
            })
        }
        Spacer(Modifier.height(18.dp))
        if (passwordFormOpen.value) {
            // Edits over the cap are rejected whole, not trimmed: pasting 201 characters leaves
            // the email unchanged. Typing is also blocked while a request runs.
            TvLoginField("Почта (логин)", email.value, { if (!busy.value && it.length <= 200) email.value = it }, false)
            Spacer(Modifier.height(10.dp))
            TvLoginField("Пароль", password.value, { if (!busy.value && it.length <= 1000) password.value = it }, true)
            Spacer(Modifier.height(12.dp))
            LibraryChip(if (busy.value) "Входим…" else "Войти по паролю", {
                if (!busy.value) scope.launch { passwordSignIn(account, sync, busy, error, email, password) }
            })
            Spacer(Modifier.height(22.dp))
        }
        // Read once per composition. The QR block and the button below then agree on whether a
        // pairing exists.
        val activePairing = pairing.value
        activePairing?.let { value ->
            val qr = rememberPaymentQr(value.activationUrl)
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(228.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    // Stays an empty white square until the QR result arrives, and also when it
                    // holds a failure.
                    qr.value?.getOrNull()?.let { bitmap ->
                        Image(
                            bitmap = bitmap,
                            contentDescription = "QR для входа в аккаунт",
                            modifier = Modifier.fillMaxSize().padding(8.dp),
                            filterQuality = FilterQuality.None,
                        )
                    }
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        "1. Отсканируйте QR телефоном\n2. Войдите на сайте\n3. Подтвердите этот телевизор",
                        color = TvStyle.text,
                        fontSize = 18.sp,
                        lineHeight = 29.sp,
                    )
                    Text(
                        "Код для сверки: ${value.userCode}",
                        color = TvStyle.goldSoft,
                        fontSize = 21.sp,
                        modifier = Modifier.padding(top = 18.dp),
                    )
                    Text("QR действует 10 минут", color = TvStyle.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                }
            }
            Spacer(Modifier.height(18.dp))
        }
        // Busy wins over an active pairing when the label is picked, so the progress text shows
        // while a QR request runs.
        LibraryChip(
            label = when {
                busy.value -> "Получаем QR…"
                activePairing != null -> "Отменить вход"
                else -> "Войти по QR"
            },
            onClick = {
                if (activePairing != null) {
                    pairing.value = null
                    error.value = null
                } else if (!busy.value) scope.launch {
                    // Is handed the busy, error and pairing states and runs in the screen's scope,
                    // so it is cancelled if the screen leaves the composition.
                    startQrLogin(account, busy, error, pairing)
                }
            },
            modifier = Modifier.focusRequester(focus),
        )
        // A local error takes precedence over the account manager's message, and only one of them
        // is shown.
        val visibleError = error.value ?: accountState.message
        visibleError?.let {
            // Brought into view when it appears: below the last button it may fall past the screen's edge.
            val reveal = remember { BringIntoViewRequester() }
            // Keyed on the text, so each new message scrolls into view again.
            LaunchedEffect(it) { reveal.bringIntoView() }
            Text(it, color = TvStyle.goldSoft, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp).bringIntoViewRequester(reveal))
        }
    }
    // Drawn outside the scrolling column. Closing it only resets the flag.
    if (registrationOpen.value) TvRegistrationDialog { registrationOpen.value = false }
}

/**
 * Draws a labelled single-line text box on a rounded surface. The password flag picks the keyboard
 * type and masks the text. Every edit goes through the caller's change lambda, which may reject
 * it, as the screen's length caps do.
 */
@Composable
private fun TvLoginField(label: String, value: String, change: (String) -> Unit, password: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(TvStyle.surface)
            .padding(12.dp),
    ) {
        Text(label, color = TvStyle.goldSoft, fontSize = 12.sp)
        BasicTextField(
            value = value,
            onValueChange = change,
            modifier = Modifier.fillMaxWidth().padding(top = 5.dp),
            textStyle = TextStyle(color = TvStyle.text, fontSize = 19.sp, fontFamily = TvFonts.body),
            keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Email),
            singleLine = true,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        )
    }
}
