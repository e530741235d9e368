package ru.dorvolia.tv

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import portal.Portal
import java.io.File
import java.time.Duration

/** The first WebView in a window's views: the fund's documents and TvBrowserActivity load pages in one. */
fun webView(view: View): WebView? =
    view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

/** Points the app at the portal replacement before MainActivity starts. */
class PortalRule : ExternalResource() {
    lateinit var url: String
    override fun before() {
        url = Portal.start()
        // A TV has no touch screen: the app runs out of touch mode, so focus shows and keys move it.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        System.setProperty("ru.dorvolia.tv.portal", url)
    }
}

/** MainActivity on a 1920x1080 TV, pointed at the portal replacement, with a remote: the base of the app's tests. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
abstract class TvAppTest {
    protected val portal = PortalRule()
    /** Effects resume on the main thread, as on the TV, and not on the thread that ended their background work. */
    private val effects = StandardTestDispatcher()
    @OptIn(ExperimentalTestApi::class)
    protected val app = createAndroidComposeRule<MainActivity>(effects)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(portal).around(app)
    protected val remote by lazy { TvRemote(app, effects.scheduler) }
}

/**
 * A TV remote for the app under Robolectric: keys go to the top window as the TV would send them, and the
 * screen is read back as its texts. The start (TvStart) and the tests both drive the app through it.
 */
class TvRemote(private val rule: AndroidComposeTestRule<*, MainActivity>, private val effects: TestCoroutineScheduler) {
    private fun topWindow(): View = WindowManagerGlobal.getInstance().windowViews.last { it.isShown }

    /** A TV remote's D-pad: a text field lets go of its arrows for such a device, and not for a virtual one. */
    private val dpad = InputDeviceBuilder.newBuilder().setId(7).setSources(InputDevice.SOURCE_DPAD).build()

    /**
     * Sends a key through the window's own input path, as Android delivers a remote's keys: what no view
     * takes moves focus, into the window when nothing holds it.
     */
    fun key(code: Int, long: Boolean = false) {
        val root = focusTopWindow().viewRootImpl
        val now = SystemClock.uptimeMillis()
        fun send(action: Int, time: Long, repeat: Int = 0, flags: Int = 0) {
            val event = KeyEvent(now, time, action, code, repeat, 0, dpad.id, 0, flags, InputDevice.SOURCE_DPAD)
            Shadow.extract<ShadowInputEvent>(event).setDevice(dpad)
            root.dispatchInputEvent(event)
            ShadowLooper.idleMainLooper()
        }
        send(KeyEvent.ACTION_DOWN, now)
        if (long) {
            rule.mainClock.advanceTimeBy(1_000)
            send(KeyEvent.ACTION_DOWN, now + 1_000, repeat = 1, flags = KeyEvent.FLAG_LONG_PRESS)
        }
        send(KeyEvent.ACTION_UP, SystemClock.uptimeMillis())
        settle()
    }

    /** Types into the focused text field (of the top window, where a dialog is open), replacing what it held. */
    fun type(text: String) {
        rule.onNode(isFocused() and hasSetTextAction()).apply { performTextReplacement(""); performTextInput(text) }
        settle()
    }

    /** Lets time pass: the network answers on its own threads, the UI on the main clock. */
    fun pass(millis: Long) {
        var left = millis
        while (left > 0) {
            Thread.sleep(50); rule.mainClock.advanceTimeBy(50); ShadowLooper.idleMainLooper(); left -= 50
        }
        settle()
    }

    /** Lets [millis] of the app's clock pass at once, as the sync loop's minute: its waits are counted on that clock. */
    fun skip(millis: Long) {
        rule.mainClock.advanceTimeBy(millis)
        settle()
    }

    /** Lets time pass for the whole app: the Android clock too, which the player's thread and the sleep timer follow. */
    fun play(millis: Long) {
        val end = SystemClock.uptimeMillis() + millis
        while (SystemClock.uptimeMillis() < end) {
            // pass moves the Android clock a little (its settling), so each step tops it up to 50 ms.
            val step = SystemClock.uptimeMillis() + 50
            pass(50)
            (minOf(step, end) - SystemClock.uptimeMillis()).takeIf { it > 0 }?.let { ShadowSystemClock.advanceBy(Duration.ofMillis(it)) }
        }
    }

    /** Lets the splash pass and puts off the update offer that the replacement's newer release brings. */
    fun start() {
        pass(3_500)
        if (await("Позже", 5_000)) { key(KeyEvent.KEYCODE_BACK) }
    }

    fun settle() {
        repeat(4) { Thread.sleep(20); effects.runCurrent(); ShadowLooper.idleMainLooper(); rule.waitForIdle() }
        focusTopWindow()
    }

    /** As the window manager does, the top window holds the window focus that keys go to; a closed dialog hands it back. */
    private fun focusTopWindow(): View = topWindow().also { top ->
        WindowManagerGlobal.getInstance().windowViews.filter { it.isShown && it.hasWindowFocus() != (it == top) }
            .forEach { it.viewRootImpl.windowFocusChanged(it == top) }
        ShadowLooper.idleMainLooper()
    }

    /** Waits, in real time, for a text to show. */
    fun await(text: String, millis: Long = 10_000): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            if (texts().any { text in it }) return true
            pass(100)
        }
        return false
    }

    /** The texts on screen, top window last; the focused element's text marked with ▸. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        var mark = false
        fun SemanticsNode.focused() = config.getOrNull(SemanticsProperties.Focused) == true
        fun SemanticsNode.focusBelow(): Boolean = children.any { it.focused() || it.focusBelow() }
        fun walk(node: SemanticsNode) {
            if (node.focused() && !node.focusBelow()) mark = true
            val text = listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
                .plus(node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text })
                .plus(node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
                .filter { it.isNotBlank() }.joinToString(" ")
            if (text.isNotEmpty()) { out += (if (mark) "▸ " else "") + text; mark = false }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::walk)
        return out
    }

    /** The Intents the app has started since the last call: the TV's browser or installer would open them. */
    fun startedIntents(): List<Intent> {
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        return generateSequence { app.nextStartedActivity }.toList()
    }

    /** The screen as a PNG: the activity's window, with any dialog drawn centred over it. */
    fun shot(file: File) {
        val bitmap = screen()
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The screen as drawn: the activity's window, with any dialog centred over it. */
    fun screen(): Bitmap {
        val windows = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }
        val screen = windows.first()
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.forEach { window ->
            canvas.save()
            canvas.translate((screen.width - window.width) / 2f, (screen.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }
}
