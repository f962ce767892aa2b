/*
 * Builds a room by picking a rectangle near a target floor count, then raising and lowering random
 * rectangles on a flat grid until the height layout passes connectivity and proportion checks.
 * Each pass of createRoomNature makes a fresh Room, shapes its heights and measures the walkable
 * tiles. Only a passing pass goes on to add doors, water, grass, start reservations, obstacles,
 * traps, snow and climate, then returns. isRoomPartitioned is one of those checks and floods
 * through the shared companion queue and set, so calls must not overlap.
 */
package com.jalnetor.game.generators

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.doAmong
import com.jalnetor.game.basics.getNearX
import com.jalnetor.game.basics.getNearY
import com.jalnetor.game.basics.maxValue
import com.jalnetor.game.basics.pick
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.Dungeon
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.Room
import java.util.HashSet
import java.util.LinkedList
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

class RoomGenerator {

	enum class RoomHeightType {
		Plain, Middle, Hill, Any
	}

	fun createRoomNature(
		dungeon: Dungeon?,
		dungeonInfo: Dungeon.DungeonInfo,
		dungeonTheme: DungeonFloorGenerator.Theme,
		roomInfo: DungeonFloorGenerator.RoomInfo?,
		roomSizeFloorAmount: Int
	): Room {

		// S is the target floor count jittered by up to 10%. With ratio r, x = sqrt(S/r) and y =
		// r·x give x·y ≈ S; for example S = 100 and r = 1 give 10 by 10.
		val S = roomSizeFloorAmount.toFloat() * (Randomizer.static.nextFloatFromTo(0.9f, 1.1f))
		val ratio = Randomizer.static.nextFloatFromTo(0.8f, 1.125f)

		val x = sqrt((S/ratio).toDouble()).toFloat()
		val y = ratio * x


		// The Ref.IntRef boxes let the lambdas passed to doAmong change the side lengths.
		val sx = Ref.IntRef()
		// Truncating to Int can leave the area under S, for example 9.8·9.8 becomes 9·9 = 81.
		sx.element = y.toInt()
		val sy = Ref.IntRef()
		sy.element = x.toInt()

		var realSize = sx.element * sy.element

		// Grow one side at a random pick until the room reaches the wanted floor amount
		for (i in 0 until 3) {
			if (realSize < S) {
				doAmong(arrayOf({ sy.element += 1 }, { sx.element += 1 }))
				realSize = sx.element * sy.element
			}
		}

		val sizeX = sx.element
		val sizeY = sy.element

		// Every pass rebuilds the room from scratch, and the loop is left only through the return
		// once all checks pass.
		while (true) {

			// ROOM SIZE
			val room = Room()
			room.biome = dungeon?.type
			room.SIZE_X = sizeX
			room.SIZE_Y = sizeY
			room.theme = dungeonTheme
			room.minHeight = bottomHeightStep + 3
			room.realSize = realSize
			// Without roomInfo the room keeps coordinate (-1, -1) and its default type.
			room.coord = roomInfo?.let { ri -> Coord(ri.coord) } ?: Coord(-1, -1)
			roomInfo?.let { ri -> room.type = ri.roomType }

			//* Heights * //

			for (x in 0 until room.SIZE_X) {
				for (y in 0 until room.SIZE_Y) {
					room[x, y] = FloorModel(
						x, y, 0f, bottomHeightStep,
						FloorModel.EFloorType.NormalFloor, room
					)
				}
			}


			val stepsAmount = when (dungeonInfo.defaultTheme.heightType) {
				RoomHeightType.Hill -> Randomizer.static.nextIntFromTo(11, 14)
				else -> Randomizer.static.nextIntFromTo(11, 14)
			}

			// This is an absolute step. For Hill with bottomHeightStep 3 it is 6 + 2 = 8, and
			// tiles at or above it count as high below.
			val heightOfSomething = when (dungeonInfo.defaultTheme.heightType) {
				RoomHeightType.Hill -> 6
				RoomHeightType.Plain -> 3
				RoomHeightType.Middle -> 5
				RoomHeightType.Any -> pick(3, 4, 6)
			} + (bottomHeightStep - 1)


			val ratioMax = when (dungeonInfo.defaultTheme.heightType) {
				RoomHeightType.Hill -> 0.7f
				RoomHeightType.Middle -> 0.7f
				RoomHeightType.Plain -> 0.6f
				RoomHeightType.Any -> 0.5f
			}

			val minSteps = when (dungeonInfo.defaultTheme.heightType) {
				RoomHeightType.Plain -> 3
				else -> 4
			}

			// These bound the width and height of each shaped rectangle, never below minSteps. For
			// example, SIZE_X 10 outside Plain gives 10 / 2 + 1 = 6.
			val maxStepsX = max(
				minSteps,
				when (dungeonInfo.defaultTheme.heightType) {
					RoomHeightType.Plain -> room.SIZE_X
					else -> room.SIZE_X / 2 + 1
				}
			)
			val maxStepsY = max(
				minSteps,
				when (dungeonInfo.defaultTheme.heightType) {
					RoomHeightType.Plain -> room.SIZE_Y
					else -> room.SIZE_Y / 2 + 1
				}
			)

			// This is the least share of walkable tiles that must stay at the bottom step. Plenty
			// of water on Plain raises it to 0.55.
			val subRatio = when (dungeonInfo.defaultTheme.heightType) {
				RoomHeightType.Plain -> if (dungeonInfo.defaultTheme.waterAmount == DungeonFloorGenerator.Theme.EAmount.Planty) 0.55f
				else 0.3f
				RoomHeightType.Hill -> 0.3f
				RoomHeightType.Middle -> 0.3f
				RoomHeightType.Any -> 0.3f
			}

			var startX: Int
			var endX: Int
			var startY: Int
			var endY: Int


			for (stepsMinusMinus in 0 until stepsAmount) {
				run {

					// After the swaps startX <= endX, while startY holds the larger y bound
					do {
						// Bounds are redrawn until both spans lie between minSteps and their
						// maximum.
						startX = Randomizer.static.nextIntUntil(room.SIZE_X)
						endX = Randomizer.static.nextIntUntil(room.SIZE_X)
						startY = Randomizer.static.nextIntUntil(room.SIZE_Y)
						endY = Randomizer.static.nextIntUntil(room.SIZE_Y)
						if (startX > endX) {
							var n = endX
							endX = startX
							startX = n
						}
						if (startY <= endY) {
							var n = endY
							endY = startY
							startY = n
						}
					} while (endX - startX < minSteps || startY - endY < minSteps
						|| endX - startX > maxStepsX || startY - endY > maxStepsY)

					// With chance ratioMax the rectangle is raised, skipping tiles already at
					// heightOfSomething - 1 or above. Otherwise it is lowered, skipping tiles at
					// bottomHeightStep.
					if (Randomizer.static.isInRatio(ratioMax)) {

						for (x in startX..endX) {
							for (y in endY..startY)
								room[x, y]?.let { tile ->
									if (tile.modelHeight.hStep <= heightOfSomething - 1)

										tile.raiseHeight(room, true)
								}

						}
					} else {
						for (x in startX..endX) {
							for (y in endY..startY)
								room[x, y]?.let { tile ->
									if (tile.topHeight.hStep > bottomHeightStep)
										tile.lowerHeight(room, true)
								}
						}
					}
				}
			}

			// Heights are final here, so each walkable tile records its top step as
			// tileSetMinHeight.
			val floorTiles = room.floors.values().filter { it.isWalkable }

			floorTiles.forEach {
				it.tileSetMinHeight = it.topHeight.hStep
			}

			realSize = floorTiles.size
			val empty = realSize
			val deep = floorTiles.count { it.modelHeight.hStep <= bottomHeightStep }
			val hight = floorTiles.count { it.modelHeight.hStep >= heightOfSomething }

			// Falls back to 1 when there are no walkable tiles.
			val maxHeight = floorTiles.maxValue { it.RealMaxHeight }?.toInt() ?: 1



			if (Gdx.app.logLevel >= Application.LOG_DEBUG)
				Gdx.app.debug("DEBUG", "${deep} < ${empty * subRatio}) || (${deep} >= ${empty * 0.7f}) || $maxHeight < $heightOfSomething");


			// Any failing check sends the loop round again. For example, with 100 tiles and
			// subRatio 0.3 the deep count must be 30 to 69, and at least 20 tiles must be high.
			if (isRoomPartitioned(room) || hasBoundaryValley(room)
				|| deep < empty.toFloat() * subRatio || deep >= empty.toFloat() * 0.7f
				|| maxHeight < (heightOfSomething - 1) || hight < empty * 0.2
			)
			else {


				roomInfo?.let { ri ->
					setDoorsAndWalls(room, ri.doorTypes, null, ri.hasStartPosition, false)
				}


				if (dungeonInfo.name == "cavern" || dungeonInfo.name == "river_side") {
				}
				if (roomInfo?.hasWater == true) {
					setWater(room)
				}

				addGrassTilesAndPuddles(room, room.theme.grassAmount)


				// Only startPos decides whether tiles are reserved, since a missing door floor
				// falls back to it. Up to 8 tiles facing the opposite direction are marked.
				for (i in 0 until 4) {
					val startPos = room.startPositions.getOrNull(i)
					var doorFloor = room.doorFloors.getOrNull(i)
					if (doorFloor == null) doorFloor = startPos
					if (startPos != null && doorFloor != null)
						room.getStartPositions(startPos, ModelDir.get(i).opposite(), 8)
							.forEach { it.reservedType = FloorModel.EReservedType.EStartPosition }

				}

				addObstacles(room, dungeonInfo)
				addTraps(room, dungeonInfo)

				if (room.theme.snowCovered) setSnow(room)

				dungeon?.let { room.setDefaultTemperatureClimate(it, roomInfo) }




                return room
            }
        }
    }


	/**
	 * Returns true when the empty walkable tiles do not form one region. It gathers them in
	 * tempSet and floods from the last one found, removing every tile it reaches. A neighbour
	 * joins only if it is empty and walkable and its top height differs by under 0.6. It stops
	 * after 5000 dequeued tiles and throws when no such tile exists.
	 */
	fun isRoomPartitioned(room: Room): Boolean {

		// These buffers are shared and still hold the previous call's tiles.
		tempQueue.clear()
		tempSet.clear()
		var zero: FloorModel? = null
		for (xy in room.floors) {
			if (xy.value.content == null && xy.value.isWalkable) {
				tempSet.add(xy.value)
				zero = xy.value
			}
		}


		zero?.let { start ->
			tempQueue.add(start)
			// Removing the start keeps it from being queued again.
			tempSet.remove(start)

			if (Gdx.app.logLevel >= Application.LOG_DEBUG)
				Gdx.app.debug("DEBUG", "iter start")
			var overflow = 0
			// Flood fill over walkable, empty neighbours with a small height difference
			while (!tempQueue.isEmpty() && 5000 > overflow) {
				val f = tempQueue.poll()!!

				for (dir in 0 until 4) {
					val near = room[getNearX(f.xx, dir), getNearY(f.yy, dir)]


					if (near !== null && near.isWalkable && near in tempSet &&
								abs(near.topHeight.h - f.topHeight.h) < 0.6
												&& near.content == null
					) {
						tempSet.remove(near); tempQueue.add(near)
					}
				}
				overflow++
			}

			return !tempSet.isEmpty()
		} ?: throw Exception("Room has no empty floor! Something went wrong")
	}

	/**
	 * This state is shared by every RoomGenerator instance.
	 */
	companion object {
		private val tempQueue = LinkedList<FloorModel>()
		private val tempSet = HashSet<FloorModel>()
		private var bottomHeightStep = 3
	}
}
