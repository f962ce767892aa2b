/*
 * Renders lights into an offscreen light map and then blends that map over the scene. Each MyLight
 * adds itself to the shared lights array when constructed. update sizes the frame buffer and batch
 * to the viewport. prepareLights clears the buffer and draws every light into it additively.
 * drawLights then composites the buffer onto a batch that has already begun, so prepareLights must
 * run first in each frame.
 */
package com.jalnetor.game.managers

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.Array
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.RoomView

object LightingManager {
    var castingMagicMode = false

    var lights = Array<MyLight>()
    var ambientColor = Color(0.5f, 0.5f, 0.5f, 1f)

    /**
     * Starts at 1280 by 800; update replaces it with a buffer matching the given size.
     */
    var lightsBuffer: FrameBuffer = FrameBuffer(Pixmap.Format.RGBA8888, 1280, 800, false)

    var lightsRegion = TextureRegion()
    var lightsBatch: SpriteBatch = SpriteBatch()

    var litUnits = true

    /**
     * Disposes the old batch and buffer before making new ones, and maps one projection unit to
     * one buffer pixel.
     */
    fun update(width: Int, height: Int) {
        lightsBatch.dispose()
        lightsBatch = SpriteBatch()
        lightsBatch.projectionMatrix = Matrix4().setToOrtho2D(0f, 0f, width.toFloat(), height.toFloat())

        lightsBuffer?.dispose()
        lightsBuffer = FrameBuffer(Pixmap.Format.RGBA8888, width, height, false)
        lightsBuffer?.colorBufferTexture?.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)

        lightsRegion?.setRegion(lightsBuffer!!.colorBufferTexture)
        // Frame buffer textures are stored bottom-up, so the region is flipped vertically to draw
        // upright.
        lightsRegion.flip(false, true)
    }

    fun prepareLights() {
        lightsBuffer!!.begin()
        // On low settings the buffer starts at the ambient color and lights add to it. Otherwise
        // it starts black, and the lighting shader receives ambientColor and the RoomView regions
        // instead.
        if (Settings.setting?.lowSetting == true) {
            Gdx.gl.glClearColor(ambientColor.r, ambientColor.g, ambientColor.b, 1f)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        } else {
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        }

        lightsBatch.begin()
        if (Settings.setting?.lowSetting == true) {
            lightsBatch.enableBlending()
            // ONE, ONE blending sums the lights, so two overlapping lights of 0.5 give 1.0, the
            // most an RGBA8888 buffer holds.
            lightsBatch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE)
        } else {
            ShaderLoader.setLightingShader(lightsBatch, RoomView.humanMaskedRegion, RoomView.infoRegion, RoomView.shadowRegion, RoomView.humanRegion, ambientColor, litUnits)
            lightsBatch.enableBlending()
            lightsBatch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE)
        }
        lights.forEach {
            it.draw(lightsBatch)
        }
        lightsBatch.end()
        lightsBuffer!!.end()
    }

    fun drawLights(batch: Batch) {
        // Blend the light map over what is already drawn
        batch.enableBlending()
        // DST_COLOR, SRC_COLOR gives src*dst + dst*src = 2*src*dst. A light map value of 0.5
        // leaves the scene unchanged, and 1.0 doubles it.
        batch.setBlendFunction(GL20.GL_DST_COLOR, GL20.GL_SRC_COLOR)
        batch.setColor(1f, 1f, 1f, 1f)
        batch.draw(lightsRegion, 0f, 0f)
        // Restores standard alpha blending for later draws on the same batch.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
    }

    fun clearLights() {
        lights.clear()
    }

    open class MyLight(type: ELightType = ELightType.Point) {
        var x: Float = 0f
        var y: Float = 0f
        var z: Float = 0f

        var radius: Float = 0f

        var castShadow: Boolean = true

        var lightColor: Color = Color(1f, 1f, 1f, 1f)
        var lightIntensity: Float = 0.5f

        var rotation: Float = 0f
        var distance: Float = 0f

        enum class ELightType {
            Point,
            Ground,
            Line
        }

        /**
         * Switching away from Line keeps the old vuHead, but draw only uses vuHead for Line
         * lights.
         */
        var type: ELightType = type
            set(value) {
                field = value
                when (field) {
                    ELightType.Point -> {
                        vu = Global.assets.viewUnitsMap.get("point_light")
                    }
                    ELightType.Ground -> {
                        vu = Global.assets.viewUnitsMap.get("ground_light")
                    }
                    ELightType.Line -> {
                        vu = Global.assets.viewUnitsMap.get("line_light")
                        vuHead = Global.assets.viewUnitsMap.get("line_light_head")
                    }
                }
            }

        open var vu: ViewUnit? = null
        open var vuHead: ViewUnit? = null

        init {
            // Goes through the setter so the view units load. Registering the light means it is
            // drawn until remove or clearLights.
            this.type = type
            lights.add(this)
        }

        fun remove() {
            // Matches by identity, not equality.
            lights.removeValue(this, true)
        }

        open fun draw(batch: Batch?) {
            // Intensity scales the color, so white at 0.5 adds 0.5 gray per channel.
            batch?.setColor(Color(lightColor.r * lightIntensity, lightColor.g * lightIntensity, lightColor.b * lightIntensity, 1f))
            if (type == ELightType.Line) {
                val rotVu = rotation - (vu?.rotBase ?: 0f)

                val localVector = Vector2(distance, 0f)
                // Places the far head distance along rotation; rotation 90 with distance 100 puts
                // it 100 units above the start.
                localVector.setAngleDeg(rotation)
                vuHead?.draw(batch!!, 0f, Dir.DL, 0, x + localVector.x, y + z + localVector.y, radius / 128.0f, radius / 128.0f, rotVu)
                // The body is scaled by distance/256 along its length. A second head at the start
                // point is turned 180 degrees to face the opposite way.
                vu?.draw(batch!!, 0f, Dir.DL, 0, x, y + z, radius / 128.0f, distance / 256.0f, rotVu)
                vuHead?.draw(batch!!, 0f, Dir.DL, 0, x, y + z, radius / 128.0f, radius / 128.0f, rotVu + 180f)
            } else {
                vu?.draw(batch!!, 0f, Dir.DL, 0, x, y + z, radius / 128.0f, radius / 128.0f, rotation)
            }
            batch?.setColor(Color.WHITE)
        }
    }
}
