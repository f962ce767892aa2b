/*
 * Runs the start-of-turn hooks as a system command with no animation: every party first, then
 * every turn perk, then the weather for the current room.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.WeatherManager

class CTurnInit: Command() {
    override var name = "Turn Init"
    override val hasMotion: Boolean
        get() = false
    override var systemCommand = true

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

        if (mc.parties != null) {
            for (party in mc.parties!!) {
                party.onPartyTurnInit()
            }
        }

        if (mc.turnPerks != null && mc.turnPerks!!.size > 0) {
            // Perk iteration is bracketed by begin and end, and each element is null-checked
            // before its hook runs.
            for (perk in mc.turnPerks!!.begin()) {
                perk?.onTurnPerkTurnInit()
            }
            mc.turnPerks!!.end()
        }

        WeatherManager.onTurnInit(mc.currentRoom)
    }

    /**
     * Undo reverses only the perk hooks, reached through Global.mc rather than a passed
     * controller; parties and weather are left as they are.
     */
    override fun undo(): Boolean {
        super.undo()
        if (Global.mc.turnPerks != null && Global.mc.turnPerks!!.size > 0) {
            for (perk in Global.mc.turnPerks!!.begin()) {
                perk?.undoTurnInit()
            }
            Global.mc.turnPerks!!.end()
        }
        return false
    }

    override fun reset() {
    }
}
