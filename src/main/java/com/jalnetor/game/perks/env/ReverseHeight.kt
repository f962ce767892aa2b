/*
 * Room perk that mirrors the heights of a room's walkable floors, so high floors become low and
 * low ones become high. Attach applies every floor's offset in one parallel command and then
 * updates the water. It keeps the floors and their offsets so that detach can apply the negated
 * offsets the same way.
 */
package com.jalnetor.game.perks.env

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.command.CChangeFloorHeight
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CUpdateWater
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.perks.Perk

class ReverseHeight: Perk() {
    override var perkType = EPerkType.Env
    override var statusEffectType = EStatusEffectType.None
    @VersionFieldSerializer.Since(251224)
    var heights: HashMap<FloorModel, Int>? = null
    var floors: List<FloorModel>? = null

    init {
        name = "InvertHeight"
        targetType = ETargetType.ERoomTarget
    }

    override fun onAttached(room: Room) {
        super.onAttached(room)

        roomAttached?.let { room ->
            floors = room.floors.values()
                .filter {it.isWalkable()}
            val bottom = RoomGenerator.bottomHeightStep
            // The fold starts at 1, so the highest step is never taken as below 1; e.g. steps 2, 5
            // and 3 give 5.
            val highestFloorStep = floors!!.fold(1) { acc, next -> if (next.modelHeight.hStep>acc) next.modelHeight.hStep else acc}
            heights = HashMap()
            CParallel().let { p ->
                floors?.forEach {floor ->
                    // offset that mirrors the floor's step between the bottom step and the highest one
                    val h = (highestFloorStep+bottom)-floor.modelHeight.hStep*2
                    // Example: with a bottom step of 1 and a highest step of 5, a floor at step 5
                    // gets 6-10 = -4 and ends at 1, and a floor at step 2 gets +2 and ends at 4.
                    heights?.put(floor, h)
                    p.addCommand(CChangeFloorHeight(floor, h, false))
                }
                Global.cm.runCommands(p, CUpdateWater())
            }
        }
    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)

        CParallel().let { p ->
            floors?.forEach { floor ->
                p.addCommand(CChangeFloorHeight(floor, heights?.get(floor)?.let { -it }, false))
            }

            Global.cm.runCommands(p, CUpdateWater())
        }
    }
}
