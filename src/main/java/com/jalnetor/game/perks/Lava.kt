/*
 * A fire environment perk, one per model, that damages whatever it is attached to and collects
 * adjacent floors for display. Damage goes out as CStatChange commands queued on Global.cm: each
 * turn start and each non-undo unit arrival queue dmgInfo with amount 8, while giveInitFireDmg
 * queues initDmgInfo with amount 5. setArea fills nearFloors, which showArea and clearArea then
 * use to set and reset the fire selector on floor views, so setArea must run before showArea.
 * Attaching onto water removes the perk at once, and a grass terrain seen at detach is kept so
 * undoDettach can restore it.
 */
package com.jalnetor.game.perks

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.TerrainModel
import com.jalnetor.game.model.Terrains.WaterPuddleTerrain
import com.jalnetor.game.model.Terrains.WaterTerrain
import com.jalnetor.game.view.FloorView

class Lava : Perk() {

    override var name = "Lava"
    override var perkType = EPerkType.Env
    override var oneForModel = true
    /**
     * Assigned in init, which must come after these declarations.
     */
    lateinit var dmgInfo: StatChangeInfo
    lateinit var initDmgInfo: StatChangeInfo
    /**
     * Both infos are fire damage with accuracy 100 and marked derived; they differ only in amount,
     * 8 for the regular tick and 5 for the first-turn hit.
     */
    init {
        dmgInfo = StatChangeInfo()
        dmgInfo.statChangeType = EStatChangeType.Damaging
        dmgInfo.dmgType = EDmgType.Fire
        dmgInfo.accuracy = 100
        dmgInfo.amount = 8
        dmgInfo.derived = true

        //нужно для первого хода
        initDmgInfo = StatChangeInfo()
        initDmgInfo.statChangeType = EStatChangeType.Damaging
        initDmgInfo.dmgType = EDmgType.Fire
        initDmgInfo.accuracy = 100
        initDmgInfo.amount = 5
        initDmgInfo.derived = true

        duration = -1 //вечен
    }

    override var derived = false
    var nearFloors = ArrayList<FloorModel>()

    override fun turnInitAction() {
        super.turnInitAction()
        giveFireDmg()
        // derived stays true only until the next turn tick, which resets it after dealing damage.
        if (derived)
            derived = false
    }

    override fun setArea() {
        collectNearFloors()
    }

    override fun showArea() {
        for (iFloor in nearFloors) {
            (iFloor.view as? FloorView)?.elementalSelector = FloorView.selector_fire

        }


    }

    override fun clearArea() {
        for (iFloor in nearFloors) {
            (iFloor.view as? FloorView)?.elementalSelector = null

        }
    }

    /**
     * Rebuilds nearFloors from scratch each call, so floors that no longer qualify drop out.
     */
    fun collectNearFloors() {
        nearFloors.clear()
        var model: FloorModel?
        if ((modelAttached?.floor().also { model = it } != null)) {
            for (iDir in 0..3) {
                val neighbourFloor = model?.nearFloor(ModelDir.get(iDir))
                if (neighbourFloor != null) {
                    // The hStep difference must be exactly 0, so heights 2 and 2 qualify but 2 and
                    // 3 do not; the floor must also be grass without water and carry no perk named
                    // Fire.
                    if (model?.let { it.topHeight.hStep - neighbourFloor.topHeight.hStep == 0 } == true && neighbourFloor.terrain is GrassTerrain
                        && neighbourFloor.waterTerrain == null) {
                        val perk = neighbourFloor.perks?.firstOrNull { perk -> perk.name == "Fire" }
                        if (perk == null) nearFloors.add(neighbourFloor)
                    }
                }
            }


        }


    }


    /**
     * A WaterTerrain floor removes the perk; a WaterPuddleTerrain floor removes it and clears the
     * terrain; any other case, including a model that is not a floor, plays the fire sound and
     * queues a lava effect as a derived command.
     */
    override fun onAttached(model: Model) {
        super.onAttached(model)
        val isFloor = model is FloorModel
        val currentFloor = (if (isFloor) model else null)
        if (currentFloor?.waterTerrain is WaterTerrain) {
            model.removePerk(this)
        } else if (currentFloor?.waterTerrain is WaterPuddleTerrain) {
            model.removePerk(this)
            currentFloor?.terrain = null //уничтожаем горящую траву полностью
        } else {
            SoundManager.playSound("fire_hit.wav")
            Global.cm.addDerivedCommand(
                CShowEffect(
                    "lava",
                    model,
                    this,
                    Vector3(0f, 0f, -1f),
                    0f, true
                )
            )
        }


    }


    /**
     * Recorded whenever the floor is grass at detach, even if the grass is then left in place.
     */
    var terrainBefore: TerrainModel? = null
    override fun onDettached(attached: Model?) {
        val fm = (modelAttached as? FloorModel)
        if (fm?.terrain is GrassTerrain) {
            terrainBefore = fm.terrain
            // With the permanent duration of -1 this never holds, so grass survives; with a
            // duration of 3 it would be cleared once turnAfterAttached reaches 3.
            if (duration > -1 && turnAfterAttached >= duration)
                fm?.terrain = null
        }
        super.onDettached(attached)
    }

    override fun undoDettach() {
        super.undoDettach()
        val fm = (modelAttached as? FloorModel)
        // Assigns even a null terrainBefore, which clears the terrain when no grass was recorded
        // at detach.
        fm?.terrain = terrainBefore
    }


    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom: FloorModel?, undo: Boolean) {
        super.onUnitArrived(unit, floor, floorFrom, undo)
        // Undo replays skip damage so reverting a move does not queue a new hit.
        if (!undo)
            giveFireDmg()
    }

    fun giveFireDmg() {
        modelAttached?.let { Global.cm.commandQueue.add(CStatChange(it, null, dmgInfo)) }
    }

    fun giveInitFireDmg() {
        modelAttached?.let { Global.cm.commandQueue.add(CStatChange(it, null, initDmgInfo)) }
    }


}
