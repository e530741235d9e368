/*
 * Runs the app interactively. A single test starts MainActivity through TvAppTest's rules, then
 * reads remote-control commands from standard input until input ends or the user types quit. Each
 * command drives TvRemote to press keys, type text or let time pass, and the screen's texts are
 * printed after every command. show also does the launcher's work: it drains the Intents started
 * since the last print, builds TvBrowserActivity itself when one targets it, and tears that
 * activity down once it finishes. browser holds that activity between commands.
 */
package ru.dorvolia.tv

import android.view.KeyEvent
import android.view.WindowManagerGlobal
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * The start (build/start.sh): MainActivity on a 1920x1080 TV, pointed at the portal replacement, with a remote
 * control on standard input, one command a line. After each command it prints the texts on screen.
 */
class TvStart : TvAppTest() {
    /**
     * Command words mapped to key codes. Only a line's first word is looked up here; "long ok" is
     * matched as a whole line before this map.
     */
    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK, "menu" to KeyEvent.KEYCODE_MENU,
        "play" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "stop" to KeyEvent.KEYCODE_MEDIA_STOP,
        "ff" to KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "rew" to KeyEvent.KEYCODE_MEDIA_REWIND,
        "next" to KeyEvent.KEYCODE_MEDIA_NEXT, "prev" to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
    )

    /** TvBrowserActivity, when the app opens it: Robolectric starts no activity of itself. */
    private var browser: ActivityController<TvBrowserActivity>? = null

    @Test
    fun start() {
        // A TV with no browser app: a VIEW Intent then finds no activity, and the app falls back to its own browser.
        if (System.getenv("TV_NO_BROWSER") == "1") shadowOf(app.activity.application).checkActivities(true)
        println("portal: ${portal.url}  (approve a pairing code: curl --cacert target/portal/server.pem '${portal.url}/tv/activate?code=CODE')")
        println("commands: ${keys.keys.joinToString(" ")}, long ok, type TEXT, wait SECONDS, shot [NAME], quit")
        remote.pass(500)
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> "); System.out.flush()
            val line = input.readLine()?.trim() ?: break
            // Splits at the first space only, so "type" keeps any spaces in its text. A one-word
            // line gets an empty argument: "wait" becomes ("wait", "").
            val (command, argument) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when {
                line.isEmpty() -> continue
                command == "quit" -> break
                // Checked before the keys lookup, because its first word "long" is not a key and
                // the whole line must match.
                line == "long ok" -> remote.key(KeyEvent.KEYCODE_DPAD_CENTER, long = true)
                command in keys -> remote.key(keys.getValue(command))
                command == "type" -> remote.type(argument)
                // Seconds may be fractional, and a missing or unreadable number means one second:
                // "wait 2.5" plays 2500 ms. play moves the Android clock as well as the app's.
                command == "wait" -> remote.play(((argument.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                // An empty name writes screen.png, so each bare shot replaces the one before.
                command == "shot" -> File("target/screens/${argument.ifEmpty { "screen" }}.png").also {
                    remote.shot(it); println("screen: ${it.absolutePath}")
                }
                else -> { println("?"); continue }
            }
            show()
            // Once the activity is finishing, no further command can reach it, so the loop ends.
            if (app.activity.isFinishing) { println("the app has closed"); break }
        }
    }

    private fun show() {
        // A browser the app has finished is taken through pause, stop and destroy, then dropped.
        // settle then lets window focus return to the activity's window.
        browser?.takeIf { it.get().isFinishing }?.let { it.pause().stop().destroy(); browser = null; remote.settle() }
        // Drains the started Intents, so each one is acted on and printed in one call only.
        val intents = remote.startedIntents()
        intents.firstOrNull { it.component?.className == TvBrowserActivity::class.java.name }?.let {
            // Built and set up here from the very Intent the app sent, since Robolectric starts no
            // activity. pass(500) lets it settle before the texts are read.
            browser = Robolectric.buildActivity(TvBrowserActivity::class.java, it).setup(); remote.pass(500)
        }
        println("----"); remote.texts().forEach(::println)
        // For each visible WebView, prints its last loaded URL, or the base URL of data it loaded
        // directly.
        WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.mapNotNull(::webView)
            .forEach { println("webview: ${shadowOf(it).lastLoadedUrl ?: shadowOf(it).lastLoadDataWithBaseURL?.baseUrl}") }
        intents.forEach { println("intent: ${it.action ?: ""} ${it.dataString ?: ""} ${it.component?.className ?: ""} ${it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) } ?: ""}") }
    }
}
