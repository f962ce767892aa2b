package com.jalnetor.game

import com.jalnetor.game.screens.MenuScreen
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest {
    @Test
    fun startsToTheMenu() {
        Headless.game { assertTrue(Global.game.screen is MenuScreen) }
    }
}
