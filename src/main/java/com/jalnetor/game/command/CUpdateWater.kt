/*
 * Recomputes water in Global.mc's current room, skipping it when there is no room, and finishes
 * its motion step at once.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController

class CUpdateWater : Command() {
    override val hasMotion: Boolean
        get() = true
    override var name = "UpdateWater"

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        Global.mc.currentRoom?.updateWater()
    }

    /**
     * Signals completion without calling super or playing any animation.
     */
    override fun applyMotion(cm: CommandManager) {
        onCommandDone()
    }

    override fun reset() {
    }
}
