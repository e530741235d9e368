package ru.dorvolia.tv.ui

import org.junit.Assert.assertTrue
import org.junit.Test
import ru.dorvolia.tv.TvAppTest

class ShellTest : TvAppTest() {
    @Test fun splashThenHome() {
        remote.start()
        assertTrue(remote.await("Новинки"))
    }
}
