package ru.dorvolia.tv.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.CinemaProgress
import ru.dorvolia.tv.data.PosterUrlPolicy

@Composable
internal fun PosterCard(
    card: CinemaCard,
    open: (CinemaCard) -> Unit,
    modifier: Modifier = Modifier.width(181.dp),
    onLongClick: (() -> Unit)? = null,
) {
    // Keyed on card.id so the focus flag resets when this slot shows another card.
    var focused by remember(card.id) { mutableStateOf(false) }
    val posterShape = RoundedCornerShape(12.dp)
    // A progress value on the card itself wins over the LocalTvProgress entry for its id.
    val progress = card.progress ?: LocalTvProgress.current[card.id]
    val materialMenu = LocalTvMaterialMenu.current
    BoxWithConstraints(
        modifier = modifier
            .testTag("tv-work-${card.id}")
            .tvFocusTreatment(focused, TvFocusKind.POSTER)
            .onFocusChanged { focused = it.isFocused }
            .tvCombinedClickable({ open(card) }, { onLongClick?.invoke() ?: materialMenu(card) }),
    ) {
        // The 1.5 factor matches the 2:3 poster. At the default 181dp width the card is 181 * 1.5
        // + 132 = 403.5dp tall.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // Fixed height keeps every card the same size.
                .height(maxWidth * 1.5f + TvPosterCaptionHeight)
                .padding(3.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .clip(posterShape)
                    .background(TvStyle.raised),
                contentAlignment = Alignment.Center,
            ) {
                RemotePoster(card.imageUrl)
                if (progress != null) {
                    TvPosterProgress(progress, Modifier.align(Alignment.BottomCenter))
                }
                // The letter placeholder appears only when there is no url. A failed load leaves
                // the box empty.
                if (card.imageUrl == null) {
                    Text("П", color = accent, fontSize = 52.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(11.dp))
            Text(
                text = when {
                    card.hasVideo -> "ВИДЕО"
                    card.hasAudio -> "АУДИО"
                    else -> "МАТЕРИАЛ"
                },
                color = accent,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = TvFonts.menu,
                letterSpacing = 1.2.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = card.title,
                color = TvStyle.text,
                fontSize = when { card.title.length > 90 -> 13.sp; card.title.length > 55 -> 14.sp; else -> 15.sp },
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp,
                maxLines = 4,
                minLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Pushes the subtitle to the bottom, so subtitles line up across cards.
            Spacer(Modifier.weight(1f))
            Text(
                text = card.subtitle.orEmpty(),
                color = TvStyle.muted,
                fontSize = 11.sp,
                lineHeight = 15.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

private val posterCache = PosterCache()
/**
 * This is a state map so that PosterImage recomposes and hides the spinner once a failure is
 * recorded.
 */
private val posterFailures = mutableStateMapOf<String, Boolean>()
private val ink: Color get() = TvStyle.background
private val mist: Color get() = TvStyle.text
private val accent: Color get() = TvStyle.gold
internal val TvPosterCaptionHeight = 132.dp

@Composable
internal fun rememberPosterBitmap(url: String?): State<Bitmap?> =
    produceState<Bitmap?>(initialValue = null, key1 = url) {
        // produceState keeps its value across key changes, so it is cleared here. Otherwise the
        // previous url's bitmap would stay visible while the new one loads.
        value = null
        if (url == null) return@produceState
        // Forget an earlier failure so the poster is tried again.
        posterFailures.remove(url)
        // Use the cached bitmap when present; otherwise load it off the main thread.
        value = posterCache.get(url) ?: withContext(Dispatchers.IO) {
            loadPosterBitmap(url)?.also { posterCache.put(url, it) }
        }
        // Remember the failure, keeping at most 128 entries.
        if (value == null) {
            // One key is dropped before adding, so the map never exceeds 128 entries.
            if (posterFailures.size >= 128) {
                posterFailures.keys.firstOrNull()?.let(posterFailures::remove)
            }
            posterFailures[url] = true
        }
    }

@Composable
internal fun PosterImage(bitmap: Bitmap?, url: String?) {
    // With a bitmap the poster is drawn. With a url and no recorded failure a spinner is shown.
    // Otherwise nothing covers the raised background.
    if (bitmap != null) Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    ) else if (url != null && posterFailures[url] != true) Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            Modifier.size(20.dp),
            color = TvStyle.muted.copy(alpha = 0.35f),
            strokeWidth = 1.5.dp,
        )
    }
}

@Composable
internal fun RemotePoster(url: String?) {
    val bitmap by rememberPosterBitmap(url)
    PosterImage(bitmap, url)
}

private fun loadPosterBitmap(value: String): Bitmap? {
    // Redirects are followed by hand, at most three, and each target is
    // checked by PosterUrlPolicy before it is opened.
    var connection: HttpURLConnection? = null
    return try {
        var uri = PosterUrlPolicy.initial(value) ?: return null
        var redirectIndex = 0
        while (true) {
            if (redirectIndex >= 4) return null
            val current = (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                instanceFollowRedirects = false
            }
            connection = current
            val responseCode = current.responseCode
            if (responseCode in listOf(
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER,
                    307,
                    308,
                )
            ) {
                if (redirectIndex == 3) return null
                uri = PosterUrlPolicy.redirect(uri, current.getHeaderField("Location")) ?: return null
                // The redirect response is closed here because `connection` is overwritten next,
                // and the finally block only disconnects the last connection opened.
                current.disconnect()
                redirectIndex++
                continue
            }
            if (responseCode !in 200..299) return null
            // contentLength is -1 when the header is absent, so this check passes and the read
            // loop enforces the limit instead.
            if (current.contentLength > 4_000_000) return null
            val contentType = current.contentType
            // A missing Content-Type is accepted. Bytes that are not an image fail the bounds
            // check after decoding.
            if (contentType != null && !contentType.startsWith("image/", ignoreCase = true)) return null
            break
        }

        // After the loop `connection` holds the accepted response, which is always the last one
        // opened.
        val fetched = connection ?: return null
        val bytes = fetched.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // Content-Length may be missing, so the size limit is also
                // enforced while reading.
                if (total > 4_000_000) return null
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A bounds-only decode fills just outWidth and outHeight. A non-positive size means the
        // bytes are not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Downsample until neither edge exceeds 1200 pixels.
        var sample = 1
        // For example, 3000x4500 gives sample 1 (4500 > 1200), then 2 (2250 > 1200), then 4 (1125
        // and 750), so the result is 1125x750 pixels.
        while (bounds.outWidth / sample > 1_200 ||
            bounds.outHeight / sample > 1_200
        ) sample *= 2
        val decoding = BitmapFactory.Options().apply { inSampleSize = sample }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decoding)
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the calling coroutine is not turned into a null result by
        // the generic catch below.
        throw e
    } catch (e: OutOfMemoryError) {
        // OutOfMemoryError is an Error, not an Exception, so it is caught on its own. An oversized
        // decode then yields no poster instead of a crash.
        null
    } catch (e: Exception) {
        null
    } finally {
        try {
            connection?.disconnect()
        } catch (e: Exception) {
        }
    }
}

/**
 * This inverts the card height formula. For example, a 500dp height with 40dp reserved gives (500
 * - 132 - 40) / 1.5 ≈ 218.7dp, which is clamped to 154dp.
 */
internal fun tvRailPosterWidth(height: Dp, reservedHeight: Dp): Dp =
    ((height - TvPosterCaptionHeight - reservedHeight) / 1.5f).coerceIn(96.dp, 154.dp)
