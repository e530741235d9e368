/*
 * Converts the per-file progress map to and from its stored JSON text and builds the entry written
 * on each playback save. read skips malformed entries rather than failing. Keys pass through
 * unchanged, so plain file ids and kind-prefixed keys share one format.
 */
package ru.dorvolia.tv.data

import org.json.JSONObject

object TvPlaybackProgressCodec {
    fun read(raw: String?): MutableMap<String, TvFilePosition> {
        val json = runCatching { JSONObject(raw ?: "{}") }.getOrNull() ?: return mutableMapOf()
        val result = mutableMapOf<String, TvFilePosition>()
        json.keys().forEach { key ->
            val fileId = key.substringAfter(':', key).toLongOrNull()
                ?: return@forEach
            if (fileId <= 0) return@forEach
            val value = json.optJSONObject(key) ?: return@forEach
            val seconds = value.optLong("time", -1L)
            val duration = value.optLong("duration", -1L)
            val updatedAt = value.optLong("updatedAt", -1L)
            // Entries lacking time or duration, or with no positive updatedAt, are dropped.
            if (seconds < 0 || duration < 0 || updatedAt <= 0) return@forEach
            // A missing wasStarted is inferred from a positive time or from finished. A
            // non-positive workId and any kind other than audio or video become null.
            result[key] = TvFilePosition(
                timeSeconds = seconds,
                durationSeconds = duration,
                finished = value.optBoolean("finished"),
                wasStarted = value.optBoolean(
                    "wasStarted",
                    seconds > 0 || value.optBoolean("finished")
                ),
                updatedAt = updatedAt,
                workId = value.optLong("workId").takeIf { it > 0 },
                kind = value.optString("kind").takeIf { it == "audio" || it == "video" }
            )
        }
        return result
    }

    fun write(positions: Map<String, TvFilePosition>): String {
        val json = JSONObject()
        positions.forEach { (key, value) ->
            json.put(key, JSONObject().apply {
                put("time", value.timeSeconds)
                put("duration", value.durationSeconds)
                put("finished", value.finished)
                put("wasStarted", value.wasStarted)
                put("updatedAt", value.updatedAt)
                value.workId?.let { put("workId", it) }
                value.kind?.let { put("kind", it) }
            })
        }
        return json.toString()
    }

    fun snapshot(
        positionMs: Long,
        durationMs: Long,
        finished: Boolean,
        workId: Long,
        kind: String,
        updatedAt: Long
    ): TvFilePosition {
        // Example: audio at 125,400 of 600,000 ms for work 5 gives duration 600, which is under
        // 900, so 0 is saved; as video it saves 125.
        val duration = durationMs.coerceAtLeast(0L) / 1_000L
        val position = positionMs.coerceAtLeast(0L) / 1_000L
        // Short audio tracks always start over, except for the listed works
        val saved = if (
            kind == "audio" &&
            workId != 71L && workId != 4_328L &&
            duration >= 1L && duration < 15L * 60L
        ) 0L else position.coerceAtMost(if (duration > 0L) duration else position)
        // wasStarted is set even when the saved time is 0.
        return TvFilePosition(saved, duration, finished, true, updatedAt, workId, kind)
    }
}
