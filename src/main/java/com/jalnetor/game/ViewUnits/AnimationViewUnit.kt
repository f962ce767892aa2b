/*
 * Draws a TextureRegion animation picked by facing direction. AnimationSubUnit keeps one animation
 * per slot, indexed by Dir.v, and fills missing directions from dl or from mirrored copies.
 * createAnimationSubUnit builds that holder from atlas regions, either as one sequence or as
 * per-direction sequences. Both draw overloads sample the slot for dir at stateTime and shift by
 * the anchor, while drawCenter always uses DL and shifts by the centre. Frame and animation
 * durations are copied from slot 0 at construction, and setPlayMode later sets one mode on every
 * stored animation.
 */
package com.jalnetor.game.ViewUnits

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.jalnetor.game.view.Dir

/**
 * anchorX and anchorY go to the base constructor twice, in the second and third positions and
 * again in the sixth and seventh.
 */
class AnimationViewUnit(
    name: String,
    sizeX: Float,
    sizeY: Float,
    anchorX: Float,
    anchorY: Float,
    sub_units: AnimationSubUnit,
    rotBase: Float = 0f,
) : ViewUnit(
    name,
    anchorX,
    anchorY,
    sizeX,
    sizeY,
    anchorX,
    anchorY,
    rotBase
) {
    private val view: AnimationSubUnit

    class AnimationSubUnit(
        dl: Animation<out TextureRegion>,
        ur: Animation<out TextureRegion>? = null,
        dr: Animation<out TextureRegion>? = null,
        ul: Animation<out TextureRegion>? = null
    ) {
        val animations: Array<Animation<out TextureRegion>?> =
            arrayOfNulls<Animation<out TextureRegion>?>(4)

        // Builds a horizontally mirrored copy of the given animation.
        fun flip(toFlip: Animation<out TextureRegion>): Animation<out TextureRegion> {
            val frameDuration = toFlip.frameDuration
            // The frame count is the total duration divided by the frame duration, truncated: 0.4
            // and 0.2 give 2 frames.
            val frames = (toFlip.animationDuration / frameDuration).toInt()
            val frameArray = arrayOfNulls<TextureRegion>(frames)
            var time = 0f
            for (i in 0 until frameArray.size) {
                // Each sample falls at the start of frame i. time only advances when a frame comes
                // back, so a null key frame leaves that slot null. TextureRegion(x) makes a new
                // region, so flipping it leaves the source frame unchanged.
                toFlip.getKeyFrame(time)?.let(fun(x) {
                    frameArray.set(i, TextureRegion(x).apply {
                        flip(true, false)
                    }
                    )
                    time += frameDuration
                })
            }
            // The mirrored copy gets the Animation constructor's default play mode, not the mode
            // of the source.
            val res = Animation<TextureRegion>(frameDuration, *frameArray)
            return res
        }

        init {
            animations[Dir.DL.v] = dl
            // With ur but no dr, DR mirrors dl and UL mirrors ur, and ul is ignored. With dr
            // given, ul is stored as passed, or UL mirrors ur if ul is null.
            if (ur != null) {
                animations[Dir.UR.v] = ur
                if (dr == null) {
                    animations[Dir.DR.v] = flip(dl)
                    animations[Dir.UL.v] = flip(ur)
                } else {
                    animations[Dir.DR.v] = dr
                    animations[Dir.UL.v] = ul ?: flip(ur)
                }
            } else {
                // Without ur, slots 1 to 3 are set by literal index, so those directions show dl
                // unmirrored.
                animations[3] = dl
                animations[2] = dl
                animations[1] = dl
            }
        }
    }

    /**
     * The additive flag is backed by a private field that starts as false.
     */
    override var additive: Boolean
        get() = _additive
        set(value) {
            _additive = value
        }
    private var _additive: Boolean = false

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
        // The !! throws if the slot for dir is null. Subtracting the anchor turns x, y into the
        // frame's lower-left corner: x 100 with anchorX 16 draws from 84.
        val frame = view.animations[dir.v]!!.getKeyFrame(stateTime)
        batch.draw(
            frame, x - anchorX, y - anchorY,
            rotCenterX, rotCenterY, sizeX, sizeY, 1f, 1f, rot
        )
    }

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
        // The anchor offset is scaled along with the frame, so anchorX 16 at scaleX 2 starts the
        // frame at x - 32.
        val frame = view.animations[dir.v]!!.getKeyFrame(stateTime)
        batch.draw(
            frame,
            x - anchorX * scaleX,
            y - anchorY * scaleY,
            rotCenterX,
            rotCenterY,
            sizeX,
            sizeY,
            scaleX,
            scaleY,
            rot
        )
    }

    override fun drawCenter(
        batch: Batch,
        stateTime: Float,
        viewIndex: Int,
        x: Float,
        y: Float,
        scaleX: Float,
        scaleY: Float,
        rot: Float,
        viewUnits: Array<ViewUnit?>?,
    ) {
        // Direction is ignored here: the DL animation is always sampled, and the offset uses
        // centerX and centerY scaled.
        val frame = view.animations[Dir.DL.v]!!.getKeyFrame(stateTime)
        batch.draw(
            frame,
            x - centerX * scaleX,
            y - centerY * scaleY,
            rotCenterX,
            rotCenterY,
            sizeX,
            sizeY,
            scaleX,
            scaleY,
            rot
        )
    }

    fun getAnimation(): AnimationSubUnit {
        return view
    }

    init {
        view = sub_units
        this.name = name
        // Both durations are read from slot 0 alone, and !! throws if that slot is null.
        frameDuration = view.animations[0]!!.frameDuration
        animationDuration = view.animations[0]!!.animationDuration
    }

    fun setPlayMode(loopType: Animation.PlayMode) {
        // Mirrored copies are separate Animation objects, so each slot needs its own assignment,
        // and null slots are skipped.
        for (animation in this.view.animations) {
            animation?.let { it.playMode = loopType }
        }
    }
}

/**
 * Without hasDir, every region named name forms one animation and fills all directions. With it,
 * each index 0 to 3 looks up its own region set.
 */
fun createAnimationSubUnit(atlas: TextureAtlas, name: String, hasDir: Boolean, frameDuration: Float = 0.05f): AnimationViewUnit.AnimationSubUnit {
    if (!hasDir) {
        val regions = atlas.findRegions(name)
        return AnimationViewUnit.AnimationSubUnit(
            Animation<TextureRegion>(frameDuration, regions),
            null,
            null,
            null
        )
    } else {
        val ans = arrayOfNulls<Animation<TextureRegion>?>(4)

        for (i in 0 until 4) {
            // The whole key is lowercased, so only lowercase atlas entries can match.
            val n = ("${name}_" + Dir.get(i)).lowercase()
            val regions = atlas.findRegions(n)
            // An empty or null region set leaves that index null rather than creating an empty
            // animation.
            val f = if (null != regions && regions.size > 0) Animation<TextureRegion>(frameDuration, regions) else null
            ans[i] = f
        }

        // Index 0 becomes dl, 2 ur, 1 dr and 3 ul. An atlas lacking index 0 or index 2 ends in the
        // exception below.
        if (ans[0] != null && ans[2] != null) {
            return AnimationViewUnit.AnimationSubUnit(
                ans[0]!!,
                ans[2]!!,
                ans[1],
                ans[3]
            )
        }
        throw Exception("Animation sprite $name should have dl and ur region!")
    }
}
