/*
 * Six view directions: four diagonal screen directions (indices 0 to 3) plus above and below (4
 * and 5). Each converts to a model direction relative to a chosen south, to a drawing angle, or to
 * a unit vector.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.math.Vector2
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.ModelDir

enum class Dir(val v: Int) {
    DL(0), DR(1), UR(2), UL(3), AB(4), BL(5);

    /**
     * Horizontal indices are shifted by southDir's index, and the +4 keeps the value non-negative
     * before the modulo; e.g. UR (2) with southDir UL (3) gives (2-3+4)%4 = 3.
     */
    fun toModelDir(southDir: Dir = ViewController.xxAxis): ModelDir = when (this) {
        AB -> ModelDir.ABOVE
        BL -> ModelDir.BELOW
        else -> ModelDir[(v - southDir.v + 4) % 4]
    }

    companion object {
        operator fun get(index: Int): Dir = when (index) {
            0 -> DL
            1 -> DR
            2 -> UR
            3 -> UL
            4 -> AB
            5 -> BL
            else -> throw Exception("Enum value of DIR is ${values().map{ it.v }} but $index")
        }
    }

    fun opposite(): Dir = when (this) {
        DL -> UR
        DR -> UL
        UL -> DR
        UR -> DL
        AB -> BL
        BL -> AB
    }

    /**
     * The diagonal angles are those of the vectors from toVector2: (2,1) lies at atan(0.5), about
     * 26.57 degrees, and the others mirror it.
     */
    fun toRot(): Float {
        return when (this) {
            AB -> 90.0f
            BL -> -90.0f
            DL -> 206.56505f
            DR -> -26.565052f
            UR -> 26.565052f
            UL -> 153.43495f
        }
    }

    /**
     * d counts steps through the index order DL, DR, UR, UL and wraps modulo 4; e.g. UL (3) with d
     * = 1 becomes DL (0).
     */
    fun rotateCW90(d: Int): Dir {
        return when (this) {
            // vertical directions are not affected by a horizontal rotation
            AB, BL -> this
            else -> get((this.v + d) % 4)
        }
    }

    fun toVector2(): Vector2 {
        val vector2 = when (this) {
            AB -> Vector2(0.0f, 1.0f)
            BL -> Vector2(0.0f, -1.0f)
            DL -> Vector2(-2.0f, -1.0f)
            DR -> Vector2(2.0f, -1.0f)
            UR -> Vector2(2.0f, 1.0f)
            UL -> Vector2(-2.0f, 1.0f)
        }
        // nor() makes each vector unit length, so (2,1) becomes about (0.894, 0.447).
        return vector2.nor()
    }
}
