/*
 * An environment perk on a floor tile shows a half-transparent cloud, removes grass terrain (kept
 * for undo) and poisons a character standing there, both on attach and whenever a unit arrives. If
 * the current room has rain, its own removal is queued at once. A non-derived fire hit on the tile
 * searches breadth-first for connected clouds and burns them all in one parallel command: each
 * cloud is removed, shows a flame and takes fire damage. fireHit marks burned clouds so the chain
 * runs once. The companion holds the shared damage infos, including a zero-amount non-derived fire
 * hit queued when fire already lies on the tile.
 */
package com.jalnetor.game.perks

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.AbilityInfoStatChangeInfo
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CRemovePerk
import com.jalnetor.game.command.CShowEffect
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.command.Command
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.Terrains.GrassTerrain
import com.jalnetor.game.model.Terrains.TerrainModel
import com.jalnetor.game.model.UnitModel
import java.util.LinkedList
import java.util.TreeSet

class PoisonCloud() : Perk() {
    override var name: String = "PoisonCloud"
    override var perkType: EPerkType = EPerkType.Env
    override var targetType: ETargetType = ETargetType.EFloorTarget
    override var oneForModel: Boolean = true

    /**
     * Grass removed on attach, put back by undoAttach.
     */
    var terrainBefore: TerrainModel? = null

    /**
     * Set once fire has reached this cloud, so later fire hits do not start another chain.
     */
    var fireHit = false

    init {
        targetType = ETargetType.EFloorTarget
        duration = 2
    }

    override fun onAttached(model: Model) {
        super.onAttached(model)

        var effect = CShowEffect("poison_cloud", model, this, Vector3(0f, 0f, 2f), -1f, false)
        effect.effectColor = Color(1f, 1f, 1f, 0.5f)

        Global.cm.commandQueue.add(effect)

        var climate = Global.mc.currentRoom?.climate

        // Only the removal is queued, so the rest of onAttach still runs: grass is taken and
        // poison is queued anyway.
        if (climate == Room.EClimate.Rain) {
            Global.cm.commandQueue.add(CRemovePerk(this))
        }

        if (model is FloorModel) {
            // Only grass is saved; other terrain stays as it is.
            if (model.terrain is GrassTerrain) {
                terrainBefore = model.terrain
                model.terrain = null
            }
        }

        givePoison()

        // The hollow hit is zero-amount fire and not derived, so it meets the condition checked in
        // beforeContentHit; it goes on afterCommandQueue rather than commandQueue.
        var isFireOnFloor = model.perks?.any { perk -> perk.name.equals("FireOnFloor") } ?: false
        if (isFireOnFloor) {
            Global.cm.afterCommandQueue.add(CStatChange(model, null, hollowDmgInfo))
        }
    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)


    }

    override fun undoAttach() {
        // super.undoAttach clears modelAttached, so the floor is taken first.
        val floor = modelAttached as? FloorModel
        super.undoAttach()

        floor?.let {
            if (terrainBefore != null) it.terrain = terrainBefore
        }

    }

    override fun undoDettach() {
        super.undoDettach()
    }

    override fun onUnitArrived(unit: Model, floor: FloorModel, floorFrom: FloorModel?, undo: Boolean) {
        super.onUnitArrived(unit, floor, floorFrom, undo)

        // Undo replays return early so stepping back does not poison again.
        if (undo) {
            return
        }

        givePoison()
    }


    override fun beforeContentHit(caster: Model?, info: StatChangeInfo, forInform: Boolean) {
        super.beforeContentHit(caster, info, forInform)

        // Informational calls return before fireHit is set or any command is queued.
        if (forInform) {
            return
        }

        var floor = modelAttached as? FloorModel
        // fireDmgInfo is derived, so the fire this chain deals cannot set off another chain.
        if (floor != null && info.dmgType == EDmgType.Fire && !info.derived) {
            if (fireHit) return
            fireHit = true

            // The result always includes the origin tile, so this cloud is burned too.
            var nearPoison = findNearPoisonTerrain(floor)

            if (nearPoison.isNotEmpty()) {
                var listToParallel = ArrayList<Command>()

                nearPoison.forEach {
                    var terrain = it.model as? FloorModel
                    var perkPoisonCloud = terrain?.perks?.firstOrNull { perk ->  perk.name.equals("PoisonCloud")}
                    (perkPoisonCloud as? PoisonCloud)?.let {
                        // Marks each cloud in the chain before its removal runs.
                        it.fireHit = true
                    }

                    if (terrain != null && perkPoisonCloud != null) {
                        listToParallel.add(CRemovePerk(perkPoisonCloud))

                        var flameEffect = CShowEffect("flame_large", it.model!!, null, Vector3(0f, 0f, 0f))
                        flameEffect.setLight(50f, "R");
                        listToParallel.add(flameEffect)
                        listToParallel.add(CStatChange(terrain, null, fireDmgInfo))
                    }
                }

                // All removals, flames and damage are wrapped in one CParallel.
                Global.cm.commandQueue.add(CParallel(listToParallel))
            }
        }


    }

    fun givePoison() {
        var floorModel = modelAttached as? FloorModel

        var content = floorModel?.content
        if (content != null) {
            if (content is UnitModel) {
                // Only CHAR units are poisoned, with this perk's caster as the source.
                if (content.unitType == EUnitType.CHAR) {
                    Global.cm.commandQueue.add(CStatChange(floorModel!!, caster, poisonDmgInfo))
                }
            }
        }
    }

    fun giveFireDmg() {

        // Fire damage goes to the tile only when something stands on it.
        var floorModel = modelAttached as? FloorModel

        floorModel?.let { floor ->
            if (floor.content != null) {
                Global.cm.commandQueue.add(CStatChange(floor, null, fireDmgInfo))
            }
        }

    }

    companion object {

        /**
         * Breadth-first over the four neighbours, following only tiles that carry a PoisonCloud.
         * The origin is returned whether or not it has one. Example: origin (2,3) with clouds at
         * (3,3) and (4,3) returns those three nodes at distances 0, 1 and 2.
         */
        fun findNearPoisonTerrain(origin: FloorModel): List<ModelNode> {
            var nexts = LinkedList<ModelNode>()
            var allChilds = LinkedList<ModelNode>()

            // floors are keyed by xx * 1000 + yy
            var visited = TreeSet<Int>()

            var nodeOrigin = ModelNode(origin)
            nodeOrigin.distance = 0

            nexts.add(nodeOrigin)

            while (nexts.isNotEmpty()) {
                var createFrom = nexts.pollFirst()!!

                allChilds.add(createFrom)
                // Example key: tile (2,3) gives 2003.
                visited.add(createFrom.model!!.xx * 1000 + createFrom.model!!.yy)

                var floor = createFrom.model

                for (i in 0..3) {
                    var toDir = ModelDir.get(i)

                    var near = Global.mc.currentRoom?.get(floor!!.pos + toDir)



                    // A neighbour is marked visited when first seen, even without a cloud, so it
                    // is never checked twice; null neighbours are skipped.
                    if (near != null && !visited.contains(near.xx * 1000 + near.yy)) {
                        visited.add(near.xx * 1000 + near.yy)

                        var nearperk = near.perks?.firstOrNull { perk -> perk.name.equals("PoisonCloud") }
                        if (nearperk != null) {
                            nexts.add(ModelNode(near, createFrom, createFrom.distance + 1))
                        }

                    }
                }
            }



            return allChilds
        }

        /**
         * One shared instance for every cloud, so changing a field here changes all clouds'
         * poison.
         */
        var poisonDmgInfo = StatChangeInfo().apply {
            statChangeType = EStatChangeType.Damaging
            dmgType = EDmgType.Blight
            accuracy = 300
            amountType = AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP
            amountMax = 6
            amount = 6
            amountPercent = 18
            derived = true
            duration = 6
        };

        /**
         * Derived, so it fails the non-derived check in beforeContentHit and cannot re-trigger a
         * chain.
         */
        var fireDmgInfo = StatChangeInfo().apply {
            statChangeType = EStatChangeType.Damaging
            amountType = AbilityInfoStatChangeInfo.EAmountType.MaxAbsRelHP
            dmgType = EDmgType.Fire
            accuracy = 100
            amount = 10
            amountPercent = 20
            derived = true
        }

        /**
         * Amount 0 and not derived, so it can pass the fire check in beforeContentHit.
         */
        var hollowDmgInfo = StatChangeInfo().apply {
            statChangeType = EStatChangeType.Damaging
            dmgType = EDmgType.Fire
            accuracy = 100
            amount = 0
            derived = false
        }
    }
}
