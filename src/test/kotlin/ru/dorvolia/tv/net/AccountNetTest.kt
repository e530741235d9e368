/*
 * Runs TvAccountManager, TvStateSync and TvPlaybackProgressStore together through an AppApiClient
 * on the server from Portal.start(). The account manager signs in by device pairing or by
 * password, keeps the session in TvSecureSession and switches the store's owner key to the
 * signed-in user id. The sync loop then exchanges the store's data with the account's server
 * snapshot. The etag of that snapshot lets an unchanged snapshot come back empty. Each test builds
 * its own client, store and manager.
 */
package ru.dorvolia.tv.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import portal.Portal
import ru.dorvolia.tv.data.AppApiClient
import ru.dorvolia.tv.data.AppApiErrorKind
import ru.dorvolia.tv.data.AppApiException
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.TvAccountManager
import ru.dorvolia.tv.data.TvPairing
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvSecureSession
import ru.dorvolia.tv.data.TvStateSync

/** Sign-in, token upkeep and the two-way state sync against the portal replacement. */
@RunWith(RobolectricTestRunner::class)
class AccountNetTest {
    private val client = AppApiClient(Portal.start())
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = TvPlaybackProgressStore(context)
    private val account = TvAccountManager(context, client, store)

    /** Runs the sync loop until its first round has ended, and returns that round's error text. */
    private suspend fun syncRound(): String? = coroutineScope {
        val sync = TvStateSync(account, store, client)
        val loop = launch(Dispatchers.Default) { sync.run() }
        try {
            withTimeout(30_000) { sync.status.first { it.lastSynced != null || it.message != null } }.message
        } finally {
            loop.cancel()
        }
    }

    @Test
    fun pairingSignsInAndSyncPullsTheAccountState() = runBlocking {
        account.initialize()
        assertNull(account.state.value.userId)
        val pairing = account.beginPairing()
        assertEquals("pending", account.poll(pairing).getString("status"))
        // The activation path with the pairing's user code must be URL-encoded into the link's
        // next parameter.
        assertTrue(account.yandexBrowserUrl(pairing).endsWith("next=" + java.net.URLEncoder.encode("/tv/activate?code=${pairing.userCode}", "UTF-8")))
        // Stands for the phone that opens the activation link.
        client.getRaw("/tv/activate?code=${pairing.userCode}&user=anna@example.org")
        val answer = account.poll(pairing)
        assertEquals("authorized", answer.getString("status"))
        // accepting the authorized answer sets the user id and name and moves the store's owner
        // key to that id.
        account.accept(answer)
        assertEquals("1001", account.state.value.userId)
        assertEquals("Анна Тестовая", account.state.value.name)
        assertEquals("1001", store.ownerKey)
        // A pairing the server never issued makes poll fail with NOT_FOUND; runBlocking is nested
        // because assertThrows takes a plain block.
        val unknown = assertThrows(AppApiException::class.java) { runBlocking { account.poll(TvPairing("x".repeat(24), "", "", 0, 3)) } }
        assertEquals(AppApiErrorKind.NOT_FOUND, unknown.kind)

        assertNull(syncRound())
        // File 6011 is stored on the server without work and kind; the progress list resolves them.
        assertEquals("video", store.progress()[201L]?.kind)
        assertEquals("audio", store.progress()[101L]?.kind)
        // The pulled collections fill saved() with the ids held in the account's server state.
        assertTrue(store.saved().map { it.id }.containsAll(listOf("401", "301", "9001")))
    }

    @Test
    fun passwordSignInRefreshValidationAndSignOut() = runBlocking {
        val wrong = assertThrows(AppApiException::class.java) { runBlocking { account.login("petr@example.org", "nope") } }
        assertEquals(AppApiErrorKind.ACCESS, wrong.kind)
        assertEquals("Неверный e-mail или пароль", wrong.message)
        // Surrounding spaces in the address do not stop the sign-in, and the session written to
        // TvSecureSession holds the same access token that token() returns.
        account.login(" petr@example.org ", "dorvolia-2")
        assertEquals("1002", account.state.value.userId)
        val secure = TvSecureSession(context)
        val issued = secure.read()!!
        assertEquals(issued.access, account.token())

        // A restored session close to expiry is renewed with its refresh token, which rotates.
        secure.write(issued.copy(expiresAt = System.currentTimeMillis() + 1_000))
        // With one second left before expiry, a freshly initialized manager hands out a new access
        // token, and the stored refresh token is replaced too.
        val restored = TvAccountManager(context, client, store).apply { initialize() }
        assertEquals("1002", restored.state.value.userId)
        val renewed = restored.token()!!
        assertNotEquals(issued.access, renewed)
        assertNotEquals(issued.refresh, secure.read()!!.refresh)
        // Without a refresh token the access token is checked against the profile instead.
        secure.write(issued.copy(access = renewed, refresh = "", name = null, expiresAt = System.currentTimeMillis() + 1_000))
        val validated = TvAccountManager(context, client, store).apply { initialize() }
        assertEquals(renewed, validated.token())
        assertEquals("Пётр Проверочный", validated.state.value.name)
        // The first refresh token was used up, so this session ends.
        secure.write(issued.copy(expiresAt = System.currentTimeMillis() + 1_000))
        // This session carries the first refresh token, which the renewal above already exchanged,
        // so the server refuses it and the manager clears the user and reports the expiry message.
        val stale = TvAccountManager(context, client, store).apply { initialize() }
        assertNull(stale.token())
        assertNull(stale.state.value.userId)
        assertEquals("Сессия истекла. Войдите по QR снова.", stale.state.value.message)

        // signOut revokes the renewed token on the server, so even a direct profile request with
        // it gets 401.
        restored.signOut()
        assertNull(restored.state.value.userId)
        val revoked = assertThrows(AppApiException::class.java) { client.authorized(renewed).getRaw("/api/app/v1/auth/me") }
        assertEquals(AppApiErrorKind.ACCESS, revoked.kind)
        assertEquals(401, revoked.status)
    }

    @Test
    fun syncPushesLocalChangesAndHonoursEtags() = runBlocking {
        account.login("petr@example.org", "dorvolia-2")
        val authorized = client.authorized(account.token()!!)
        // A null etag asks for the whole snapshot; sending the returned etag back with nothing
        // changed yields a null snapshot.
        val (snapshot, etag) = authorized.syncSnapshot(null)
        assertNotNull(snapshot)
        assertNotNull(etag)
        assertNull(authorized.syncSnapshot(etag).first)

        val library = CinemaLibraryRepository(client)
        val work = library.work(102)
        val track = work.audio.first()
        // 70_000 ms of a 1_200_000 ms audio track is saved, and the server later holds it as 70
        // whole seconds under the file id.
        assertTrue(store.save(work, track, "audio", 0, 70_000, 1_200_000, false))
        store.toggleSaved(library.cards(listOf(102)).single(), watchLater = true)
        assertNotNull(store.pendingSync("1002"))
        assertNull(syncRound())
        // A successful round uploads the queued data, so nothing stays pending for user 1002.
        assertNull(store.pendingSync("1002"))

        val (changed, newEtag) = authorized.syncSnapshot(etag)
        assertNotEquals(etag, newEtag)
        val data = changed!!.getJSONObject("data")
        // The snapshot's data values are JSON text, so each is parsed again before reading the
        // position and the watch-later list.
        assertEquals(70L, JSONObject(data.getString("dorvolia_file_positions")).getJSONObject(track.fileId.toString()).getLong("time"))
        val later = JSONArray(data.getString("media_watch_later"))
        assertTrue((0 until later.length()).any { later.getJSONObject(it).optLong("id") == 102L })
    }
}
