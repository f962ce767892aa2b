/*
 * Lets the player pick an empty tile in the current room for a fire trap, passed on as the "ftrap"
 * command; getRange lists candidate tiles and apply checks the tap.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.MyCommandExecutor
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Room

class FireTrapCard : CardGenerator.ActionCard() {
    override var name        : String = "fire_trap"
    override var shortName   : String = "Ftrap"
    override var needInput: Boolean = true


    override fun apply(coord : Coord?) : Boolean {
        if (coord != null) {
            val room : Room? = Global.mc.currentRoom
            val tile : FloorModel? = room?.get(coord)
            // apply only needs the tile to exist and be empty, while getRange also requires it to
            // be walkable.
            if (tile != null &&
                tile.content == null) {
                SoundManager.playSound("positive_blip.wav")
                MyCommandExecutor.set("ftrap")
                return true
            } else {
                SoundManager.playSound("negative_blip.wav")
            }
        }
        // A null coord or a missing tile returns false without any sound.
        return false
    }
    override fun getRange() : List<FloorModel>? {
        val room = Global.mc.currentRoom
        if (room != null) {
            return room.floors?.map { it.value }?.filter {
                it.isWalkable() && it.content == null
            }
        }
        return null
    }



}
