/*
 * Action card that needs no target: it adds two temporary, player-controlled Footman units at the
 * party's mean level, then re-places the whole party in the current room. Every member is removed
 * and set again from the direction of the door the room was entered by, with teleport arrival, and
 * their views are then synced.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.generators.CardGenerator.ActionCard
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.view.FloorView

class ReinforcementDefenderCard : ActionCard() {
    init {
        name = "reinforcement_defender"
        shortName = "Defend"
        needInput = false
    }


    override fun apply(coord: Coord?): Boolean {
        val room = Global.mc.currentRoom ?: return false
        val level = Global.mc.playerParty?.meanLevel
        // Both units are flagged noCount and temporal; the safe calls skip these flags if
        // createUnit returns null.
        val uf = UnitGenerator.createUnit("Footman", level, true)
        uf?.controlled = EControlled.PLAYER
        uf?.noCount=true
        uf?.temporal=true
        val uf2 = UnitGenerator.createUnit("Footman", level, true)
        uf2?.controlled = EControlled.PLAYER
        uf2?.noCount=true
        uf2?.temporal=true
        Global.mc.playerParty?.addMember(uf)
        Global.mc.playerParty?.addMember(uf2)
        val des=ModelDir.get(room.fromDoorIndex)
        // Spawn markers are cleared before the party is re-placed and then turned on for the
        // positions the room reports afterwards.
        room.playerPositions?.forEach {
            (it.view as? FloorView)?.isSpawningPosition=false
        }
        // Re-place the whole party so the new members get spawn positions
        Global.mc.playerParty?.members?.forEach {
            it.removeFromRoom()
        }
        room.setPlayerParty(Global.mc.playerParty,des.ordinal,Room.EArriveType.ETeleport,true)
        Global.mc.playerParty?.members?.forEach {
            it.matchView()
        }
        room.playerPositions?.forEach {
            (it.view as? FloorView)?.isSpawningPosition=true
        }

        return true
    }

}
