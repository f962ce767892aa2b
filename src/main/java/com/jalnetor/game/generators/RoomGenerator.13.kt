/*
 * Builds rooms for a dungeon: it fills rooms with enemy parties, places existing parties on free
 * floors, and transforms grid templates by flipping and turning them. Enemy filling draws template
 * strings from the dungeon's odds table, keeps those the current spawn difficulty allows, and
 * spends a weight budget from EconomyManager until it drops below zero. Placement runs over a
 * members snapshot opened with begin() and closed with end(), so members with no floor can be
 * removed inside the loop. The symmetry helpers mostly edit the given array in place, and the rot
 * functions chain them.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Difficulty
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.basics.pickOneLevelOf
import com.jalnetor.game.basics.popRandom
import com.jalnetor.game.basics.sizeOf
import com.jalnetor.game.managers.EconomyManager
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.ObstacleModel
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import java.util.LinkedList

class RoomGenerator {

  /**
   * Counts a chain of obstacles starting next to floorStart; areaSize starts at 1 for floorStart.
   * For each of the four directions it takes up to 4 steps, always moving to the first unvisited
   * neighbour that is walkable and holds an obstacle with hpMoreThan(1). Example: floorStart with
   * three such obstacles in a row to the east gives sizes[east]=3, so areaSize=4 and the result is
   * true.
   */
  fun hasLongLine(floorStart: FloorModel, room: Room): Boolean {
    val visited = HashSet<FloorModel>()
    visited.add(floorStart)
    var areaSize = 1
    val sizes = IntArray(4) {0}
    var floor: FloorModel? = floorStart
    for(dirIndex in 0..3) {
      floor = floorStart.nearFloor(ModelDir[dirIndex], room)
      if (floor?.content is ObstacleModel) {
        visited.add(floor)
        sizes[dirIndex]++
        do {
          var cont = false
          for (dirIndex2 in 0..3) {
            // The chain can bend, since any direction is tried at each step; visited stops it from
            // stepping back onto floorStart or a cell already counted.
            val neighbor = floor?.nearFloor(ModelDir[dirIndex2], room)
            val obstacle = neighbor?.content as? ObstacleModel
            if (neighbor != null && neighbor.isWalkable && obstacle != null
                && obstacle.hpMoreThan(1)) {
              if (visited.contains(neighbor)) continue
              cont = true
              floor = neighbor
              sizes[dirIndex]++
              visited.add(neighbor)
              break
            }
          }
        } while(cont && sizes[dirIndex]<4)
      }
    }
    for(dirIndex in 0..3) {
      areaSize += sizes[dirIndex]
    }
    return areaSize >= 4
  }

  /**
   * Takes the room's primary enemy party or adds a new one to the room, gets the base level and
   * weight budget from EconomyManager, then delegates with dungeon difficulty 1 when there is no
   * dungeon.
   */
  fun addEnemiesToRoom(
    room: Room, dungeon: Dungeon?, playerParty: Party?, simulation: Boolean = false
  ) {
    val enemyParty = room.primaryEnemyParty ?: {
      val p = Party()
      room.parties.add(p)
      p
    }()

    val enemyBaseLevel = EconomyManager.getEnemyBaseLevel(dungeon, playerParty, enemyParty)
    val enemyNumberWeight = EconomyManager.getEnemyPartyWeight(dungeon, playerParty, enemyParty)
    val infos = dungeon?.info?.enemyInfos
    addEnemiesToRoom(room, enemyParty, infos, enemyNumberWeight,
      enemyBaseLevel, dungeon?.dungeonDifficulty ?: 1, simulation)
  }

  /**
   * Puts up to 200 random picks on random empty floors until the weight budget drops below zero,
   * so the last enemy may go over the budget. Example: budget 2.5 with weight-1 enemies stops
   * after the third, at -0.5. In simulation mode enemies join the party but get no floor.
   */
  fun addEnemiesToRoom(
      room: Room, party: Party?
    , enemyArray: Array<Dungeon.OddsPair>?, enemyNumberWeight: Float
    , memberBaseLevel: Int, dungeonLevel:Int
    , simulation: Boolean = false
    ) {
    val floorToTry = room.getEmptyFloors(true)
    var enemyWeightLeft = enemyNumberWeight
    val enemyParty = party ?: room.primaryEnemyParty ?: run {
      val p = Party()
      room.parties.add(p)
      p
    }

    if (enemyArray?.isNotEmpty() == true) {
      // A tried floor is removed even when no enemy was made, so a floor is used at most once.
      for(retries in 0 until 200) {
        if (floorToTry.isEmpty()) break
        val floor = floorToTry.getRandom()
        var randomEnemyString = enemyArray.pickOneLevelOf(dungeonLevel)
        if (randomEnemyString != null) {
          // The "#D" prefix gates an entry by difficulty: the character at index 2 is a digit
          // giving the minimum EnemySpawnLevel, and the name starts at index 4. A rejected pick
          // skips the floor removal and budget check.
          if (randomEnemyString.startsWith("#D")) {
            val currentDifficulty = Difficulty.amount(Difficulty.EDifficultyElt.EnemySpawnLevel)
            val enemyNeededDifficulty = randomEnemyString[2]-'0'
            randomEnemyString = randomEnemyString.substring(4)
            if (currentDifficulty < enemyNeededDifficulty) continue
          }
          val enemy = UnitModel.UnitTemplate.createUnit(randomEnemyString, memberBaseLevel)
          if (enemy !=null && floor.isEmpty) {
            enemyParty.addMember(enemy)
            enemy.controlled = EControlled.AI
            if (!simulation) room.setUnit(enemy, floor)
            enemyWeightLeft -= enemy.weight
          }
        }
        floorToTry.remove(floor)
        if (enemyWeightLeft < 0f) break
      }
    }
    // Creep settings go to room.primaryEnemyParty, not to enemyParty, and only if the room has a
    // primary enemy party.
    room.primaryEnemyParty?.run {
      onSetEnemyParty(room)
      partyType = Party.EPartyType.Creep
      maxMana = 3
      manaCharge = 1
      isHostile = true
    }
  }

  /**
   * Same weighted draw as addEnemiesToRoom, but it only fills a party, new when none is given,
   * with no floors involved. It then marks the party as a hostile creep party.
   */
  fun createCreepParty(
      party: Party?, dungeon: Dungeon?, playerParty: Party?
  ) : Party {
    val enemyParty = party ?: Party()
    val memberBaseLevel = EconomyManager.getEnemyBaseLevel(dungeon, playerParty, enemyParty)
    var enemyWeightLeft = EconomyManager.getEnemyPartyWeight(dungeon, playerParty, enemyParty)
    val dungeonLevel = dungeon?.dungeonDifficulty ?: 1

    val enemyArray = dungeon?.info?.enemyInfos
    if (enemyArray?.isNotEmpty() == true) {
      for(retries in 0 until 200) {
        var randomEnemyString = enemyArray.pickOneLevelOf(dungeonLevel)
        if (randomEnemyString != null) {
          if (randomEnemyString.startsWith("#D")) {
            val currentDifficulty = Difficulty.amount(Difficulty.EDifficultyElt.EnemySpawnLevel)
            val enemyNeededDifficulty = randomEnemyString[2] - '0'
            randomEnemyString = randomEnemyString.substring(4)
            if (currentDifficulty < enemyNeededDifficulty) continue
          }
          val enemy = UnitModel.UnitTemplate.createUnit(randomEnemyString, memberBaseLevel)
          if (enemy !=null) {
            enemyParty.addMember(enemy)
            enemy.controlled = EControlled.AI
            enemyWeightLeft -= enemy.weight
          }
        }
        if (enemyWeightLeft < 0f) break
      }
    }
    enemyParty.run {
      partyType = Party.EPartyType.Creep
      maxMana = 3
      manaCharge = 1
      isHostile = true
    }
    return enemyParty
  }

  /**
   * Asks for as many floors near the centre as there are members; any member left without a floor
   * is removed from the party.
   */
  fun addPartyToRoom(room: Room, party: Party) : Party {
    val floorToTry = room.getEmptyFloorsFromCenter(party.members.size, false)
    // Iterate over a snapshot so members can be removed while placing them
    val members = party.members
    // A null member is skipped; every other member must be a UnitModel, or the cast throws.
    for (member in members.begin()) {
      if (member != null) {
        val unit = member as UnitModel
        unit.controlled = EControlled.AI
        if (floorToTry.isNotEmpty()) {
          val floor = floorToTry.getRandom()
          floorToTry.remove(floor)
          room.setUnit(unit, floor)
        }
        else {
          party.removeMember(unit)
        }
      }
    }
    members.end()
    party.onSetEnemyParty(room)
    return party
  }

  fun addEnemyPartyToRoom(room: Room?, enemyParty: Party?, simulation: Boolean = false) {
    addEnemyPartyToRoom(room, room?.getEmptyFloors(), enemyParty, simulation)
  }

  /**
   * popRandom takes floors out of emptyFloors, so a shared list is used up across calls. A member
   * is dropped when the list is empty or the popped floor is already taken.
   */
  fun addEnemyPartyToRoom(
      room: Room?, emptyFloors: LinkedList<FloorModel>?,
      enemyParty: Party?, simulation: Boolean = false
    ) {
    if (enemyParty != null && room != null) {
      // In simulation mode nobody is placed or removed, but the party is still added to the room
      // and marked hostile.
      if (!simulation) {
        enemyParty.manaCharge = 1
        // Iterate over a snapshot so members can be removed while placing them
        val members = enemyParty.members
        for (member in members.begin()) {
          if (member != null) {
            val unit = member as UnitModel
            unit.controlled = EControlled.AI
            if (emptyFloors?.isNotEmpty() == true) {
              val floor = emptyFloors.popRandom()
              if (floor != null && floor.content == null) {
                room.setUnit(unit, floor)
              } else {
                enemyParty.removeMember(unit)
              }
            } else {
              enemyParty.removeMember(unit)
            }
          }
        }
        members.end()
      }
      room.parties.add(enemyParty)
      enemyParty.isHostile = true
      enemyParty.onSetEnemyParty(room)
    }
  }

  /**
   * Picks a random template for key i and falls back to a random template under key 5 when i has
   * no entry.
   */
  fun getTemplate(i: Int): Array<IntArray> {
    val array = templates[i]
    val template = array?.run {
      val r2 = array.getRandom()
      r2
    }
    return template ?: templates.getValue(5).getRandom()
  }

  /**
   * Swaps row y with row ys-1-y, which flips the grid top to bottom in place; a middle row of an
   * odd height stays put.
   */
  fun symmCol(template: Array<Array<RoomElt>>): Array<Array<RoomElt>> {
    val ys = template.sizeOf(0)!!
    val xs = template.sizeOf(1)!!
    for (y in 0 until ys / 2) {
      for (x in 0 until xs) {
        val isobj = template[y][x]
        template[y][x] = template[ys - 1 - y][x]
        template[ys - 1 - y][x] = isobj
      }
    }
    return template
  }

  /**
   * Swaps column x with column xs-1-x in every row, which mirrors the grid left to right in place.
   */
  fun symmRow(template: Array<Array<RoomElt>>): Array<Array<RoomElt>> {
    val ys = template.sizeOf(0)!!
    val xs = template.sizeOf(1)!!
    for (y in 0 until ys) {
      for (x in 0 until xs / 2) {
        val isobj = template[y][x]
        template[y][x] = template[y][xs - 1 - x]
        template[y][xs - 1 - x] = isobj
      }
    }
    return template
  }

  /**
   * Transposes the grid. A square grid is changed in place, because each cell is read into isobj
   * before it is overwritten: for a 2x2 grid, [0][1] and [1][0] trade places. A non-square grid
   * gets a new xs-by-ys array.
   */
  fun symmYeX(template: Array<Array<RoomElt>>): Array<Array<RoomElt>> {
    val ys = template.sizeOf(0)!!
    val xs = template.sizeOf(1)!!
    val r2 = if (ys != xs) {
      Array(xs) {Array(ys) {RoomElt()}}
    } else template
    for (y in 0 until ys) {
      for (x in 0 until xs) {
        val isobj = template[y][x]
        if (y < r2.sizeOf(0)!! && x < r2.sizeOf(1)!!) {
          r2[y][x] = template[x][y]
        }
        r2[x][y] = isobj
      }
    }
    return r2
  }

  /**
   * A left-right mirror followed by a transpose is a quarter turn: the top-right cell ends up at
   * the top left.
   */
  fun rot1(template: Array<Array<RoomElt>>) : Array<Array<RoomElt>> {
    var r2 = symmRow(template)
    return symmYeX(r2)
  }

  /**
   * Two mirrors make a half turn, done in place.
   */
  fun rot2(template: Array<Array<RoomElt>>) : Array<Array<RoomElt>> {
    var r2 = symmRow(template)
    return symmCol(r2)
  }

  /**
   * A top-bottom mirror followed by a transpose is a quarter turn the other way from rot1.
   */
  fun rot3(template: Array<Array<RoomElt>>) : Array<Array<RoomElt>> {
    var r2 = symmCol(template)
    return symmYeX(r2)
  }

}
