/*
 * Draws a skeletal animation chosen by facing direction from four slots indexed by Dir.v. The
 * constructor fills the slots once, reusing or mirroring the animations it is given to cover the
 * missing directions. Each draw call then picks the slot for the requested direction and forwards
 * to SkeletalAnim.draw, passing either the caller's view units or the unit's own.
 */
package com.jalnetor.game.ViewUnits

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.Dir.DL
import com.jalnetor.game.view.Dir.DR
import com.jalnetor.game.view.Dir.UL
import com.jalnetor.game.view.Dir.UR

class SkeletalAnimViewUnit(
    name: String,
    sizeX: Float,
    sizeY: Float,
    dl: SkeletalAnim?,
    ur: SkeletalAnim? = null,
    dr: SkeletalAnim? = null,
    ul: SkeletalAnim? = null
) :
    ViewUnit(name, 0f, 0f, sizeX, sizeY) {
    /**
     * When true, draw passes internalViewUnits instead of the caller's array, so internalViewUnits
     * must be assigned before the first draw or the lateinit read throws.
     */
    var drawInternalViewUnits = false
    lateinit var internalViewUnits: Array<ViewUnit?>
    private val anims = arrayOfNulls<SkeletalAnim>(4)
    var playMode = SkeletalAnim.EPlayMode.LOOP

    override fun draw(
        batch: Batch,
        stateTime: Float,
        dir: Dir,
        viewIndex: Int,
        x: Float,
        y: Float,
        rot: Float,
        viewUnits: Array<ViewUnit?>?,
        colors: Array<Color?>?
    ) {
        // Nothing is drawn when the slot for dir is null, or when internal units are off and
        // viewUnits is null.
        if (drawInternalViewUnits) {
            val anim = anims[dir.v]
            if (anim != null) {
                anim.draw(
                    batch, stateTime, x, y, internalViewUnits, colors,
                    playMode
                )
            }
        } else if (viewUnits != null) {
            val anim = anims[dir.v]
            if (anim != null) {
                anim.draw(
                    batch, stateTime, x, y, viewUnits, colors,
                    playMode
                )
            }
        }
    }

    /**
     * Forwards to SkeletalAnim.draw with the same arguments and null checks as the overload above.
     */
    override fun draw(
        batch: Batch,
        stateTime: Float,
        dir: Dir,
        viewIndex: Int,
        x: Float,
        y: Float,
        scaleX: Float,
        scaleY: Float,
        rot: Float,
        viewUnits: Array<ViewUnit?>?,
        colors: Array<Color?>?
    ) {
        if (drawInternalViewUnits) {
            val anim = anims[dir.v]
            if (anim != null) {
                anim.draw(
                    batch, stateTime, x, y, internalViewUnits, colors,
                    playMode
                )
            }
        } else if (viewUnits != null) {
            val anim = anims[dir.v]
            if (anim != null) {
                anim.draw(
                    batch, stateTime, x, y, viewUnits, colors,
                    playMode
                )
            }
        }
    }

    fun getAnim(n: Int): SkeletalAnim? {
        return anims[n]
    }

    init {
        anims[DL.v] = dl
        // The duration is taken from dl alone and is 0 when dl is null.
        animationDuration = dl?.animationDuration ?: 0f
        if (ur != null) {
            anims[UR.v] = ur
            // When both ur and dr are given, ul is stored as passed, so a null ul leaves that slot
            // empty and draw skips it.
            if (dr != null) {
                anims[DR.v] = dr
                anims[UL.v] = ul
            } else {
                // Without dr, the DR slot gets a flipped copy of dl and the UL slot a flipped copy
                // of ur, and any ul argument is ignored.
                anims[DR.v] = dl?.copy()?.flip()
                anims[UL.v] = ur.copy().flip()
            }
        } else {
            // a single animation is used for every direction
            anims[3] = dl
            anims[2] = dl
            anims[1] = dl
        }
    }
}
