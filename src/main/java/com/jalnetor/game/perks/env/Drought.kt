/*
 * Dries out a room. On attach it saves and clears the well and waterfall flags, snapshots the
 * room's floors, and reruns their height changes. On detach it restores both flags and reruns the
 * same commands on the snapshot floors.
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.Global
import com.jalnetor.game.command.CChangeFloorHeight
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CUpdateWater
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.perks.Perk

class Drought : Perk() {
  init {
    name = "Drought"
    targetType = ETargetType.ERoomTarget
  }

  var floors: List<FloorModel>? = null
  override var statusEffectType = EStatusEffectType.None
  override var perkType = EPerkType.Env
  var hasWaterBefore = false
  var hasWaterFallBefore = false

  override fun onAttached(room: Room) {
    super.onAttached(room)
    roomAttached?.apply {
        hasWaterBefore = hasWell
        hasWaterFallBefore = hasWaterfall
        hasWell = false
        hasWaterfall = false
        // Copies the floors into a list so that detach works on the same floors.
        this@Drought.floors = this.floors.values().toList()
      val parallel = CParallel()
      // Each floor change skips its own water update, and the single CUpdateWater run after the
      // parallel batch updates the water once.
      this@Drought.floors!!.forEach { parallel.addCommand(CChangeFloorHeight(it, updateWater = false)) }
      Global.cm.runCommands(parallel, CUpdateWater())
    }
  }

  override fun onDettached(attached: Model?) {
    super.onDettached(attached)
    val parallel = CParallel()
    roomAttached?.apply {
      hasWell = hasWaterBefore
      hasWaterfall = hasWaterFallBefore
    }
    floors?.forEach { parallel.addCommand(CChangeFloorHeight(it, updateWater = false)) }
    Global.cm.runCommands(parallel, CUpdateWater())
  }
}
