/*
 * Darkens the screen with a light mask that is rebuilt every frame. act() renders into an
 * offscreen framebuffer that is cleared to the grey level clearColor, then adds point-light
 * sprites at each marker position. draw() multiplies that texture over whatever was drawn before
 * it. fadeOut and fadeIn bring the group to the front and run a BrightnessAction that animates
 * clearColor; the fade-in action removes the dimmer from its parent when it finishes. updateFBO
 * must be called when the UI size changes so the buffer and projection match.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.ZOOM_AMOUNT
import com.jalnetor.game.inGameTips.InGameTipMarker
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.view.Dir

import java.util.ArrayList

class ScreenDimmer : Group() {
    var fbo = FrameBuffer(Pixmap.Format.RGBA4444, ViewController.UI_WIDTH.toInt(), ViewController.UI_HEIGHT.toInt(), false)
    /**
     * The projection maps UI units one-to-one onto framebuffer pixels, so marker coordinates can
     * be drawn directly.
     */
    var fboBatch = SpriteBatch().apply { projectionMatrix = Matrix4().setToOrtho2D(0f, 0f, ViewController.UI_WIDTH, ViewController.UI_HEIGHT) }

    var region = TextureRegion()
    var pointLightVU: ViewUnit? = Global.assets.viewUnitsMap["point_light"]
    /**
     * Grey level of the unlit areas; with the multiply blend in draw(), 0.5 leaves the screen
     * unchanged and 0 turns it black.
     */
    var clearColor = 0.1f
    /**
     * Goes from 0.5 (no change) to 0 (black) over half a second.
     */
    var fadeOutAction = BrightnessAction(0.5f, 0f, 0.5f, this)
    /**
     * Goes from black back to no change, then removes the dimmer.
     */
    var fadeInAction = BrightnessAction(0f, 0.5f, 0.5f, this, true)
    var whiteRegion: TextureRegion = (Global.assets.viewUnitsMap["hp_region"] as TextureRegionViewUnit).region!!
    /**
     * Tint for the lights; under additive blending each light adds up to 0.5 per channel.
     */
    var dimColor = Color(0.5f, 0.5f, 0.5f, 1f)

    var markers: ArrayList<InGameTipMarker>? = null
    /**
     * Disposes the old buffer and batch before replacing them, so GL resources are not leaked on
     * resize.
     */
    fun updateFBO() {
        fbo.dispose()
        fbo = FrameBuffer(Pixmap.Format.RGBA4444, ViewController.UI_WIDTH.toInt(), ViewController.UI_HEIGHT.toInt(), false)
        fboBatch.dispose()
        fboBatch = SpriteBatch().apply { projectionMatrix = Matrix4().setToOrtho2D(0f, 0f, ViewController.UI_WIDTH, ViewController.UI_HEIGHT) }
    }

    fun fadeOut() {
        // Preset to the action's start value so a frame rendered before the action first updates
        // already matches it.
        clearColor = 0.5f
        fadeOutAction.reset()
        // Moves to the front so the multiply covers every sibling drawn earlier.
        toFront()
        addAction(fadeOutAction)
    }

    fun fadeIn() {
        clearColor = 0f
        fadeInAction.reset()
        toFront()
        addAction(fadeInAction)
    }

    fun drawFbo() {
        fbo.begin()
        Gdx.gl.glClearColor(clearColor, clearColor, clearColor, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        // no need to draw when the room is rotating
        if (Global.vc.currentRoomView?.rotating != true) {
            fboBatch.begin()

            //LIGHT SOURCES
            fboBatch.enableBlending()
            fboBatch.setColor(dimColor)
            // Additive blending lets overlapping lights sum, clamped at white.
            fboBatch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE)

            // The light size is inversely proportional to the zoom factor, e.g. a factor of 1
            // gives 1/3; zoom index 0 is used when there are no settings.
            val sizeR = 1f / ((ZOOM_AMOUNT.values[Settings.setting?.zoom ?: 0].v) * 3f)

            markers?.forEach {
                // Markers that have a modelToPoint get the zoom-scaled light, but only while no
                // window is open; otherwise a visible marker gets a fixed 0.5 scale.
                if (it.modelToPoint != null && Global.vc.windowStack.isEmpty()) {
                    pointLightVU!!.draw(fboBatch, 0f, Dir.DL, 0, it.markedX, it.markedY, sizeR, sizeR, 0f, null)
                } else if (it.isToMarkVisible()) {
                    pointLightVU!!.draw(fboBatch, 0f, Dir.DL, 0, it.markedX, it.markedY, 0.5f, 0.5f, 0f, null)
                }
            }

            // Restores the default blend and colour because the batch is reused next frame.
            fboBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
            fboBatch.setColor(Color.WHITE)
            fboBatch.end()
        }
        fbo.end()

        region.setRegion(fbo.colorBufferTexture)
        // The framebuffer texture has its origin at the bottom left, so it is flipped vertically
        // to draw upright.
        region.flip(false, true);
    }

    override fun act(delta: Float) {
        super.act(delta)

        // Re-renders the mask each frame during act, before draw uses it.
        drawFbo()
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        super.draw(batch, parentAlpha)

        // The texture is null until the first drawFbo.
        if (region.texture != null) {
            // DST_COLOR/SRC_COLOR gives 2·src·dst; e.g. a mask of 0.25 halves the screen
            // brightness, and 0.5 leaves it as is.
            batch?.setBlendFunction(GL20.GL_DST_COLOR, GL20.GL_SRC_COLOR)
            batch?.draw(region, 0f, 0f)
            batch?.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        }
    }

    /**
     * Linearly interpolates dimmer.clearColor; e.g. start 0.5, end 0 and percent 0.4 give 0.3.
     */
    class BrightnessAction(var start: Float, var end: Float, duration: Float, var dimmer: ScreenDimmer, var removeAfterEnd: Boolean = false) : TemporalAction() {
        init {
            this.duration = duration
        }

        /**
         * Pins the exact end value and, for fade-in, detaches the dimmer.
         */
        override fun end() {
            dimmer.clearColor = end
            if (removeAfterEnd) dimmer.remove()
        }

        override fun begin() {}

        override fun update(percent: Float) {
            when (percent) {
                0f -> {
                    dimmer.clearColor = start
                }
                1f -> {
                    dimmer.clearColor = end
                }
                else -> {
                    dimmer.clearColor = start + (end - start) * percent
                }
            }
        }
    }
}
