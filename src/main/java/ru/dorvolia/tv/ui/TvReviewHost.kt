/*
 * Shows an in-app review prompt from Compose while the host activity is resumed. TvReviewHost
 * takes the controller from LocalTvReview, holds its visibleOwner lock and calls controller.tick
 * once a second with the elapsed time, the wall-clock time and a readiness check. When tick
 * returns true, it starts runTvReviewFlow in a child coroutine using the Play review manager. Each
 * started attempt reports its outcome through controller.finish, and controller.flush runs when
 * the polling loop stops.
 */
package ru.dorvolia.tv.ui

import android.app.Activity
import android.os.SystemClock
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import ru.dorvolia.tv.data.TvReviewResult

/**
 * The default is null, so TvReviewHost does nothing unless a controller is provided.
 */
internal val LocalTvReview = staticCompositionLocalOf<TvReviewController?> { null }

@Composable
internal fun TvReviewHost(canPresentOnScreen: () -> Boolean) {
    val controller = LocalTvReview.current ?: return
    val activity = LocalActivity.current ?: return
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The long-running effect reads the latest lambda through this state, so a new lambda from the
    // caller does not restart the effect.
    val screenReady = rememberUpdatedState(canPresentOnScreen)
    LaunchedEffect(controller, activity, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The lock is held for the whole resumed period, so a second host using the same
            // controller waits until this loop ends.
            controller.visibleOwner.withLock {
                try {
                    // The first tick comes after one second, and each tick gets the real gap since
                    // the previous one, for example 1003 ms if the delay ran late.
                    var previous = SystemClock.elapsedRealtime()
                    delay(1_000)
                    while (true) {
                        val now = SystemClock.elapsedRealtime()
                        if (controller.tick(now - previous, System.currentTimeMillis(), canPresent(lifecycle, activity, screenReady))) {
                            // UNDISPATCHED runs the attempt at once, up to its first suspension.
                            // The attempt is a child of the resumed scope, so it is cancelled with
                            // it, and polling goes on while it runs.
                            launch(start = CoroutineStart.UNDISPATCHED) {
                                // The result stays DEFERRED when readiness fails before
                                // runTvReviewFlow is entered.
                                var result = TvReviewResult.DEFERRED
                                var passedImpressionGate = false
                                try {
                                    if (canPresent(lifecycle, activity, screenReady)) {
                                        val reviewManager = ReviewManagerFactory.create(activity)
                                        result = runTvReviewFlow(
                                            canPresent = { canPresent(lifecycle, activity, screenReady) },
                                            onStarted = { passedImpressionGate = true },
                                            prepare = { reviewManager.requestReviewFlow().awaitReview() },
                                            present = { reviewInfo -> reviewManager.launchReviewFlow(activity, reviewInfo).awaitReview() }
                                        )
                                    }
                                } catch (cancelled: CancellationException) {
                                    // Once the review flow was launched, a cancellation still counts as completed.
                                    if (passedImpressionGate) result = TvReviewResult.COMPLETED
                                    // Cancellation is rethrown so it keeps propagating, and the
                                    // finally block still reports the result.
                                    throw cancelled
                                } catch (_: Exception) {
                                    // A failed Task surfaced by awaitReview, or any other error,
                                    // is reported as FAILED.
                                    result = TvReviewResult.FAILED
                                } finally {
                                    controller.finish(result, System.currentTimeMillis())
                                }
                            }
                        }
                        previous = now
                        delay(1_000)
                    }
                } finally {
                    // This runs when leaving RESUMED cancels the loop, before the lock is
                    // released.
                    controller.flush()
                }
            }
        }
    }
}

/**
 * Readiness is checked again after prepare, which can take up to 15 seconds. The result is FAILED
 * on timeout or a null prepared value, otherwise COMPLETED once present returns. Exceptions from
 * prepare or present propagate to the caller.
 */
suspend fun <T> runTvReviewFlow(
    canPresent: () -> Boolean,
    onStarted: () -> Unit,
    prepare: suspend () -> T,
    present: suspend (T) -> Unit
): TvReviewResult {
    if (!canPresent()) return TvReviewResult.DEFERRED
    val preparedFlow = withTimeoutOrNull(15_000) { prepare() } ?: return TvReviewResult.FAILED
    if (!canPresent()) return TvReviewResult.DEFERRED
    // After this call, the host counts a cancellation as COMPLETED.
    onStarted()
    present(preparedFlow)
    return TvReviewResult.COMPLETED
}

private fun canPresent(
    lifecycle: Lifecycle,
    activity: Activity,
    screenReady: State<() -> Boolean>
): Boolean {
    // Every condition must hold. Missing root insets count as the keyboard being hidden.
    return screenReady.value() &&
        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
        !activity.isFinishing &&
        !activity.isDestroyed &&
        activity.hasWindowFocus() &&
        ViewCompat.getRootWindowInsets(activity.window.decorView)?.isVisible(WindowInsetsCompat.Type.ime()) != true
}

/**
 * A listener firing after cancellation is ignored, and a failure with no exception becomes
 * IllegalStateException.
 */
private suspend fun <T> Task<T>.awaitReview(): T = suspendCancellableCoroutine { cont ->
    addOnCompleteListener { task ->
        if (!cont.isActive) return@addOnCompleteListener
        if (task.isSuccessful) cont.resume(task.result)
        else cont.resumeWithException(task.exception ?: IllegalStateException("Review unavailable"))
    }
}
