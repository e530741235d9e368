// Stand-in replacement of the app's backend for the start and tests: generated media files (PNG posters, WAV tones, WebVTT) and the release APK.
package portal

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import portal.Portal.route

object Media {
    private val cache = ConcurrentHashMap<String, ByteArray>()

    /** A solid poster in the item's colour with a lighter lower band (2:3 for works and authors, else 16:9). */
    fun png(key: String): ByteArray = cache.getOrPut("png:$key") {
        val color = Color.decode(Data.colors[key] ?: throw Fail(404, "Нет изображения"))
        val (w, h) = if (key.startsWith("work-") || key.startsWith("author-")) 160 to 240 else 320 to 180
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val band = color.brighter().rgb
        for (y in 0 until h) for (x in 0 until w) image.setRGB(x, y, if (y > h * 3 / 4) band else color.rgb)
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** PCM 16-bit mono WAV: a tone whose pitch follows the file id, for the track's length. */
    fun wav(fileId: Long, seconds: Int, rate: Int): ByteArray = cache.getOrPut("wav:$fileId:$rate") {
        val samples = seconds * rate
        val pitch = 220.0 + (fileId % 12) * 40.0
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) {
            val fade = minOf(1.0, i / (rate * 0.05), (samples - i) / (rate * 0.05))
            buffer.putShort((sin(2 * PI * pitch * i / rate) * 8000 * fade).toInt().toShort())
        }
        buffer.array()
    }

    /** WebVTT cues every two seconds over the track. */
    fun vtt(track: Track, lang: String): String = buildString {
        append("WEBVTT\n\n")
        for ((n, start) in (0 until track.seconds step 2).withIndex()) {
            val end = minOf(start + 2, track.seconds)
            append("%d\n00:00:%02d.000 --> 00:00:%02d.000\n".format(n + 1, start, end))
            append(if (lang == "ru") "${track.title} — фрагмент ${n + 1}\n\n" else "${track.title} — part ${n + 1}\n\n")
        }
    }

    /** Serves bytes, honouring a single `Range: bytes=a-b` request. */
    private fun ranged(call: Call, bytes: ByteArray, type: String): Reply {
        val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(call.header("Range").orEmpty())
            ?: return Reply(200, bytes, type, mapOf("Accept-Ranges" to "bytes"))
        val (a, b) = range.destructured
        val start = if (a.isEmpty()) (bytes.size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0) else a.toInt()
        val end = if (a.isEmpty() || b.isEmpty()) bytes.size - 1 else minOf(b.toInt(), bytes.size - 1)
        if (start >= bytes.size || start > end) return Reply(416, ByteArray(0), type, mapOf("Content-Range" to "bytes */${bytes.size}"))
        return Reply(206, bytes.copyOfRange(start, end + 1), type, mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $start-$end/${bytes.size}"))
    }

    fun install() {
        route("GET", "/files/poster/{key}.png") { c -> Reply(200, png(c.params[0]), "image/png", mapOf("Cache-Control" to "max-age=3600")) }
        for (kind in listOf("audio", "video")) route("GET", "/files/$kind/{file}.wav") { c ->
            val (_, track) = Data.files[c.id()]?.takeIf { it.second.kind == kind } ?: throw Fail(404, "Файл не найден")
            ranged(c, wav(track.fileId, track.seconds, if (c.q("q") == "low") 11025 else 22050), "audio/wav")
        }
        route("GET", "/files/subs/{file}.{lang}.vtt") { c ->
            val (_, track) = Data.files[c.id()] ?: throw Fail(404, "Файл не найден")
            if (c.params[1] !in track.subs) throw Fail(404, "Субтитры не найдены")
            Reply(200, vtt(track, c.params[1]).toByteArray(), "text/vtt; charset=utf-8")
        }
        route("GET", "/files/docs/{name}.html") { c ->
            Reply(200, (Site.document(c.params[0]) ?: throw Fail(404, "Документ не найден")).toByteArray(), "text/html; charset=utf-8")
        }
        route("GET", "/files/release.apk") { c ->
            ranged(c, Site.apkBytes() ?: throw Fail(404, "Обновление не найдено"), "application/vnd.android.package-archive")
        }
    }
}
