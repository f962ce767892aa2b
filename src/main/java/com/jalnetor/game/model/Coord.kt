/*
 * An integer grid coordinate with vector arithmetic, 90-degree rotation, distances in three norms,
 * and conversion to a ModelDir step direction. The arithmetic operators build a result Coord and
 * leave the receiver unchanged. plusAssign and minusAssign change the receiver in place. equals
 * and hashCode depend on the mutable xx and yy, so a Coord used as a hash key must not be changed
 * while it is stored.
 */
package com.jalnetor.game.model

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Pool
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max

class Coord(var xx: Int = 0, var yy: Int = 0) {

    constructor(position: ModelPosition) : this(position.coord)

    constructor(coord: Coord) : this(coord.xx, coord.yy)

    companion object {
        // Takes an instance from CoordPool and overwrites both fields, so a recycled Coord carries
        // no stale values. It reads Gdx.app, so it needs a running libGDX application.
        operator fun invoke(x: Int, y: Int): Coord {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "From pool")
            return CoordPool.obtain().also {
                it.xx = x; it.yy = y
            }
        }
        operator fun invoke(coord: Coord): Coord {
            if (Gdx.app.logLevel >= Application.LOG_DEBUG) Gdx.app.debug("DEBUG", "From pool")
            return invoke(coord.xx, coord.yy)
        }
    }

    object CoordPool: Pool<Coord>(16) {
        override fun newObject(): Coord {
            return Coord()
        }
    }

    /**
     * Matches equals. Collisions are possible: (1,2) and (0,33) both hash to 33.
     */
    override fun hashCode() = xx * 31 + yy

    operator fun unaryMinus() = Coord(-xx, -yy)

    operator fun plus(another: Coord) = Coord(xx + another.xx, yy + another.yy)

    operator fun minus(another: Coord) = Coord(xx - another.xx, yy - another.yy)

    operator fun times(number: Int) = Coord(xx * number, yy * number)

    operator fun times(another: Coord) = Coord(xx * another.xx, yy * another.yy)

    /**
     * NORTH is +y and SOUTH is -y. Any other ModelDir adds (0,0). For example, (2,3) + WEST gives
     * (1,3).
     */
    operator fun plus(dir: ModelDir): Coord {
        val coord: Coord = when (dir) {
            ModelDir.EAST -> Coord(1, 0)
            ModelDir.NORTH -> Coord(0, 1)
            ModelDir.WEST -> Coord(-1, 0)
            ModelDir.SOUTH -> Coord(0, -1)
            else -> Coord(0, 0)
        }
        return this.plus(coord)
    }

    override fun equals(other: Any?) = ((other is Coord) && (xx == other.xx) && (yy == other.yy))

    /**
     * Each step rotates counterclockwise with y up. mod(4) maps negative n into 0..3, so rot90(-1)
     * takes the last branch: (1,0) becomes (0,-1), a clockwise turn.
     */
    fun rot90(n: Int = 1) = when (n.mod(4)) {
        0 -> Coord(this)
        1 -> Coord(-yy, xx)
        2 -> Coord(-xx, -yy)
        else -> Coord(yy, -xx)
    }

    operator fun plusAssign(another: Coord) {
        xx += another.xx
        yy += another.yy
    }

    operator fun minusAssign(another: Coord) {
        xx -= another.xx
        yy -= another.yy
    }

    fun dist1(other: ModelPosition) = abs(xx - other.xx) + abs(yy - other.yy)
    fun dist1(other: Coord?) =  if (other==null) 0 else abs(xx - other.xx) + abs(yy - other.yy)

    fun dist1(otherXX: Int, otherYY: Int) = abs(xx - otherXX) + abs(yy - otherYY)

    /**
     * Squared Euclidean distance. A null argument gives 0, as it does for dist1. From (0,0) to
     * (3,4): dist1 is 7, dist2 is 25 and distInf is 4.
     */
    fun dist2(other: Coord?) = if (other==null) 0 else (other - this).norm2()

    fun norm1() = abs(xx) + abs(yy)
    fun norm2() = xx * xx + yy * yy

    fun distInf(other: ModelPosition) = max(abs(xx - other.xx), abs(yy - other.yy))
    fun distInf(other: Coord) = max(abs(xx - other.xx), abs(yy - other.yy))

    fun distInf(otherXX: Int, otherYY: Int) = max(abs(xx - otherXX), abs(yy - otherYY))

    override fun toString() = "($xx,$yy)"

    fun dirTo(to: Coord): ModelDir {
        return (to - this).toModelDir()
    }

    /**
     * The axis with the larger absolute value wins. Ties go to the vertical axis because the
     * comparison is strict, so (2,2) gives NORTH and (2,-2) gives SOUTH. (0,0) falls back to EAST.
     */
    fun toModelDir(): ModelDir {
        return if (xx.absoluteValue > yy.absoluteValue) if (xx>0) ModelDir.EAST else ModelDir.WEST
        else if (yy>0) ModelDir.NORTH else if (yy<0) ModelDir.SOUTH else ModelDir.EAST
    }
}
