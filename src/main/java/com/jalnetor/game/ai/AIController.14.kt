package com.jalnetor.game.ai

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAIRestriction
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.basics.maxElement
import com.jalnetor.game.basics.minElement
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

open class AIController {

    /**
     * For a melee attack, we want to find the right position to face our target.
     * Picks a reachable square with no unit that is next to the target and within climbing height.
     */
    fun findMeleeMovePositionForFacing(unitToAct: UnitModel, target: UnitModel, limitMaxRange: Boolean): Model? {
        // max distance we can travel while keeping one AP for the attack
        val maxDistance = if (limitMaxRange) (unitToAct.get(EStat.AP) - 1) * unitToAct.get(EStat.MOVE) else 5
        unitToAct.floor()
        val moveAbility = unitToAct.moveAbility
        if (moveAbility != null && moveAbility.isAvailable(unitToAct)) {
            val bestPoints = ArrayList<ModelNode>()
            for (node in TargetComputer.computeRangeMeleeMarked(unitToAct, moveAbility).filter { it.distance <= maxDistance }) {
                val floor = node.model as? FloorModel
                if (floor != null && floor.content == null) {
                    // Only the four direct directions count, so a tile diagonal to the target is
                    // never chosen.
                    for (dir in 0 until 4) {
                        val near = node.model.nearFloor(ModelDir.get(dir))
                        if (near != null && near.content == target) {
                            // only accept tiles the attacker can strike from, height-wise
                            val heightDiff = floor.modelHeight.hStep - near.modelHeight.hStep
                            // The attacker may stand up to 2 steps above the target's tile or 1
                            // step below it.
                            if (heightDiff in -1..2) {
                                bestPoints.add(node)
                                // Stop after the first match so a node is added at most once.
                                break
                            }
                        }
                    }
                }
            }
            // Picks the candidate with the shortest travel distance; an empty candidate list gives
            // null.
            return minElement(bestPoints) { it.distance.toDouble() }?.model
        }
        return null
    }


    /**
     * for the given unit, get a unit's thinking on the best target location to cast an ability at
     * @param[caster] The acting unit
     * @param[ability] the ability being cast
     * @param[avoidCaster] whether or not to avoid hitting the caster
     * @param[avoidAlly] whether or not to avoid non-enemy units
     * @param[specificTarget] Whether or not to limit to a specific target.
     * @return The targeting data to cast the ability with, or null if no valid target
     */
    fun getBestTargetData(caster: UnitModel, ability: Ability, avoidCaster: Boolean, avoidAlly: Boolean, specificTarget: FloorModel? = null): TargetData?{
        val restriction = ability.info.aiSkipCondition
        val restrictionArg = ability.info.aiSkipArg
        val skipRestrictions = when(restriction) {
            // handle special ai restrictions
            EAIRestriction.BuffAlreadyApplied -> true
            // Elvis binds tighter than >=, so this compares mana with maxMana, each defaulting to
            // 0; a caster with no party is always skipped.
            EAIRestriction.ProtectedFromKillingblow -> caster.party?.mana ?: 0 >= caster.party?.maxMana ?: 0
            EAIRestriction.WeatherIs,
            EAIRestriction.WeatherIsNot -> {
                // An argument that names no climate gives null, which matches only when there is
                // no current room.
                val weather = Room.EClimate.values().find { it.name == restrictionArg }
                val res = weather == Global.mc.currentRoom?.climate
                if(restriction == EAIRestriction.WeatherIsNot) !res else res
            }
            EAIRestriction.TemperatureIs,
            EAIRestriction.TemperatureIsNot -> {
                val temperature = Room.ETemperature.values().find { it.name == restrictionArg }
                val res = temperature == Global.mc.currentRoom?.temperature
                if(restriction == EAIRestriction.TemperatureIsNot) !res else res
            }
            // A missing argument or a null enemies list never causes a skip.
            EAIRestriction.EnemyKnownPerk -> restrictionArg?.let { arg -> caster.enemies?.any{it.hasPerk(arg)} } ?: false
            // Skips once the summoned count exceeds the argument; a missing or non-numeric
            // argument counts as 1.
            EAIRestriction.AmongSummonedGreaterThan -> {
                ability.removeIgnoreAmongSummoned()
                ((ability.summoned?.size ?: 0) > (restrictionArg?.toIntOrNull() ?: 1))
            }
            else -> false
        }
        // A skipped restriction means the ability is not cast at all this turn.
        if(skipRestrictions) return null
        var out : ModelNode? = null
        when(ability.info.abilityType){
            EAbilityType.Melee,
            EAbilityType.RangedThrow,
            EAbilityType.Ranged,
            EAbilityType.Nerf,
            EAbilityType.Displace -> {
                // Enemies weigh 1 and empty tiles 0; non-enemies and the caster weigh -100 when
                // avoided, otherwise -0.01 so an empty tile still beats them.
                val enemyAdded = if(avoidAlly) -100.0 else -.01
                val selfAdded = if(avoidCaster) -100.0 else -.01
                out = getMaxWeightTile(caster, ability, specificTarget) { node ->
                    val unit = node.model.unit()
                    when {
                        unit == null -> 0.0
                        unit == caster -> selfAdded
                        !caster.thinkAsEnemy(unit) -> enemyAdded
                        // Enemies that already have the perk weigh the same as an empty tile.
                        restriction == EAIRestriction.EnemyKnownPerk && restrictionArg != null && unit.hasPerk(restrictionArg) -> 0.0
                        else -> 1.0
                    }
                }
            }
            EAbilityType.Healing -> {
                // on corpses, take the first wounded unit in range
                if(ability.info.rangeInfo.containType == "Corpse"){
                    // Empty tiles default to 1.1 so they fail the wounded test; the first match in
                    // range order wins, not the most wounded.
                    out = TargetComputer.computeRange(caster, ability).filter { it.isTarget && (it.model.unit()?.hpRatio() ?: 1.1) < 1.0 }.getOrNull(0)
                } else {
                    out = getMaxWeightTile(caster, ability, specificTarget) { node ->
                        val unit = node.model.unit()
                        // Weight is the missing HP fraction, so a unit at 0.25 HP ratio weighs
                        // 0.75.
                        if (unit == null || caster.thinkAsEnemy(unit)) 0.0 else 1.0 - unit.hpRatio()
                    }
                }
            }
            EAbilityType.Buff -> {
                if(ability.info.rangeInfo.containType == "Corpse"){
                    out = TargetComputer.computeRange(caster, ability).filter { it.isTarget }.getOrNull(0)
                } else {
                    out = getMaxWeightTile(caster, ability, specificTarget) { node ->
                        val unit = node.model.unit()
                        when {
                            unit == null || caster.thinkAsEnemy(unit) -> 0.0
                            // With any restriction and an argument, allies that already have the
                            // perk are not buffed.
                            restriction != null && restrictionArg != null && unit.hasPerk(restrictionArg) -> 0.0
                            else -> 1.0
                        }
                    }
                }
            }
            EAbilityType.Instantiate,
            EAbilityType.Summon,
            EAbilityType.EnvChange -> {
                // Every targetable tile weighs the same, so the choice is left to maxElement.
                out = getMaxWeightTile(caster, ability, specificTarget) { 1.0 }
            }
            else -> {}
        }
        if(out != null){
            // determine actual target tile
            val tile = out.model.floor() ?: return null

            // check for collision
            val data = TargetData (ability)
            val collied = TargetComputer.getTargetCollied(caster, ability, tile, false, data)
            // The cast is only used when the collision check stops on the chosen tile, not on
            // something in front of it.
            if(collied?.coord == tile.coord) {
                //found a good target
                data.caster = caster
                data.rangeList = TargetComputer.computeRange(caster, ability)
                data.primaryTarget = tile
                // primaryTarget was set on the line above, so the assertion cannot fail.
                data.targetList = TargetComputer.computeSplash(caster, data.primaryTarget!!, caster.pos, ability)
                return data
            }
        }
        return null
    }

    /**
     * find the highest weighted tile out of the acting units range using weightFunc
     * @param[caster] the acting unit
     * @param[ability] the relevant ability (targeting info for tile selection)
     * @param[specificTarget] restrict to only cast at this unit if provided
     * @param[weightFunc] The weighting function ModelNode -> Double
     * @return A ModelNode to use in the targeting data, or null if none
     */
    fun getMaxWeightTile(caster: UnitModel, ability: Ability, specificTarget: Model? = null, weightFunc: (ModelNode) -> Double): ModelNode?{
        val fullStatChange = ability.penetratedStatChangeInfo
        val fullTarget = if(fullStatChange != null) TargetData(ability) else null
        // Only aggressive, non-Blight abilities from units that perceive at least at Utilize level
        // get the pass-through bonus.
        val isSmart = ability.info.abilityType.isAgressiveSkill() && caster.perception.asSmartAs(EPerception.Utilize) && ability.primaryDamageType != EDmgType.Blight
        val bestTiles = TargetComputer.computeRange(caster, ability).filter { it.isTarget}

        return maxElement(bestTiles, false) { node ->
            val weight = weightFunc(node)
            // Tiles other than the specific target get negative infinity, so they can never
            // outrank it.
            if (specificTarget != null && specificTarget.coord != node.model.coord) {
                Double.NEGATIVE_INFINITY
            } else if (isSmart && fullTarget != null && fullStatChange != null) {
                // smart units favour tiles whose shot also passes through another target
                val floor = node.model.floor()
                val collied = if (floor != null) TargetComputer.getTargetCollied(caster, ability, floor, false, fullTarget) else null
                if (collied != null && getFirstTarget(fullTarget.penetratedList) != null) weight + 1.0 else weight
            } else {
                weight
            }
        }
    }

    suspend fun findHookshotTarget(unitToAct: UnitModel, abilities: List<Ability>, specificTarget: Model? = null): TargetData? {
        // The ability is found by its exact name.
        val hookShot = abilities.firstOrNull { it.name == "hook_shot" }
        if(hookShot != null && hookShot.isAvailable(unitToAct)){
            debugMessage(unitToAct, "Finding Hookshot target")
            val out = TargetData(unitToAct, null, hookShot)
            val tilesToCheck: List<ModelNode> = TargetComputer.computeRange(unitToAct, hookShot).filter { it.isTarget }
            for(tile in tilesToCheck){
                val check = tile.model as? FloorModel
                val target = if(specificTarget == null || specificTarget.coord == check?.coord) check?.content as? UnitModel else null
                // Only enemies that are not already adjacent are worth pulling.
                if(check != null && target != null && unitToAct.dist1(target) > 1 && unitToAct.thinkAsEnemy(target)){
                    val collide = TargetComputer.getTargetCollied(unitToAct, hookShot, check, false, out)
                    if(collide?.coord == check.coord){
                        // it hit
                        val hook = getFirstTarget(out.penetratedList)
                        if(hook != null && unitToAct.dist1(hook) == 1){
                            // we hit a unit next to us, from this tile. good enough
                            debugMessage(target, "Hook-shot target")
                            out.primaryTarget = tile.model
                            out.targetList = TargetComputer.computeSplash(unitToAct, tile.model, null, hookShot)
                            return out
                        }
                    }
                }
            }
        }
        return null
    }
}
