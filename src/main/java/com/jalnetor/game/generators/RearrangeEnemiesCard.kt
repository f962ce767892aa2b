/*
 * Reforms every party in the current room into an enemy formation around the room's start position
 * floor, facing opposite the direction given by the room's fromDoorIndex. Nothing is rearranged
 * when the room has no start position floor.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.generators.CardGenerator.ActionCard
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir

class RearrangeEnemiesCard : ActionCard() {

    override var needInput = false
    override var name = "rearrange_enemies"

    override var shortName = "R3ng"
    override fun apply(coord: Coord?): Boolean {
        Global.mc.currentRoom?.let{
            it.startPositionFloor?.let{f->
                val dir = ModelDir[it.fromDoorIndex].opposite()
                it.parties.forEach{p-> p.setEnemyFormation(it, f, dir, matchView = true)}
            }
        }
        return false
    }

    override fun getApplyRegion(coord: Coord?): List<FloorModel>? {
        return CardGenerator.getNotPlayerMembers(Global.mc.currentRoom)
    }
}
