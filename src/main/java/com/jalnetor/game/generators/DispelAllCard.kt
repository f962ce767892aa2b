/*
 * Card effect that, with no player input, gives each party member a level-2 and each enemy a
 * level-1 DebuffResistUp perk tied to the battle. It then runs one parallel command that strips
 * both negative and positive magic perks from all of them. The highlighted region is the room's
 * members as reported by CardGenerator.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CRemovePerk
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel

class DispelAllCard : CardGenerator.ActionCard() {
    override var name = "dispel_all"
    override var shortName="Dispel"
    override var needInput = false
    override fun apply(coord: Coord?): Boolean {
        // Each CRemovePerk clears both kinds of magic perk; the enemy list below is built the same
        // way.
        val commands = Global.mc.currentParty?.members?.map { CRemovePerk(it).also { it.removeNegaMagic = true; it.removePosiMagic = true } }
        val commands2 = Global.mc.currentParty?.getEnemies()?.map { CRemovePerk(it).also { it.removeNegaMagic = true; it.removePosiMagic = true } }
        val command = CParallel()
        commands?.forEach {
            command.addCommand(it)
        }
        // The resist perks are added directly, not through the command, so they are in place
        // before the removal command runs at the end.
        Global.mc.currentParty?.members?.forEach {
            val perk = PerkGenerator.createPerk("DebuffResistUp", 2)
            perk?.removeAfterBattle = true
            perk?.duration = -1
            it.addPerk(perk)
        }
        Global.mc.currentParty?.getEnemies()?.forEach {
            val perk = PerkGenerator.createPerk("DebuffResistUp",1)
            perk?.removeAfterBattle = true
            perk?.duration = -1
            it.addPerk(perk)
        }

        commands2?.forEach {
            command.addCommand(it)
        }
        // Member and enemy removals run together as one command; the card reports success even
        // when there is no party.
        Global.cm.runCommand(command)
        return true
    }

    override fun getApplyRegion(coord: Coord?): List<FloorModel>? {
        val region = CardGenerator.getMembers(Global.mc.currentRoom)
        return region
    }
}
