/*
 * Lists the four horizontal headings and the two vertical ones, each with an integer code that get
 * turns back into its constant and that throws on any other code. The horizontal codes run 0 to 3
 * in the order east, north, west, south, and rotate90 depends on that order for its modulo
 * arithmetic. Directions convert to unit offsets as ModelPosition or Coord, and to view-side Dir
 * values; vertical directions have no Coord offset and give (0, 0).
 */
package com.jalnetor.game.model

import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.view.Dir
import kotlin.math.abs

enum class ModelDir(val v: Int) {
    EAST (0), NORTH( 1), WEST(2), SOUTH( 3), ABOVE( 4), BELOW( 5);

    companion object {
        operator fun get(v: Int): ModelDir {
            return when (v) {
                0 -> EAST
                1 -> NORTH
                2 -> WEST
                3 -> SOUTH
                4 -> ABOVE
                5 -> BELOW
                else -> throw Exception("Enum value of ModelDir is ${ModelDir.values().map { it.v }} but $v")
            }
        }

        fun getRandomHeadingPosition() = get((Randomizer.static.nextIntUntil(4)))

        fun getDirection(from: ModelPosition, to: ModelPosition): ModelDir {
            val diff = (to - from)
            // The axis with the larger difference wins, and a tie goes to the vertical test. A
            // zero difference falls back to EAST. Example: a difference of (2, -2) is a tie, so
            // the result is SOUTH.
            return if (abs(diff.xx) > abs(diff.yy)) {
                if (diff.xx > 0) EAST else WEST
            } else {
                if (diff.yy > 0) NORTH else if (diff.yy < 0) SOUTH else EAST
            }
        }

        fun dirToModelPosition(dir: ModelDir): ModelPosition {
            return when (dir) {
                EAST -> ModelPosition(1, 0, 0F)
                NORTH -> ModelPosition(0, 1, 0F)
                WEST -> ModelPosition(-1, 0, 0F)
                SOUTH -> ModelPosition(0, -1, 0F)
                ABOVE -> ModelPosition(0, 0, 1F)
                BELOW -> ModelPosition(0, 0, -1F)
            }
        }

        fun dirToCoord(dir: ModelDir): Coord {
            return when (dir) {
                EAST -> Coord(1, 0)
                NORTH -> Coord(0, 1)
                WEST -> Coord(-1, 0)
                SOUTH -> Coord(0, -1)
                else -> Coord(0, 0)
            }
        }
    }

    fun toCoord(): Coord {
        return when (this) {
            EAST -> Coord(1, 0)
            NORTH -> Coord(0, 1)
            WEST -> Coord(-1, 0)
            SOUTH -> Coord(0, -1)
            else -> Coord(0, 0)
        }
    }

    fun toDir(): Dir {
        // Horizontal headings pass their code to the view axis' rotateCW90, and vertical ones map
        // straight to fixed Dir values.
        return when (this) {
            ABOVE -> Dir.AB
            BELOW -> Dir.BL
            else -> ViewController.xxAxis.rotateCW90(v)
        }
    }

    fun opposite(): ModelDir {
        return when (this) {
            EAST -> WEST
            NORTH -> SOUTH
            WEST -> EAST
            SOUTH -> NORTH
            ABOVE -> BELOW
            BELOW -> ABOVE
        }
    }

    operator fun unaryMinus() = opposite()

    fun rotate90(d: Int = 1): ModelDir {
        // Kotlin's % keeps the sign of the dividend, so a negative sum is shifted up by 4.
        // Example: EAST.rotate90(-1) gives -1, then 3, which is SOUTH.
        val v = (this.v + d) % 4
        return when (this) {
            ABOVE, BELOW -> this
            else -> get(if (v < 0) v + 4 else v)
        }
    }
    fun symXAxis(): ModelDir{
        return when(this){
            NORTH -> SOUTH
            SOUTH -> NORTH
            else -> this
        }
    }
    fun symYAxis(): ModelDir{
        return when(this){
            EAST -> WEST
            WEST -> EAST
            else -> this
        }
    }
}
