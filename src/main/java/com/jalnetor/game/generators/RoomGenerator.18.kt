/*
 * Builds and queries rectangular room elements on a dungeon floor grid. The object adds helpers
 * that iterate a 2D grid of RoomElt and that walk the cells along one side of that grid, starting
 * from a corner chosen by the side's direction index. Each RoomElt holds a rectangle of tiles (a
 * start cell plus a size) and a set of flags. assignFloors turns those flags into floor, bridge or
 * pit models written into a Room. The slice, boundary and height helpers then read or reshape
 * those placed floors, so they only see non-null floors after assignFloors has run.
 */
package com.jalnetor.game.generators

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.sizeOf
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.PitModel
import com.jalnetor.game.model.Room
import java.util.LinkedList

object RoomGenerator {

	/**
	 * Visits every cell with x in the outer loop and y in the inner loop, and passes the indices
	 * along with the element.
	 */
	fun Array<Array<RoomElt>>.forEachCoord(func: (elt: RoomElt, xx: Int, yy: Int) -> Unit) {
		for (xx in 0 until sizeOf(0)) {
			for (yy in 0 until sizeOf(1)) {
				func(this[xx][yy], xx, yy)
			}
		}
	}

	fun Array<Array<RoomElt>>.forEachRoomElt(func: (elt: RoomElt) -> Unit) {
		for (xx in 0 until sizeOf(0)) {
			for (yy in 0 until sizeOf(1)) {
				func(this[xx][yy])
			}
		}
	}

	/**
	 * Lists the elements along side dirN of the grid. fwdN shifts the starting corner by that many
	 * steps along the side's direction. If the shift lands outside the grid, the loop never runs
	 * and the list is empty.
	 */
	fun <T> Array<Array<T>>.getBdryElts(dirN: Int, fwdN: Int = 0): List<T> {
		val dir = ModelDir[dirN]
		var fwdCoord = dir.toCoord() * fwdN
		val rangeDir = dir.rotate90(1)
		val xBound = sizeOf(0)
		val yBound = sizeOf(1)
		var startCoord = Coord(xBound - 1, yBound - 1)
		// Corner where the boundary on side dirN starts
		startCoord = (0..dirN).fold(Coord(0, 0)){acc, it -> acc + (ModelDir[it].toCoord() * startCoord)}
		// The start point is the corner scaled componentwise by each direction vector from 0 up to
		// dirN. For a 5x3 grid the far corner is (4,2), so every component is either 0, 4 or 2
		// before the fwdN shift is added.
		startCoord += fwdCoord
		val res: MutableList<T> = mutableListOf()
		// The walk moves one step at a time along the direction rotated 90 degrees and stops at
		// the first cell outside the grid.
		while (startCoord.xx in 0 until xBound && startCoord.yy in 0 until yBound) {
			getOrNull(startCoord.xx)?.getOrNull(startCoord.yy)?.let { res.add(it) }
			startCoord = startCoord.plus(rangeDir)
		}
		return res
	}

	/**
	 * Returns 4 for every template; the argument is not read.
	 */
	fun computeMinHeight(roomTeplate: RoomTemplate): Int {
		return 4
	}

	/**
	 * Describes one rectangle of tiles, starting at roomStartX/roomStartY with sizeX by sizeY
	 * cells, together with the flags that decide which models assignFloors places there.
	 */
	class RoomElt {
		/**
		 * Declared lateinit, so reading it before it is assigned throws.
		 */
		lateinit var coord: Coord
		var heightStep = 0
		var tileSetMinHeight = 1
		var tileSetType = FloorModel.ETileSetType.Ground
		var roomStartX = 0
		var roomStartY = 0
		var sizeX = 0
		var sizeY = 0
		var hasTile = false
		var createRoute = BooleanArray(4)
		var createDoor = BooleanArray(4)
		var createBridgeX = false
		var createBridgeY = false
		var createLandmark = false
		var pit = false
		var inRoute = false
		var includedInRoom = false

		/**
		 * Only one branch runs, in this order of priority: an X bridge, a Y bridge, a pit, or
		 * plain floor. hasTile is checked for every cell, so an element without tiles writes
		 * nothing.
		 */
		fun assignFloors(room: Room?, dungeonTheme: DungeonFloorGenerator.Theme) {
			if (room == null) return
			if (createBridgeX) {
				// Picks a 3-row band, bridgeSY..bridgeSY+2, that lies inside the rectangle. This
				// needs sizeY >= 3.
				val bridgeSY = Randomizer.static.nextIntFromTo(roomStartY, roomStartY + sizeY - 3)
				val bridgeEY = bridgeSY + 2
				val bridgeSX = roomStartX
				val bridgeEX = roomStartX + sizeX - 1
				repeat(sizeX) { xx ->
					repeat(sizeY) { yy ->
						val x = roomStartX + xx
						val y = roomStartY + yy
						if (hasTile) {
							if (y in bridgeSY..bridgeEY) {
								if (x in bridgeSX..bridgeEX) {
									// Bridge cells sit at bottomHeightStep. The first column and
									// the last column become BridgeEnd pieces facing WEST and
									// EAST.
									room[x, y] = FloorModel(x, y, 0f, bottomHeightStep, if (x == roomStartX || x == roomStartX + sizeX - 1) FloorModel.EFloorType.BridgeEnd else FloorModel.EFloorType.Bridge, room).apply{
										pitType = dungeonTheme.pitType
										if (x == roomStartX) this.modelDir = ModelDir.WEST
										else if (x == roomStartX + sizeX - 1) this.modelDir = ModelDir.EAST
									}
								} else {
									room[x, y] = FloorModel(x, y, 0f, heightStep + (bottomHeightStep - 1), FloorModel.EFloorType.NormalFloor, room, tileSetType, tileSetMinHeight + (bottomHeightStep - 1))
								}
							} else {
								// Rows outside the bridge band become pits.
								room[x, y] = PitModel(x, y, room, dungeonTheme.pitType)
							}
						}
					}
				}
			} else if (createBridgeY) {
				// Mirrors the X case. A 3-column band runs the full height, with its ends at the
				// first row and the last row facing SOUTH and NORTH.
				val bridgeSX = Randomizer.static.nextIntFromTo(roomStartX, roomStartX + sizeX - 3)
				val bridgeEX = bridgeSX + 2
				val bridgeSY = roomStartY
				val bridgeEY = roomStartY + sizeY - 1
				repeat(sizeX) { xx ->
					repeat(sizeY) { yy ->
						val x = roomStartX + xx
						val y = roomStartY + yy
						if (hasTile) {
							if (x in bridgeSX..bridgeEX) {
								if (y in bridgeSY..bridgeEY) {
									room[x, y] = FloorModel(x, y, 0f, bottomHeightStep, if (y == roomStartY || y == roomStartY + sizeY - 1) FloorModel.EFloorType.BridgeEnd else FloorModel.EFloorType.Bridge, room).apply {
										pitType = dungeonTheme.pitType
										if (y == roomStartY) this.modelDir = ModelDir.SOUTH
										else if (y == roomStartY + sizeY - 1) this.modelDir = ModelDir.NORTH
									}
								} else {
									room[x, y] = FloorModel(x, y, 0f, heightStep + (bottomHeightStep - 1), FloorModel.EFloorType.NormalFloor, room, tileSetType, tileSetMinHeight)
								}
							} else {
								room[x, y] = PitModel(x, y, room, dungeonTheme.pitType)
							}
						}
					}
				}
			} else if (pit) {
				repeat(sizeX) { xx ->
					repeat(sizeY) { yy ->
						if (hasTile) {
							room[roomStartX + xx, roomStartY + yy] = PitModel(roomStartX + xx, roomStartY + yy, room, dungeonTheme.pitType)
						}
					}
				}
			} else {
				// Plain floor sits at heightStep + bottomHeightStep - 1. The tileset minimum
				// height is offset the same way. When createLandmark is set, each tile is marked
				// as reserved for a landmark.
				repeat(sizeX) { xx ->
					repeat(sizeY) { yy ->
						if (hasTile) {
							room[roomStartX + xx, roomStartY + yy] = FloorModel(roomStartX + xx, roomStartY + yy, 0f, heightStep + (bottomHeightStep - 1),
									FloorModel.EFloorType.NormalFloor, room, tileSetType, tileSetMinHeight + (bottomHeightStep - 1)
							).apply {
								if (createLandmark) reservedType = FloorModel.EReservedType.ELandmark
							}
						}
					}
				}
			}
		}

		/**
		 * East and west sides run along y, so their length is sizeY. Every other side uses sizeX.
		 * orthogonalSize returns the other dimension, which is the depth away from that side.
		 */
		fun bdrySize(dirIndex: Int) = if (ModelDir[dirIndex].equalsAmong(ModelDir.EAST, ModelDir.WEST)) { sizeY } else { sizeX }
		fun orthogonalSize(dirIndex: Int) = if (ModelDir[dirIndex].equalsAmong(ModelDir.EAST, ModelDir.WEST)) { sizeX } else { sizeY }

		/**
		 * Reads column xIndex, given relative to roomStartX. The list keeps null entries for empty
		 * cells.
		 */
		fun getXSliceFloors(room: Room, xIndex: Int): List<FloorModel?> {
			return (0 until sizeY).fold(mutableListOf<FloorModel?>()) { acc, yy ->
				acc.add(room[roomStartX + xIndex, roomStartY + yy])
				acc
			}
		}

		fun getYSliceFloors(room: Room, yIndex: Int): List<FloorModel?> {
			return (0 until sizeX).fold(mutableListOf<FloorModel?>()) { acc, xx ->
				acc.add(room[roomStartX + xx, roomStartY + yIndex])
				acc
			}
		}

		fun getFloor(room: Room, xx: Int, yy: Int) = room[roomStartX + xx, roomStartY + yy]

		/**
		 * Unlike the slice helpers, this skips cells that have no floor.
		 */
		fun getFloors(room: Room): List<FloorModel> = LinkedList<FloorModel>().apply {
			repeat(sizeX) { xx ->
				repeat(sizeY) { yy ->
					room[roomStartX + xx, roomStartY + yy]?.let{ add(it) }
				}
			}
		}

		/**
		 * Runs func on the boundary floors for each outer layer in [startOuterIndex,
		 * endOuterIndex). Within each layer it uses only the positions in [startIndex, endIndex).
		 */
		fun forEachBdries(room: Room, dirN: Int,
								 startIndex: Int = 0, endIndex: Int = bdrySize(dirN),
								 startOuterIndex: Int = 0, endOuterIndex: Int = 1,
								 func: (FloorModel) -> Unit
		) {
			for (outerN in startOuterIndex until endOuterIndex)
				// subList throws if endIndex is larger than the boundary list. Null cells are
				// skipped with return@forEach.
				getBdryFloors(room, dirN, outerN)?.subList(startIndex, endIndex)?.forEach { func(it ?: return@forEach) }
		}

		/**
		 * By default this acts on one layer only, because endOuterIndex defaults to
		 * startOuterIndex + 1. forEachBdries instead defaults to layer 0 only.
		 */
		fun raiseFloors(room: Room, dirN: Int,
							  startIndex: Int = 0,
							  endIndex: Int = bdrySize(dirN),
							  startOuterIndex: Int = 0,
							  endOuterIndex: Int = startOuterIndex + 1
		) {
			forEachBdries(room, dirN,
				startIndex, endIndex,
				startOuterIndex, endOuterIndex,
				{ floor -> room.raiseFloor(floor) }
			)
		}

		fun lowerFloors(room: Room, dirN: Int,
					  startIndex: Int = 0,
					  endIndex: Int = bdrySize(dirN),
					  startOuterIndex: Int = 0,
					  endOuterIndex: Int = startOuterIndex + 1
		) {
			forEachBdries(room, dirN,
				startIndex, endIndex,
				startOuterIndex, endOuterIndex,
				{ floor -> room.lowerFloor(floor) }
			)
		}

		/**
		 * The heightStep parameter shadows the field of the same name. The parameter's value is
		 * the one passed to changeFloorHeight.
		 */
		fun changeHeight(room: Room, dirN: Int,
						 heightStep: Int,
						 startIndex: Int = 0,
						 endIndex: Int = bdrySize(dirN),
						 startOuterIndex: Int = 0,
						 endOuterIndex: Int = startOuterIndex + 1
		) {
			forEachBdries(room, dirN,
				startIndex, endIndex,
				startOuterIndex, endOuterIndex,
				{ floor -> room.changeFloorHeight(floor, heightStep) }
			)
		}

		fun getBdryFloors(room: Room, dirN: Int, outerIndex: Int = 0): List<FloorModel?> = getBdryFloors(room, ModelDir[dirN], outerIndex)

		// Floors along the side [dir] of this element, shifted outward by [outerIndex]
		fun getBdryFloors(room: Room, dir: ModelDir, outerIndex: Int = 0): List<FloorModel?> {
			var coord = Coord(roomStartX, roomStartY)
			val fwdInc = dir.toCoord() * outerIndex
			val rangeIndex = dir.rotate90(1)
			val rangeInc = rangeIndex.toCoord()
			val outBdry = Coord(sizeX - 1, sizeY - 1)

			// The offset is relative to the element's start, and uses the same corner fold as
			// getBdryElts but with this element's size.
			var tmpBdryCoord = (0..dir.v).fold(Coord(0, 0)){acc, it -> acc + (ModelDir[it].toCoord() * outBdry)}

			var res = ArrayList<FloorModel?>()
			// The bounds test applies to the unshifted offset only. The cell that is read, shifted
			// by fwdInc, can lie outside the rectangle.
			while ((tmpBdryCoord.xx in 0 until sizeX) && (tmpBdryCoord.yy in 0 until sizeY)) {
				res.add(room[coord + tmpBdryCoord + fwdInc])
				tmpBdryCoord += rangeInc
				// The log level is checked first, so the message string is built only when debug
				// logging is enabled. The logged coordinate is the next one to be visited, not the
				// one just read.
				if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
					Gdx.app.debug("DEBUG", "xx: ${tmpBdryCoord.xx} ($sizeX), yy: ${tmpBdryCoord.yy}($sizeY) dir: $dir inc: ${rangeInc.xx}, ${rangeInc.yy}")
				}
			}
			return res
		}

	}

}
