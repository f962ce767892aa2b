package com.jalnetor.game.model

import com.badlogic.gdx.utils.ArrayMap
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.generators.RoomGenerator
import com.jalnetor.game.model.items.CorpseModel
import java.util.LinkedList
import java.util.TreeSet

// This file shows one section of the Room class. This section searches and filters floors:
// distance-ordered floor lists, corner and height filters, and walks that pick empty,
// grass, puddle or pond floors. The members used here but declared in other sections are:
//   fun get(model: Model): FloorModel?
//   fun get(coord: Coord): FloorModel?
//   fun get(xx: Int, yy: Int): FloorModel?
//   fun get(mp: ModelPosition): FloorModel?
//   fun get(coord: Coord, dir: ModelDir, n: Int): FloorModel?
//   fun getRndEmptyFloor(): FloorModel?
//   fun getEmptyFloorNear(xxOrigin: Int, yyOrigin: Int): FloorModel?
//   fun getFloorsFar(xxOrigin: Int, yyOrigin: Int, dist: Int, rectangular: Boolean): List<FloorModel>
open class Room {
	val floors = ArrayMap<Int, FloorModel>()

	var SIZE_X = 0
	var SIZE_Y = 0

	fun getFloorsFar(model: Model, dist: Int, rectangular: Boolean): List<FloorModel> {
		return getFloorsFar(model.xx, model.yy, dist, rectangular)
	}
	fun getHighFloors(emptyFloors: List<FloorModel>): List<FloorModel> {
		return emptyFloors.let { res ->
			val max = res.fold(0) { acc, floor -> Math.max(acc, floor.topHeight.hStep) }
			res.filter { floor -> Math.abs(floor.topHeight.hStep - max) <=2 }
		}
	}
	fun getCorners(emptyFloors: List<FloorModel>): List<FloorModel> {
		val corners = ArrayList<FloorModel>()
		emptyFloors.forEach { floor ->
			for (i in 0..3) {
				val dir = ModelDir[i]
				val nFloor = floor.nearFloor(dir, this)
				// A missing neighbour counts like a wall. The break adds each floor at most once.
				if (nFloor == null || nFloor.isWall()) {
					corners.add(floor)
					break
				}
			}
		}
		return corners
	}
	fun getHighCorners(emptyFloors: List<FloorModel>): List<FloorModel> {
		return emptyFloors.let { res ->
			val max = res.fold(0) { acc, floor -> Math.max(acc, floor.topHeight.hStep) }
			res.filter { floor -> Math.abs(floor.topHeight.hStep - max) <=2 }
		}.let { getCorners(it)}
	}
	fun getNotLowCorners(emptyFloors: List<FloorModel>): List<FloorModel> {
		val corners = ArrayList<FloorModel>()
		emptyFloors.forEach { floor0 ->
			val floor=	floor0
			val h = floor.topHeight.hStep
			for (i in 0..3) {
				val dir = ModelDir[i]
				val nFloor = floor.nearFloor(dir, this)
				if (nFloor == null || !nFloor.isWall()) {
					continue
				}
				// The floor across from the wall is compared. If it is missing, 20 is used, so the
				// floor then qualifies only with a height step of 20 or more.
				val wallDist = floor.nearFloor(dir.opposite(), this)?.topHeight?.hStep?:20
				if(wallDist <= h){
					corners.add(floor0)
					break
				}
			}
		}
		return corners
	}


	fun getEmptyFloorsFrom(xxOrigin: Int, yyOrigin: Int, n: Int = 1, excludeReserved: Boolean = false, excludeDeviceFloor: Boolean = false): LinkedList<FloorModel> {
		val start = getEmptyFloorNear(xxOrigin, yyOrigin)
		val  res = LinkedList<FloorModel>()
		val visitedFloors = TreeSet<Int>()
		val candidates = LinkedList<FloorModel>()
		if(start != null) {
			candidates.add(start!!)
			// Visited floors are keyed as xx * 1000 + yy, so (3, 7) becomes 3007. Keys stay
			// distinct only while yy is between 0 and 999.
			visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
			while (!candidates.isEmpty()) {
				val floor = candidates.pollFirst()
				if (floor.isEmpty() && (!excludeReserved || !floor.isReserved())
					&& (!excludeDeviceFloor || floor.deviceOnFloor == null)){
					res.add(floor)
					// The check follows the add, so n of 0 or less still returns the first match.
					// Breadth-first order means results come nearest first by step count.
					if (res.size >= n) {
						break
					}
				}
				for (i in 0..3) {
					val dir = ModelDir[i]
					val nextFloor = get(floor.pos + dir)
					if (nextFloor != null && !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)) {
						visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
						candidates.add(nextFloor)
					}
				}
			}
		}
		return res
	}
	fun getEmptyFloorsFromExcept(originFloor: FloorModel?, n: Int = 1, excludeReserved: Boolean = false, excludeDeviceFloor: Boolean = false, toExclude : List<FloorModel>?): LinkedList<FloorModel>? {
		// A null origin gives null rather than an empty list.
		if(originFloor== null){
			return null
		}
		val start = getEmptyFloorNear(originFloor.xx, originFloor.yy)
		val  res = LinkedList<FloorModel>()
		val visitedFloors = TreeSet<Int>()
		val candidates = LinkedList<FloorModel>()
		if(start != null) {
			candidates.add(start!!)
			visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
			while (!candidates.isEmpty()) {
				val floor = candidates.pollFirst()
				if (floor.isEmpty() && (!excludeReserved || !floor.isReserved())
					&& (toExclude == null || ! toExclude.contains(floor))
					&& (!excludeDeviceFloor || floor.deviceOnFloor == null)){
					res.add(floor)
					if (res.size >= n) {
						break
					}
				}
				for (i in 0..3) {
					val dir = ModelDir[i]
					val nextFloor = get(floor.pos + dir)
					if (nextFloor != null && !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)) {
						visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
						candidates.add(nextFloor)
					}
				}
			}
		}
		return res
	}
	fun getEmptyFloorToThrow(xxOrigin: Int, yyOrigin: Int): FloorModel? {
		val originFloor = get(xxOrigin, yyOrigin)
		val start = getEmptyFloorNear(xxOrigin, yyOrigin)
		val  res = LinkedList<FloorModel>()
		val visitedFloors = TreeSet<Int>()
		val candidates = LinkedList<FloorModel>()
		if(originFloor != null && start != null) {
			// If something stands on the origin floor, its top height is used as the throwing
			// height.
			val originHeight = originFloor!!.content?.topHeight?:originFloor.topHeight
			candidates.add(start!!)
			visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
			while (!candidates.isEmpty()) {
				val floor = candidates.pollFirst()
				if (floor.content == null && floor.isWalkable()) {
					res.add(floor)
					// The first floor no higher than the origin is returned at once. Otherwise,
					// once the walk ends, the collected floor nearest the origin by squared
					// distance wins.
					if (floor.topHeight <= originHeight) {
						return floor
					}
				}
				for (i in 0..3) {
					val dir = ModelDir[i]
					val nextFloor = get(floor.pos + dir)
					if (nextFloor != null && !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)) {
						visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
						candidates.add(nextFloor)
					}
				}
			}
		}else{
			//no origin floor or no empty floor near it: fall back to a random empty floor
			return getRndEmptyFloor()
		}
		val origin = originFloor!!
		val bestHeightSorted = res.sortedBy { floor ->
			val dX = floor.xx - origin.xx
			val dY = floor.yy - origin.yy
			dX * dX + dY * dY
		}
		return bestHeightSorted.getOrNull(0)
	}
	fun getEmptySlotFloorFrom(xxOrigin: Int, yyOrigin: Int,unit: UnitModel?): FloorModel? {
		val start = get(xxOrigin, yyOrigin)
		val visitedFloors = TreeSet<Int>()
		val candidates = LinkedList<FloorModel>()
		if(start != null) {
			candidates.add(start!!)
			visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
			while (!candidates.isEmpty()) {
				val floor = candidates.pollFirst()
				// The walk starts on the origin floor itself. A floor holding the given unit
				// counts as free.
				if (floor.isWalkable()) {
					if(	(floor.content == null || floor.content == unit )
						&& floor.itemSlot.itemModel == null
						&& floor.deviceOnFloor == null){
						return floor
					}
				}
				for (i in 0..3) {
					val dir = ModelDir[i]
					val nextFloor = get(floor.pos + dir)
					if (nextFloor != null && !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)) {
						visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
						candidates.add(nextFloor)
					}
				}
			}
		}
		return null
	}

	fun getFloorToGetCorpse(xxOrigin: Int, yyOrigin: Int, unit: UnitModel?): FloorModel? {
		//a floor with an empty item slot is returned first
		val emptyFloor = getEmptySlotFloorFrom(xxOrigin, yyOrigin, unit)
		if(emptyFloor != null){
			return emptyFloor
		}
		//else, for player party members, clear the nearest floor whose item is not a player party corpse
		if(unit != null && unit.isOrWasPlayerPartyMember()) {
			val start = get(xxOrigin, yyOrigin)
			val visitedFloors = TreeSet<Int>()
			val candidates = LinkedList<FloorModel>()
			if (start != null) {
				candidates.add(start!!)
				visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
				while (!candidates.isEmpty()) {
					val floor = candidates.pollFirst()
					val item = floor.itemSlot.itemModel
					if (floor.isWalkable()) {
						if ((
							floor.content == null 
							|| floor.content == unit)
							&& (
							item !is CorpseModel
							|| !item.unit.isOrWasPlayerPartyMember()
							)
							&& floor.deviceOnFloor == null) {
							// This removes the floor's current item as a side effect, so the
							// caller receives a cleared floor. A corpse of a player party member
							// is never removed this way.
							floor.itemSlot.removeItem()
							item?.matchView()
							return floor
						}
					}
					for (i in 0..3) {
						val dir = ModelDir[i]
						val nextFloor = get(floor.pos + dir)
						if (nextFloor != null && !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)) {
							visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
							candidates.add(nextFloor)
						}
					}
				}
			}
		}
		return null



	}
	fun getFloors(dir: ModelDir, n: Int = 1, ignoreEnemy: Boolean = false, party: Party? = null):List<FloorModel>  {
		val cX= SIZE_X/2
		val cY= SIZE_Y/2
		// Multiplying the main axis by 100 makes it dominate the sort while the offset term stays
		// below 100. For example, xx 5, yy 3 and cX 4 give 499.
		fun northWeight(floor: FloorModel)= floor.xx * 100 - kotlin.math.abs(floor.yy - cX )
		fun southWeight(floor: FloorModel)= floor.xx * -100 - kotlin.math.abs(floor.yy - cX)
		fun eastWeight(floor: FloorModel)= floor.yy * -100 - kotlin.math.abs(floor.xx - cY)
		fun westWeight(floor: FloorModel)= floor.yy * 100 - kotlin.math.abs(floor.xx - cY)
		fun centerWeight(floor: FloorModel): Int{
			val dX: Int= floor.xx - cX
			val dY: Int = floor.yy - cY
			return -(dX * dX + dY * dY)
		}
		val weightFunc= when(dir){
			ModelDir.EAST -> ::eastWeight
			ModelDir.NORTH -> ::northWeight
			ModelDir.WEST -> ::westWeight
			ModelDir.SOUTH ->  ::southWeight
			ModelDir.ABOVE, ModelDir.BELOW -> ::centerWeight
		}
		return floors.values()
			.filter { floor -> floor.isWalkable() && !floor.isDoor()
				&& (floor.content == null || ignoreEnemy || (floor.content as? UnitModel)?.party == party)
				&& floor.deviceOnFloor == null
			}
			.sortedByDescending(weightFunc).let { if(it.size > n) it.subList(0,n) else it}
	}

	fun getFloorsToMakeGrass(xxOrigin: Int, yyOrigin: Int, n: Int = 1): LinkedList<FloorModel> {
		val start = getEmptyFloorNear(xxOrigin, yyOrigin)
		val  res = LinkedList<FloorModel>()
		val visitedFloors = TreeSet<Int>()
		val candidates = LinkedList<FloorModel>()
		if(start != null) {
			val initialHeight = start!!.modelHeight
			candidates.add(start!!)
			visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
			while (!candidates.isEmpty()) {
				val floor = candidates.pollFirst()
				if (floor.waterTerrain == null && floor.terrain == null) {
					res.add(floor)
					if (res.size >= n) {
						break
					}
				}
				for (i in 0..3) {
					val dir = ModelDir[i]
					val nextFloor = get(floor.pos + dir)
					// Non-soil normal floors are marked visited but never queued, so expansion
					// passes only through soil. The start itself is taken whatever its type.
					if (nextFloor != null && nextFloor.isNormalFloor() && !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)){
						visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
						if(nextFloor.floorTerrainType == FloorModel.EFloorTerrainType.Soil) {
							candidates.add(nextFloor)
						}
						if (candidates.size > 1) {
							// floors closest in height to the start are expanded first
							candidates.sortBy { candidate -> kotlin.math.abs(candidate.modelHeight.hStep - initialHeight.hStep) }
						}
					}
				}
			}
		}
		return res
	}
	fun getFloorsToMakePuddles(xxOrigin: Int, yyOrigin: Int, n: Int = 1): LinkedList<FloorModel> {
		val start = getEmptyFloorNear(xxOrigin, yyOrigin)
		val  res = LinkedList<FloorModel>()
		val visitedFloors = TreeSet<Int>()
		val candidates = LinkedList<FloorModel>()
		if(start != null) {
			val originHeight = start.modelHeight
			candidates.add(start!!)
			visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
			while (!candidates.isEmpty()) {
				val floor = candidates.pollFirst()
				if (floor.waterTerrain == null) {
					res.add(floor)
					if (res.size >= n) {
						break
					}
				}
				for (i in 0..3) {
					val dir = ModelDir[i]
					val nextFloor = get(floor.pos + dir)
					// Only walkable floors are expanded. Among them, only floors without water
					// terrain are picked.
					if (nextFloor != null && nextFloor.isWalkable() && !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)){
						visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
						candidates.add(nextFloor)
						if (candidates.size > 1) {
							// floors closest in height to the start are expanded first
							candidates.sortBy { candidate -> kotlin.math.abs(candidate.modelHeight.hStep - originHeight.hStep) }
						}
					}
				}
			}
		}
		return res
	}
	fun getFloorsToPond(xxOrigin: Int, yyOrigin: Int, n: Int = 1): LinkedList<FloorModel> {
		val start = getEmptyFloorNear(xxOrigin, yyOrigin)
		val  res = LinkedList<FloorModel>()
		val visitedFloors = TreeSet<Int>()
		val candidates = LinkedList<FloorModel>()
		if(start != null) {
			val originHeight = start.modelHeight
			candidates.add(start!!)
			visitedFloors.add(start.pos.xx * 1000 + start.pos.yy)
			while (!candidates.isEmpty()) {
				// Each step has a 40% chance of shuffling the whole queue, so the pond grows
				// irregularly instead of in breadth-first rings.
				if(Randomizer.static.isInRatio(0.4f)){
					candidates.shuffle(Randomizer.static)
				}
				val floor = candidates.pollFirst()
				// Every polled floor is taken, the start included. Only neighbours get filtered:
				// they must allow water, be walkable and be at most one step above the room's
				// bottom height.
				res.add(floor)
				if (res.size >= n) {
					break
				}
				for (i in 0..3) {
					val dir = ModelDir[i]
					val nextFloor = get(floor.pos + dir)
					if (nextFloor != null && !nextFloor.noWater && nextFloor.isWalkable() 
						&& nextFloor.modelHeight.hStep <= RoomGenerator.bottomHeightStep + 1
						&& !visitedFloors.contains(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)){
						visitedFloors.add(nextFloor.pos.xx * 1000 + nextFloor.pos.yy)
						candidates.add(nextFloor)
					}
				}
			}
		}
		return res
	}
}
