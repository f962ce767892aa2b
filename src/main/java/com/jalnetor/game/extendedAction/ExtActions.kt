/*
 * Factory methods that take actions from the libGDX pool through Actions.action and fill in their
 * fields, so each returned action is pooled and is reset when freed. The jump factories differ
 * only in class and gravity; each clears the interpolation so TemporalAction passes the raw
 * percent to update, which the jump arcs rely on. getInitialRot predicts the facing that
 * JumpToWDir gives an actor in begin.
 */
package com.jalnetor.game.extendedAction

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction

class ExtActions : Actions(){
    companion object {
        fun arrowJumpTo(p0: Vector3, p1: Vector3, setDir: Boolean = true, maxDist: Int = 4): ArrowJumpTo {
            // p0 and p1 are stored by reference, so changing those vectors before the action
            // begins changes its flight.
            val action: ArrowJumpTo = action(ArrowJumpTo::class.java)
            action.p0 = p0
            action.p1 = p1
            action.dist = maxDist
            action.changeRot = setDir
            return action
        }

        fun jumpTo(x: Float, y: Float, z: Float, duration: Float): JumpTo {
            val action: JumpTo = action(JumpTo::class.java)
            action.setPosition(x, y, z)
            action.duration = duration
            action.setInterpolation(null)
            // Gravity sets the arc height for a given duration: JumpTo launches at (endZ -
            // startZ)/dur + g*dur/2, so a flat 0.2 s jump with g 2000 peaks at 2000*0.2*0.2/8 = 10
            // units above the straight line.
            action.g = 2000f
            return action
        }

        fun jumpToLower(x: Float, y: Float, z: Float, duration: Float): JumpToD {
            val action: JumpToD = action(JumpToD::class.java)
            action.setPosition(x, y, z)
            action.duration = duration
            action.setInterpolation(null)
            // JumpToD's arc is an offset that returns to zero, here peaking at
            // 1000*duration*duration/8.
            action.g = 1000f
            return action
        }

        fun jumpToHigher(x: Float, y: Float, z: Float, duration: Float): JumpTo {
            val action: JumpTo = action(JumpTo::class.java)
            action.setPosition(x, y, z)
            action.duration = duration
            action.setInterpolation(null)
            action.g = 5000f
            return action
        }

        fun jumpToWDir(x: Float, y: Float, z: Float, duration: Float, ff: Boolean = false): JumpToWDir {
            val action: JumpToWDir = action(JumpToWDir::class.java)
            action.setPosition(x, y, z)
            action.duration = duration
            action.setInterpolation(null)
            // g stays at JumpTo's default of 700.
            action.ff = ff
            return action
        }

        fun getInitialRot(from: Vector3, to: Vector3, duration: Float): Float {
            // This reduces to to.z - from.z + 350*duration*duration, which is duration times
            // JumpTo's launch speed for g 700 without ff, the same initZoomZ that JumpToWDir uses;
            // a flat 0.2 s jump adds 14 to the y offset before the angle is taken.
            val initZoomZ: Float = duration * ((to.z - from.z) / duration + 350 * duration)

            return Vector2(to.x - from.x, to.y - from.y + initZoomZ).angle() - 90
        }

        fun moveTo(x: Float, y: Float, z: Float, duration: Float, interpolation: Interpolation = Interpolation.linear, ff: Boolean = false): MoveTo {
            val action: MoveTo = action(MoveTo::class.java)
            // Linear is skipped because a reset pooled action has no interpolation, which
            // TemporalAction treats as linear.
            if (interpolation != Interpolation.linear) action.setInterpolation(interpolation)
            action.setPosition(x, y, z)
            // ff is stored here, and MoveTo.begin divides duration by 3 once when it is set.
            action.ff = ff
            action.duration = duration
            return action
        }

        fun moveBy(amountX: Float, amountY: Float, amountZ: Float, duration: Float, interpolation: Interpolation = Interpolation.linear): MoveBy {
            val action: MoveBy = action(MoveBy::class.java)
            if (interpolation != Interpolation.linear) action.setInterpolation(interpolation)
            action.setAmount(amountX, amountY, amountZ)
            action.duration = duration
            return action
        }

        /**
         * Creates an action that runs the given function.
         *
         * @see RunnableAction
         */
        fun execute(r: () -> Unit): RunnableAction {
            val action: RunnableAction = action(RunnableAction::class.java)
            // Wraps the Kotlin function so RunnableAction can run it once when the action acts.
            action.runnable = Runnable { r.invoke() }
            return action
        }
    }
}
