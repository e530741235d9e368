package ru.dorvolia.tv

import android.view.KeyEvent
import org.junit.Test
import java.io.File

/**
 * The start (build/start.sh): MainActivity on a 1920x1080 TV, pointed at the portal replacement, with a remote
 * control on standard input, one command a line. After each command it prints the texts on screen.
 */
class TvStart : TvAppTest() {
    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK, "menu" to KeyEvent.KEYCODE_MENU,
        "play" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "stop" to KeyEvent.KEYCODE_MEDIA_STOP,
        "ff" to KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "rew" to KeyEvent.KEYCODE_MEDIA_REWIND,
        "next" to KeyEvent.KEYCODE_MEDIA_NEXT, "prev" to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
    )

    @Test
    fun start() {
        println("portal: ${portal.url}  (approve a pairing code: curl --cacert target/portal/server.pem '${portal.url}/tv/activate?code=CODE')")
        println("commands: ${keys.keys.joinToString(" ")}, long ok, type TEXT, wait SECONDS, shot [NAME], quit")
        remote.pass(500)
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> "); System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val (command, argument) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when {
                line.isEmpty() -> continue
                command == "quit" -> break
                line == "long ok" -> remote.key(KeyEvent.KEYCODE_DPAD_CENTER, long = true)
                command in keys -> remote.key(keys.getValue(command))
                command == "type" -> remote.type(argument)
                command == "wait" -> remote.pass(((argument.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                command == "shot" -> File("target/screens/${argument.ifEmpty { "screen" }}.png").also {
                    remote.shot(it); println("screen: ${it.absolutePath}")
                }
                else -> { println("?"); continue }
            }
            show()
            if (app.activity.isFinishing) { println("the app has closed"); break }
        }
    }

    private fun show() {
        println("----"); remote.texts().forEach(::println)
        remote.startedIntents().forEach { println("intent: ${it.action ?: ""} ${it.dataString ?: ""} ${it.component?.className ?: ""} ${it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) } ?: ""}") }
    }
}
