// Stand-in replacement of the app's backend for the start and tests: sign-in (TV pairing, password, tokens) and per-user state sync.
package portal

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import portal.Portal.route

object Accounts {
    class User(val id: String, val email: String, val password: String, val name: String)
    class Token(val user: User, val expiresAt: Long, val refresh: String)
    class Pairing(val userCode: String, val expiresAt: Long) { @Volatile var user: User? = null; @Volatile var token: JSONObject? = null }
    /** Per-user synced storage: key → JSON text, tombstones per group, and a version for the ETag. */
    class SyncState(val data: LinkedHashMap<String, String>, val removals: JSONObject) { var version = 1 }

    private const val ACCESS_SECONDS = 3600L
    private const val PAIRING_SECONDS = 600L
    private val random = SecureRandom()
    private val users = LinkedHashMap<String, User>()
    private val access = ConcurrentHashMap<String, Token>()
    private val refresh = ConcurrentHashMap<String, User>()
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val sync = HashMap<String, SyncState>()
    private val groups = setOf("media_favorites", "media_watch_later", "dorvolia_favorites", "dorvolia_watch_later", "media_author_favorites",
        "dorvolia_campaign_favorites", "dorvolia_campaign_later", "dorvolia_article_favorites", "dorvolia_article_later")
    private const val POSITIONS = "dorvolia_file_positions"
    private const val SAVED = "dorvolia_saved_items"

    private fun secret(bytes: Int) = ByteArray(bytes).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /** Token response: `{accessToken, refreshToken, expiresIn, tokenType, user:{id:"<decimal>", displayName}}`. */
    private fun issue(user: User): JSONObject {
        val token = secret(32); val renew = secret(32)
        refresh[renew] = user
        access[token] = Token(user, System.currentTimeMillis() + ACCESS_SECONDS * 1000, renew)
        return obj("accessToken" to token, "refreshToken" to renew, "expiresIn" to ACCESS_SECONDS, "tokenType" to "Bearer",
            "user" to obj("id" to user.id, "displayName" to user.name, "email" to user.email))
    }

    fun user(call: Call): User {
        val header = call.header("Authorization").orEmpty()
        val token = access[header.removePrefix("Bearer ").trim()]?.takeIf { header.startsWith("Bearer ") }
        if (token == null || token.expiresAt < System.currentTimeMillis()) throw Fail(401, "Требуется вход в учётную запись", plain = true)
        return token.user
    }

    private fun state(user: User): SyncState = sync.getOrPut(user.id) {
        val seed = Data.site.getJSONArray("accounts").objects().first { it.getString("id") == user.id }
        val data = LinkedHashMap<String, String>()
        seed.optJSONObject("sync")?.let { s -> s.keys().forEach { k -> data[k] = s.get(k).toString() } }
        SyncState(data, seed.optJSONObject("removals") ?: JSONObject())
    }

    private fun time(value: Any?): Long = value?.toString()?.let { it.toLongOrNull() ?: runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L

    /** Per-entry merge of an object of `{…, updatedAt}` entries: the newer one wins, equal keeps the sent one. */
    private fun mergeEntries(stored: String?, sent: String, tombstones: JSONObject?): String {
        val merged = runCatching { JSONObject(stored ?: "{}") }.getOrDefault(JSONObject())
        val incoming = runCatching { JSONObject(sent) }.getOrElse { throw Fail(400, "Некорректное значение синхронизации") }
        incoming.keys().forEach { key ->
            val item = incoming.optJSONObject(key) ?: return@forEach
            val at = item.optLong("updatedAt")
            if (at > time(tombstones?.opt(key)) && at >= (merged.optJSONObject(key)?.optLong("updatedAt") ?: Long.MIN_VALUE)) merged.put(key, item)
        }
        return merged.toString()
    }

    /** Merges sent tombstones `{id: ISO or ms}` into the stored ones of [group], keeping the newer time. */
    private fun tombstones(s: SyncState, group: String, sent: JSONObject?): JSONObject {
        val tombs = s.removals.optJSONObject(group) ?: JSONObject().also { s.removals.put(group, it) }
        sent?.keys()?.forEach { id -> if (time(sent.get(id)) >= time(tombs.opt(id))) tombs.put(id, sent.get(id)) }
        return tombs
    }

    private fun snapshot(s: SyncState) = obj("data" to JSONObject(s.data as Map<*, *>), "removals" to s.removals, "version" to s.version)

    private fun syncCall(call: Call, body: (User, SyncState) -> Reply): Reply {
        val user = user(call)
        if ("saved-state-v1" !in call.header("X-Dorvolia-Sync-Features").orEmpty()) throw Fail(400, "Клиент не поддерживает синхронизацию")
        val s = state(user)
        return synchronized(s) { body(user, s) }
    }

    private fun etag(user: User, s: SyncState) = "\"u${user.id}-v${s.version}\""

    fun install() {
        Data.site.getJSONArray("accounts").objects().forEach {
            users[it.getString("email").lowercase()] = User(it.getString("id"), it.getString("email"), it.getString("password"), it.getString("displayName"))
        }
        route("POST", "/api/app/v1/cinema/tv/sessions") { c ->
            if (c.body.optString("platform") != "android_tv") throw Fail(422, "Неизвестная платформа")
            val device = secret(24)
            val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("").chunked(4).joinToString("-")
            pairings[device] = Pairing(code, System.currentTimeMillis() + PAIRING_SECONDS * 1000)
            data(obj("deviceCode" to device, "userCode" to code, "activationUrl" to "https://cinema.example/tv/activate?code=$code",
                "expiresIn" to PAIRING_SECONDS, "pollInterval" to 3))
        }
        route("GET", "/api/app/v1/cinema/tv/sessions/{device}") { c ->
            val pairing = pairings[c.params[0]] ?: throw Fail(404, "Сеанс входа не найден")
            synchronized(pairing) {
                val user = pairing.user
                when {
                    user != null -> data((pairing.token ?: issue(user).also { pairing.token = it }).let { JSONObject(it.toString()) }.put("status", "authorized"))
                    pairing.expiresAt < System.currentTimeMillis() -> data(obj("status" to "expired"))
                    else -> data(obj("status" to "pending", "expiresIn" to (pairing.expiresAt - System.currentTimeMillis()) / 1000))
                }
            }
        }
        // Stands for the phone that opens the activation link: approves the pairing with this user code.
        route("GET", "/tv/activate") { c ->
            val code = c.q("code").uppercase()
            val pairing = pairings.values.firstOrNull { it.userCode == code } ?: throw Fail(404, "Код не найден", plain = true)
            if (pairing.expiresAt < System.currentTimeMillis()) throw Fail(410, "Код устарел", plain = true)
            val user = if (c.q("user").isEmpty()) users.values.first() else users[c.q("user").lowercase()] ?: throw Fail(404, "Нет такой учётной записи", plain = true)
            synchronized(pairing) { if (pairing.user == null) pairing.user = user }
            json(obj("ok" to true, "userCode" to code, "user" to obj("id" to pairing.user!!.id, "displayName" to pairing.user!!.name)))
        }
        route("POST", "/api/app/v1/auth/login") { c ->
            val user = users[c.body.optString("email").trim().lowercase()]?.takeIf { it.password == c.body.optString("password") }
                ?: throw Fail(401, "Неверный e-mail или пароль", plain = true)
            json(issue(user))
        }
        route("POST", "/api/app/v1/cinema/tv/token") { c ->
            val old = c.body.optString("refreshToken")
            // The refresh token rotates; access tokens already issued stay valid until they expire.
            val user = refresh.remove(old) ?: throw Fail(401, "Сессия истекла")
            data(issue(user))
        }
        route("POST", "/api/app/v1/cinema/tv/revoke") { c ->
            val old = c.body.optString("refreshToken")
            refresh.remove(old); access.entries.removeIf { it.value.refresh == old }
            data(JSONObject())
        }
        route("GET", "/api/app/v1/auth/me") { c -> user(c).let { json(obj("id" to it.id, "displayName" to it.name, "email" to it.email)) } }
        route("GET", "/profile/api/localstorage") { c ->
            syncCall(c) { user, s ->
                val tag = etag(user, s)
                if (c.header("If-None-Match") == tag) Reply(304, ByteArray(0), "", mapOf("ETag" to tag))
                else json(snapshot(s), headers = mapOf("ETag" to tag))
            }
        }
        route("PUT", "/profile/api/localstorage") { c ->
            syncCall(c) { user, s ->
                val body = c.body
                val sent = body.optJSONObject("data") ?: throw Fail(400, "Нет данных для синхронизации")
                val removals = body.optJSONObject("removals") ?: JSONObject()
                sent.keys().forEach { key ->
                    val value = sent.get(key) as? String ?: throw Fail(400, "Значение $key должно быть строкой")
                    s.data[key] = when (key) {
                        POSITIONS -> mergeEntries(s.data[key], value, s.removals.optJSONObject(POSITIONS))
                        SAVED -> mergeEntries(s.data[key], value, null)
                        in groups -> {
                            val items = runCatching { JSONArray(value) }.getOrElse { throw Fail(400, "Значение $key должно быть массивом") }
                            val tombs = tombstones(s, key, removals.optJSONObject(key))
                            val idKey = if (key == "dorvolia_favorites" || key == "dorvolia_watch_later") "key" else "id"
                            // A re-added item drops its older tombstone.
                            items.objects().forEach { item -> val id = item.optString(idKey); if (tombs.has(id) && time(item.opt("addedAt")) > time(tombs.opt(id))) tombs.remove(id) }
                            value
                        }
                        else -> value
                    }
                }
                removals.keys().forEach { group -> if (!sent.has(group) && group != POSITIONS) tombstones(s, group, removals.optJSONObject(group)) }
                s.version++
                json(obj("ok" to true), headers = mapOf("ETag" to etag(user, s)))
            }
        }
        route("GET", "/api/app/v1/cinema/progress") { c ->
            val user = user(c)
            val limit = c.int("limit", 200, 1..500)
            val s = state(user)
            val positions = synchronized(s) { runCatching { JSONObject(s.data[POSITIONS] ?: "{}") }.getOrDefault(JSONObject()) }
            val items = positions.keys().asSequence().mapNotNull { key ->
                val file = Data.files[key.substringAfter(':').toLongOrNull() ?: return@mapNotNull null] ?: return@mapNotNull null
                positions.optJSONObject(key)?.optLong("updatedAt")?.let { it to file }
            }.sortedByDescending { it.first }.take(limit).map { (at, file) ->
                obj("fileId" to file.second.fileId, "kind" to file.second.kind, "workId" to file.first.id, "updatedAt" to at, "card" to Data.card(file.first))
            }.toList()
            data(obj("items" to arr(items)))
        }
    }
}
