/*
 * Silences every unit in every party, the player's own included, needs no target tile, and is
 * unavailable in boss and final boss rooms.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.perks.statusEffects.magNerfs.Silence

class SylphCard : CardGenerator.ActionCard() {
    override var name        : String  = "sylph"
    override var shortName   : String = "Sylph"
    override var needInput   : Boolean = false

    override fun isAvailable(showMessage: Boolean): Boolean {
        val room = Global.mc.currentRoom

        return !room?.type.equalsAmong(DungeonFloorGenerator.RoomInfo.ERoomType.BOSS, DungeonFloorGenerator.RoomInfo.ERoomType.FINAL_BOSS)
    }


    override fun apply(coord : Coord?) : Boolean {
        Global.mc.parties?.forEach { party ->
            party.members.forEach { unit ->
                val perk = Silence()
                perk.perkType = Perk.EPerkType.StatusEffect
                perk.duration = -1
                perk.removeAfterBattle = true

                unit!!.addPerk(perk)
            }
        }

        return true
    }

    override fun getApplyRegion(coord : Coord?) : List<FloorModel>? = CardGenerator.getMembers(Global.mc.currentRoom)
}
