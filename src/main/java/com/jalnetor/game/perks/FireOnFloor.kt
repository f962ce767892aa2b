/*
 * Models fire burning on a floor tile: it damages whatever stands there, spreads to nearby grass
 * and burns the grass away when it expires. On attach, water removes it, and a puddle removes it
 * and also clears the floor terrain. Otherwise it shows flames and deals initial damage, unless
 * the room's climate is rain or snow, which queues its removal. At each turn end it queues damage
 * and, unless it was just spread, adds new derived FireOnFloor perks to the floors gathered by
 * updateNearFloors. showArea and clearArea use the same nearFloors list to set and reset the fire
 * selector.
 */
package com.jalnetor.game.perks

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.command.CRemovePerk
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.TerrainModel
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.view.FloorView

class FireOnFloor : Perk() {
    override var name = "FireOnFloor"
    override var perkType: EPerkType = EPerkType.Env
    /**
     * Damage queued at every turn end and on each unit arrival; like initDmgInfo, it is marked
     * derived.
     */
    var dmgInfo = StatChangeInfo().apply {
        statChangeType = EStatChangeType.Damaging
        dmgType = EDmgType.Fire
        amountType = AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP
        accuracy = 100
        amount = 5
        amountPercent = 15
        derived = true
    }
    /**
     * Smaller one-off damage, dealt when the fire lands on a floor with no water and outside rain
     * or snow.
     */
    var initDmgInfo = StatChangeInfo().apply {
        statChangeType = EStatChangeType.Damaging
        dmgType = EDmgType.Fire
        accuracy = 100
        amountType = AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP
        amountPercent = 10
        amount = 2
        derived = true
    }
    override var oneForModel = true

    var nearFloors = arrayListOf<FloorModel>()

    /**
     * True for a fire created by spreadFire. The first turnEndAction only clears it, so a spread
     * fire waits one more turn end before it spreads.
     */
    override var derived = false

    init {
        targetType = ETargetType.EFloorTarget
        duration = 2
    }

    override fun turnEndAction() {
        super.turnEndAction()

        giveFireDmg()
        if (derived) {
            derived = false
        } else {
            spreadFire()
        }
    }

    /**
     * Grass terrain saved at detach so that undoDettach can put it back.
     */
    var terrainBefore: TerrainModel? = null


    override fun setArea() {
        updateNearFloors()
    }

    override fun showArea() {
        for (f in nearFloors) {
            if (!f.hasPerk { it is FireOnFloor }) {
                val fView = f.view as? FloorView ?: continue
                fView.elementalSelector = FloorView.selector_fire
            }
        }
    }

    override fun clearArea() {
        for (f in nearFloors) {
            val fView = f.view as? FloorView ?: continue
            fView.elementalSelector = null
        }
    }

    /**
     * Rebuilds nearFloors from the floor's findNearGrassTerrainToLitFire result plus each of the
     * four ModelDir neighbours that is not a wall, has the same height step, holds grass and no
     * water, and has no perk named Fire.
     */
    fun updateNearFloors() {
        nearFloors.clear()
        nearFloors.addAll(modelAttached?.floor()?.findNearGrassTerrainToLitFire(caster)?.map{it.model as FloorModel} ?: emptyList())
        // With no attached floor, the list stays empty.
        val floor = modelAttached?.floor() ?: return

        for (i in 0..3) {
            val nearFloor = floor.nearFloor(ModelDir[i]) ?: continue
            if (nearFloor.isWall())
                continue
            if (floor.topHeight.hStep - nearFloor.topHeight.hStep != 0)
                continue
            if (nearFloor.terrain is GrassTerrain && nearFloor.waterTerrain == null) {
                val hasFire = nearFloor.perks?.firstOrNull { it.name == "Fire" } != null
                if (!hasFire)
                nearFloors.add(nearFloor)
            }
        }
    }

    fun spreadFire() {
        updateNearFloors()
        nearFloors?.forEach {
            val fPerk = FireOnFloor()
            fPerk.modelAttached = it
            fPerk.caster = caster
            fPerk.derived = true
            it.addPerk(fPerk)
        }
    }

    override fun onAttached(model: Model) {
        super.onAttached(model)
        // if there is water on floor, remove, no more fire
        val tModel = (model as? FloorModel)?.waterTerrain
        if (tModel is WaterTerrain) {
            model.removePerk(this)

        } else if (tModel is WaterPuddleTerrain) {
            model.removePerk(this)
            (model as? FloorModel)?.terrain = null
        } else {
            SoundManager.playSound("fire_hit.wav")
            Global.cm.addDerivedCommand(CShowEffect("flame_repeat2", model, this, Vector3(0f,0f,-1f), 0f, false).apply{
                effectColor = Color(1f,1f,1f,0.5f)
            }, CShowEffect("flame_repeat2_front", model, this, Vector3(0f,0f,1f), 0f, false).apply{
                effectColor = Color(1f,1f,1f,0.5f)
            })

            if (Global.mc.currentRoom?.climate == Room.EClimate.Rain || Global.mc.currentRoom?.climate == Room.EClimate.Snow) {
                Global.cm.commandQueue.add(CRemovePerk(this))
            } else{
                giveInitFireDmg()
            }
        }
    }

    override fun onDettached(attached: Model?) {
        (modelAttached as? FloorModel)?.let {
            if (it.terrain is GrassTerrain) {
                terrainBefore = it.terrain
                // Grass burns away only when the fire ran its full duration. With duration 2,
                // detaching at turnAfterAttached 2 clears the terrain, while detaching at 0 or 1
                // leaves it.
                if (duration > -1 && turnAfterAttached >= duration)
                    it.terrain = null
            }
        }
        clearArea()
        super.onDettached(attached)
    }

    override fun undoDettach() {
        super.undoDettach()
        (modelAttached as? FloorModel)?.terrain = terrainBefore
    }

    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom: FloorModel?, undo: Boolean) {
        super.onUnitArrived(unit, floor, floorFrom, undo)
        // Damage is queued only for a real arrival, not when a move is undone.
        if (!undo)
            giveFireDmg()
    }

    fun giveFireDmg() {
        this.modelAttached?.let { Global.cm.commandQueue.add(CStatChange(it, null, dmgInfo)) }
    }

    fun giveInitFireDmg() {
        modelAttached?.let { Global.cm.commandQueue.add(CStatChange(it, null, initDmgInfo)) }
    }
}
