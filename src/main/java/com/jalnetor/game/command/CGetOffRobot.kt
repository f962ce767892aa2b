/*
 * Takes a unit out of its vehicle. applyModelChange looks up a Vehicle perk on the unit and calls
 * getOut on it. If the unit is null or has no such perk, nothing changes. applyMotion plays
 * nothing and finishes at once.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.Model
import com.jalnetor.game.perks.passivePerk.Vehicle

class CGetOffRobot(unit: Model) : Command() {
    override var name: String = "CGetOffRobot"
    override val hasMotion: Boolean = true
    var unit: Model? = unit

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

        val vehicleperk = unit?.findPerk {
            it is Vehicle
        } as? Vehicle


        vehicleperk?.getOut()
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        onCommandDone()
    }

    override fun reset() {
    }

}
