/*
 * Action card that targets one empty tile in the current room and, once it is accepted, hands the
 * "ltrap" command string to MyCommandExecutor.set. The tile is chosen from the walkable, empty
 * floors that getRange lists.
 */
package com.jalnetor.game.generators

import com.badlogic.gdx.utils.ArrayMap
import com.jalnetor.game.Global
import com.jalnetor.game.MyCommandExecutor
import com.jalnetor.game.generators.CardGenerator.ActionCard
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel

class LightningTrapCard : ActionCard() {
    init {
        name = "lightning_trap"
        shortName = "Ltrap"
        needInput = true
    }

    override fun getRange(): List<FloorModel>? {
        val room = Global.mc.currentRoom ?: return null
        val floors: ArrayMap<Int, FloorModel>? = room.floors ?: return null
        var l = floors!!.entries().asIterable().map { it.value }.toList()
        // Floors qualify only if walkable and with no content; with no room or floor map the
        // result is null.
        l = l.filter { it.isWalkable() && it.content == null }
        return l
    }

    override fun apply(coord: Coord?): Boolean {
        if (coord == null)
            return false
        val model = Global.mc.currentRoom?.get(coord)
        // If no tile is found at the coordinate or the tile is occupied, the negative sound plays
        // and nothing is sent.
        if (model == null||model.content!=null) {
            SoundManager.playSound("negative_blip.wav")
            return false
        }
        SoundManager.playSound("positive_blip.wav")

        MyCommandExecutor.set("ltrap")



        return true
    }
}
