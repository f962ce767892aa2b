/*
 * Floods a room while attached by lowering its low floors and switching on its water, and undoes
 * both on detach. Attaching remembers the room's previous water flag and collects the affected
 * floors once. Detach reuses that same list, so exactly those floors get their height reset.
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.Global
import com.jalnetor.game.command.CChangeFloorHeight
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CUpdateWater
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.perks.Perk

class Flood : Perk(){
    override var perkType = EPerkType.Env
    var floors: List<FloorModel>? = null
    var hasWaterBefore = false

    init {
        name = "Flood"
        targetType = ETargetType.ERoomTarget
    }

    override var statusEffectType = EStatusEffectType.None

    override fun onAttached(room: Room) {
        super.onAttached(room)
        roomAttached?.apply {
            // The old water flag is kept so that detach can put it back.
            hasWaterBefore = hasWell
            hasWell = true
            this@Flood.floors = floors.values().toList()
                .filter { it.isWalkable() || it.modelHeight.hStep == 1 }
            val commands = CParallel().apply {
                this@Flood.floors?.forEach {
                    addCommand(CChangeFloorHeight(
                        it,
                        -1,
                        false
                    ).apply {
                        // Lowering is bounded by the generator's bottom height step.
                        minHeight = RoomGenerator.bottomHeightStep
                    })
                }
            }
            // The height changes run together first, then the water is updated.
            Global.cm.runCommands(
                commands,
                CUpdateWater(),
            )
        }
    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)

        val commands = CParallel().apply {
            // The water flag is restored as the command batch is built, before any height change
            // runs.
            roomAttached?.hasWell = hasWaterBefore
            floors?.forEach {
                addCommand(
                    CChangeFloorHeight(
                        it,
                        null,
                        false
                    )
                )
            }
        }

        Global.cm.runCommands(
            commands,
            CUpdateWater()
        )

    }
}
