package com.jalnetor.game.ai

import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.minElement
import com.jalnetor.game.model.EAIType
import com.jalnetor.game.model.EStrategy
import com.jalnetor.game.model.EUnitRole
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.compareTo

class AIController {
    //todo: macro strategy for party
  enum class EPartyStrategy {
    Offensive, Balanced, Defensive, None;

    /**
     * The bundle key is the enum name, for example "EPartyStrategy.Defensive".
     */
    fun getName() = bundle("EPartyStrategy.${this}")
  }

    suspend fun individual(strategy: EPartyStrategy, commander: UnitModel,
                           party: Party, alliesToOrder: List<UnitModel>,
                           debug: Boolean = false): Boolean {
        debugMessage(commander, "Assault!!", debug)
        return true
    }

    suspend fun assault(strategy: EPartyStrategy, commander: UnitModel,
                       party: Party, alliesToOrder: List<UnitModel>,
                       debug: Boolean = false): Boolean {
        debugMessage(commander, "Assault!!", debug)
        alliesToOrder.forEach {unit ->
            unit.strategy = EStrategy.Aggressive
        }
        return true
    }


    // advance
    var destFloor : FloorModel? = null
    var moveAbility: Ability? = null
    suspend fun advance(strategy: EPartyStrategy, room: Room,
                        destTile: FloorModel, commander: UnitModel,
                        party: Party, alliesToOrder: List<UnitModel>,
                        enemies: List<UnitModel>?,
                        debug: Boolean): Boolean {
        destFloor = destTile

        val assassins: List<UnitModel>? = orderAssassinate(commander, party,
            alliesToOrder, enemies, debug)
        val listIgnoreAssassins: List<UnitModel> =
            alliesToOrder.filter { assassins?.contains(it) == false }
        // Only RANGED units on a floor higher than destTile are kept here, so they can hold the
        // high ground instead of walking down.
        val highRangedAttackers = attackEnemyIfPossibleOrRetrait(strategy,
                    commander, party, listIgnoreAssassins)?.filter {
                    it.aiType == EAIType.RANGED &&
                        compareTo(it.floor(room)?.modelHeight,destTile.modelHeight) > 0
        }
        val listToOrder = listIgnoreAssassins.filter {
            // A null result from attackEnemyIfPossibleOrRetrait keeps every unit, because `null !=
            // true` holds. Ranged units standing higher than destTile are left out and keep the
            // orders that call gave them.
            highRangedAttackers?.contains(it) != true
        }

        val nearEnemy = { enemy: UnitModel -> destTile.distance(enemy) }
        val destEnemy: UnitModel? = enemies?.minElement(nearEnemy)
        val dirNearEnemy: ModelDir = destTile.dirTo(destEnemy).opposite()
        val testTile: FloorModel? = destTile?.nearFloor(dirNearEnemy, room)
        val testTile2: FloorModel? = testTile?.nearFloor(dirNearEnemy, room)
        // ranged units stand one tile behind the destination, away from the nearest enemy, when it is walkable
        val tile: FloorModel? = testTile?.takeIf { it.isWalkable() }
        // Falls back to destTile when the tile behind is off the room or not walkable.
        val destTileRanged: FloorModel = (tile) ?: destTile

        debugMessage(commander, "Advance",debug)
        debugMessage(destTile,"DestTile", debug)
        debugMessage(destTileRanged,"RangedDestTile", debug)

        listToOrder.forEach { unit ->
            unit.strategy = EStrategy.Neutral
            // Only MELEE units go to destTile itself. Every other aiType uses destTileRanged.
            when {
                unit.aiType == EAIType.MELEE -> unit.orderDestFloor = destTile
                else -> unit.orderDestFloor = destTileRanged
            }
        }
        return true
    }
    suspend fun orderAssassinate(commander: UnitModel, party: Party,
                                 alliesToOrder: List<UnitModel>,
                                 enemies: List<UnitModel>?,
                                 debug: Boolean): List<UnitModel>? {


        // step one. Assassin and destroy blasters
        val assassins = alliesToOrder.filter {unit ->
            unit.unitRole == EUnitRole.Assassin && unit != commander
        }
        // Returns null when enemies is null. Otherwise it returns only the assassins that found a
        // blaster in range.
        return enemies?.filter {enemy: UnitModel ->
            !enemy.ignoreState() && enemy.unitRole == EUnitRole.Blaster
        }?.let { blasters ->
            assassins.map { assassin ->
                debugMessage(assassin, "Assassin", debug)
                // Takes the first tile in move range whose coord matches a blaster.
                val target = assassin.moveAbility?.let {ability ->
                    TargetComputer.computeRangeIgnoreEnemy(assassin, ability).firstOrNull { targetableTile ->
                        blasters.any { blaster ->
                            blaster.coord == targetableTile.model.coord
                        }
                    }?.model?.content
                }
                // A non-unit tile content or a missing moveAbility leaves the assassin unordered,
                // so advance still sends it to a destination.
                if (target is UnitModel) {
                    debugMessage(target, "Target", debug)
                    assassin.orderTarget = target
                    assassin.strategy = EStrategy.Aggressive
                    assassin
                } else null
            }.filterNotNull()
        }
    }

}
