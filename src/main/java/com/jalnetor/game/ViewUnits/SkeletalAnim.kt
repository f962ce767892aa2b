package com.jalnetor.game.ViewUnits

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.jalnetor.game.view.Dir

/**
 * A frame-by-frame animation of parts, read by AnimLoader from an .anim JSON file such as
 * {"frameDuration": 0.1, "frames": [{"parts": [{"index": 1, "x": 0, "y": 12, "rot": 5}, ...]}, ...]}.
 * Each part draws the view unit at its index in the caller's array (a unit's body parts, by
 * BODY_PARTS value) at an offset, rotation and scale, tinted by the color at the same index.
 * Parts are drawn in listed order, back to front.
 */
class SkeletalAnim {
    enum class EPlayMode { NORMAL, LOOP }

    class Part {
        var index = 0
        var viewIndex = 0
        var dir = Dir.DL
        var x = 0f
        var y = 0f
        var rot = 0f
        var scaleX = 1f
        var scaleY = 1f

        fun copy() = Part().also {
            it.index = index; it.viewIndex = viewIndex; it.dir = dir
            it.x = x; it.y = y; it.rot = rot; it.scaleX = scaleX; it.scaleY = scaleY
        }
    }

    class Frame {
        var parts: Array<Part> = arrayOf()
    }

    var frameDuration = 0.1f
    var frames: Array<Frame> = arrayOf()

    val animationDuration: Float
        get() = frameDuration * frames.size

    /** A deep copy, so that flipping it leaves this animation as it is. */
    fun copy() = SkeletalAnim().also { anim ->
        anim.frameDuration = frameDuration
        anim.frames = Array(frames.size) { i -> Frame().apply { parts = Array(frames[i].parts.size) { frames[i].parts[it].copy() } } }
    }

    /** Mirrors the animation left to right: offsets and rotations turn over, parts face the other side. */
    fun flip(): SkeletalAnim {
        frames.forEach { frame ->
            frame.parts.forEach {
                it.x = -it.x
                it.rot = -it.rot
                it.dir = when (it.dir) {
                    Dir.DL -> Dir.DR
                    Dir.DR -> Dir.DL
                    Dir.UL -> Dir.UR
                    Dir.UR -> Dir.UL
                    else -> it.dir
                }
            }
        }
        return this
    }

    fun draw(batch: Batch, stateTime: Float, x: Float, y: Float, viewUnits: Array<out ViewUnit?>, colors: Array<out Color?>?, playMode: EPlayMode) {
        if (frames.isEmpty()) return
        val n = if (frameDuration > 0f) (stateTime / frameDuration).toInt() else 0
        val frame = frames[if (playMode == EPlayMode.LOOP) n % frames.size else n.coerceIn(0, frames.size - 1)]
        val batchColor = Color(batch.color)
        frame.parts.forEach { part ->
            val vu = viewUnits.getOrNull(part.index) ?: return@forEach
            val color = colors?.getOrNull(part.index)
            if (color != null) batch.color = Color(batchColor).mul(color)
            vu.draw(batch, stateTime, part.dir, part.viewIndex, x + part.x, y + part.y, part.scaleX, part.scaleY, part.rot)
            if (color != null) batch.color = batchColor
        }
    }
}
