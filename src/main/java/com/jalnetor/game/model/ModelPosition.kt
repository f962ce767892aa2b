/*
 * Holds a grid position as a tile Coord plus a Height. It provides vector arithmetic, a unit step
 * for each ModelDir, distance measures and conversion to a view-space Vector3. The xx and yy
 * properties read and write through to coord, so setters and the compound-assignment operators
 * change the Coord and Height objects held here. The minus, plus, times and unaryMinus operators
 * instead build a new ModelPosition from the results of the component operators.
 */
package com.jalnetor.game.model

import com.badlogic.gdx.math.Vector3
import com.jalnetor.game.managers.ViewController
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Model's position: a tile coordinate plus a height.
 */

data class ModelPosition(var coord: Coord, var zz: Height = Height()) {
	var xx: Int
		get() = coord.xx
		set(value) {
			coord.xx = value
		}
	var yy: Int
		get() = coord.yy
		set(value) {
			coord.yy = value
		}

	/**
	 * Defaults to -1 on every axis, marking a position that is not set.
	 */
	constructor() : this(-1, -1, -1f)
	constructor(xx: Int, yy: Int, zz: Height) : this(Coord(xx, yy), zz)
	constructor(xx: Int, yy: Int, zz: Float) : this(xx, yy, Height(zz))
	constructor(model: Model) : this(model.pos.xx, model.pos.yy, Height(model.pos.zz))
	/**
	 * Builds a fresh Coord from the copied ints, so a later plusAssign on the new position does
	 * not move the source's coord.
	 */
	constructor(modelPosition: ModelPosition) : this(modelPosition.xx, modelPosition.yy, Height(modelPosition.zz))

	companion object {
		fun e1(): ModelPosition {
			return ModelPosition(1, 0, Height())
		}

		fun e2(): ModelPosition {
			return ModelPosition(0, 1, Height())
		}

		fun e3(): ModelPosition {
			return ModelPosition(0, 0, Height.unitHeight())
		}
	}

	/**
	 * Mutates in place, so any other holder of the same Coord or Height instance sees the change.
	 */
	operator fun plusAssign(another: ModelPosition) {
		coord.plusAssign(another.coord)
		zz.plusAssign(another.zz)
	}

	operator fun minusAssign(another: ModelPosition) {
		coord.minusAssign(another.coord)
		zz.minusAssign(another.zz)
	}

	operator fun unaryMinus(): ModelPosition {
		return ModelPosition(-coord, -zz)
	}

	operator fun minus(another: ModelPosition): ModelPosition = ModelPosition(coord - another.coord, zz - another.zz)

	operator fun plus(another: ModelPosition): ModelPosition = ModelPosition(coord + another.coord, zz + another.zz)

	/**
	 * The four compass directions move one tile, while ABOVE and BELOW change only the height by
	 * 1.0.
	 */
	operator fun plus(dir: ModelDir): ModelPosition {
		val position: ModelPosition = when (dir) {
			ModelDir.EAST  -> {
				ModelPosition(1, 0, 0.0f)
			}
			ModelDir.NORTH -> {
				ModelPosition(0, 1, 0.0f)
			}
			ModelDir.WEST  -> {
				ModelPosition(-1, 0, 0.0f)
			}
			ModelDir.SOUTH -> {
				ModelPosition(0, -1, 0.0f)
			}
			ModelDir.ABOVE -> {
				ModelPosition(0, 0, 1.0f)
			}
			ModelDir.BELOW -> {
				ModelPosition(0, 0, -1.0f)
			}
		}
		return this + position
	}

	/**
	 * Get direction toward the target.
	 */
	fun directionTo(to: ModelPosition): ModelDir {
		// Only the tile components decide the result. Ties in magnitude go to the yy branch, so a
		// delta of (2,-2) gives SOUTH and a zero delta gives EAST.
		val position = to - this
		return if (abs(position.xx) > abs(position.yy)) { // compare xx and yy
			if (position.xx > 0) ModelDir.EAST else ModelDir.WEST
		} else {
			if (position.yy > 0) ModelDir.NORTH else if (position.yy < 0) ModelDir.SOUTH else ModelDir.EAST // default EAST
		}
	}

	/**
	 * Scale by n.
	 */
	operator fun times(n: Int): ModelPosition {
		return ModelPosition(coord * n, zz * n)
	}

	override fun toString(): String {
		return "$xx,$yy,$zz"
	}

	/**
	 * Euclidean distance, including the height.
	 */
	fun len2(other: ModelPosition): Float {
		// Despite the name, this returns the distance itself and not its square: (0,0,0) to
		// (3,4,0) gives 5.0.
		return sqrt(((this.xx - other.xx) * (this.xx - other.xx) + (this.yy - other.yy) * (this.yy - other.yy)).toFloat() + (this.zz.h - other.zz.h) * (this.zz.h - other.zz.h))
	}

	/**
	 * Manhattan distance on tiles only, ignoring height: (0,0) to (3,4) gives 7.
	 */
	fun len1(other: ModelPosition): Int {
		return abs(this.xx - other.xx) + abs(this.yy - other.yy)
	}

	/**
	 * Chebyshev distance on tiles only: (0,0) to (3,4) gives 4.
	 */
	fun lenInf(other: ModelPosition): Int {
		return max(abs(this.xx - other.xx), abs(this.yy - other.yy))
	}

	fun toViewPosition(): Vector3 {
		return Vector3(ViewController.toX(xx, yy), ViewController.toY(xx, yy), ViewController.toZ(zz))
	}

}
