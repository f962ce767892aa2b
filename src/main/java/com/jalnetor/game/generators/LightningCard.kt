/*
 * Card that fires the "wraith_of_sky" ability at five randomly picked unit floors without asking
 * for input. Candidates are walkable floors holding a unit that is not an OBS_INDEST obstacle.
 * Floors within two height steps of the highest walkable floor are preferred, with a fallback to
 * all walkable floors when none of those qualify. getApplyRegion repeats the same selection to
 * return the candidate list, so the two methods must be changed together.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.minus
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.UnitModel

class LightningCard : CardGenerator.ActionCard() {
    override var name = "lightning_rnd"
    override var shortName="Lghtn"
    override var needInput = false


    override fun apply(coord: Coord?): Boolean {
        val action = Global.assets.getAbilityInfo("wraith_of_sky")
        val ability = Ability(action)
        val input = TargetData(ability)

        var targetList = mutableListOf<FloorModel>()
        var region: Iterable<FloorModel>? = Global.mc.currentRoom?.floors?.values()
        val checkRegion = region?.filter { it != null && it.isWalkable() }
        // Example: if the highest walkable floor has hStep 5, floors at steps 3, 4 and 5 stay in
        // region and a floor at step 2 is dropped.
        val maxHeight = checkRegion?.maxOf { it.modelHeight.hStep }
        region = checkRegion?.filter { maxHeight - it.modelHeight.hStep <= 2 }

        region?.forEach {
            if (it.content is UnitModel) {
                if ((it.content as UnitModel).unitType != EUnitType.OBS_INDEST)
                    targetList.add(it)
            }
        }
        if (targetList.size <= 0 && checkRegion != null) {
            // if no target is in height range - allow to target units on any walkable floor.
            checkRegion.forEach {
                if (it.content is UnitModel) {
                    if ((it.content as UnitModel).unitType != EUnitType.OBS_INDEST)
                        targetList.add(it)
                }
            }
        }
        // With no candidates at all, no ability runs, yet the card still returns true.
        if (targetList.size > 0) {
            val chosen = mutableListOf<ModelNode>()
            // 0..4 is inclusive, giving five picks; targetList is not shrunk between picks, so one
            // floor can be struck several times.
            for (i in 0..4) {
                val random = targetList.getRandom()
                val node = ModelNode(random)
                node.isTarget = true
                chosen.add(node)
            }
            // The targets go straight into the TargetData, so no player targeting takes place.
            input.targetList = chosen
            Global.cm.runTargetData(input)
        }

        return true
    }

    override fun getApplyRegion(coord: Coord?): List<FloorModel>? {
        val action = Global.assets.getAbilityInfo("wraith_of_sky")
        val ability = Ability(action)
        val input = TargetData(ability)

        var targetList = mutableListOf<FloorModel>()
        var region: Iterable<FloorModel>? = Global.mc.currentRoom?.floors?.values()
        val checkRegion = region?.filter { it != null && it.isWalkable() }
        val maxHeight = checkRegion?.maxOf { it.modelHeight.hStep }
        region = checkRegion?.filter { maxHeight - it.modelHeight.hStep <= 2 }

        region?.forEach {
            if (it.content is UnitModel) {
                if ((it.content as UnitModel).unitType != EUnitType.OBS_INDEST)
                    targetList.add(it)
            }
        }
        if (targetList.size <= 0 && checkRegion != null) {
            checkRegion.forEach {
                if (it.content is UnitModel) {
                    if ((it.content as UnitModel).unitType != EUnitType.OBS_INDEST)
                        targetList.add(it)
                }
            }
        }

        // Only targetList is returned; it holds the same candidates apply draws from, with nothing
        // picked at random here.
        return targetList
    }
}
