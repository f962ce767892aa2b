/*
 * Flips the global info mode on each call, making the given button flicker while the mode is on
 * and resetting it to white without flicker when off; always returns true.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.graphics.Color
import com.jalnetor.game.Global
import com.jalnetor.game.UI.UnitButton

internal class InfoButtonToggle(private val button: UnitButton) : () -> Boolean {
    override fun invoke(): Boolean {
        Global.infoMode = !Global.infoMode
        if (Global.infoMode) button.flicker = true else {
            button.flicker = false
            button.color = Color.WHITE
        }
        return true
    }
}
