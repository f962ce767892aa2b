/*
 * Draws a key or button glyph over its parent widget, anchored at one of the EKeyPosition spots
 * and shifted by dX/dY. Assigning gameInput or altGameInput re-resolves the glyph image through
 * updateRegion. Placement is recomputed on setParent, on sizeChanged and on update. Each act
 * stretches the actor to its parent's size, so every placement step needs a non-null parent. draw
 * takes one of two paths: the glyph path when the showHotKeys setting is on, or a fallback that
 * only draws the delayed gem and the progress arc for long-press buttons, with longPress and
 * progress set from outside.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.ViewController

/**
 * onlyForController suppresses the glyph path in draw, so the actor can then only render through
 * the long-press fallback.
 */
class HotKeyActor(

    gameInput: GameInput?,
    pos: EKeyPosition,
    var onlyForController: Boolean = false,
    var dX: Float = 0f,
    var dY: Float = 0f,
    altGameInput: GameInput? = null
    ): Actor() {

    enum class EKeyPosition {
        TOP_LEFT_IN, TOP_LEFT_OUT, TOP_LEFT_LEFT, TOP_RIGHT_IN, TOP_RIGHT_OUT, TOP_RIGHT_RIGHT, BOTTOM_LEFT_IN, BOTTOM_LEFT_OUT, BOTTOM_RIGHT_IN, BOTTOM_RIGHT_OUT, CENTER
    }


    /**
     * Drawn in the fallback branch of draw in place of the key glyph; null when the atlas or
     * region is not found.
     */
    var delayedRegion: TextureAtlas.AtlasRegion?
    var pos: EKeyPosition
    /**
     * The init block assigns through this setter, so buttonRegion is already resolved once
     * construction finishes.
     */
    var gameInput: GameInput? = null
        set(value) {
            field = value
            updateRegion()
        }
    /** The keyboard key bound to gameInput, or Input.Keys.UNKNOWN where none is. */
    val key: Int
        get() = gameInput?.let { InputManager.getKeyboardKeyCode(it) } ?: Input.Keys.UNKNOWN
    /**
     * Consulted only when the primary input yields no image.
     */
    var altGameInput: GameInput? = null
        set(value) {
            field = value
            updateRegion()
        }

    /**
     * Its pixel size supplies w and h in setButtonPosition; null counts as 0 by 0.
     */
    var buttonRegion: TextureRegion? = null
    var longPress: Boolean = false
    /**
     * Fraction of a full turn shown as a green arc; for example 0.25 sweeps 0.25 × 2π = π/2
     * radians, and 0 draws nothing.
     */
    var progress: Float = 0f

    /**
     * While gameInput is assigned, altGameInput is still null, so the primary lookup cannot fall
     * back yet; the altGameInput assignment then resolves again with both inputs set.
     */
    init {
        delayedRegion = Global.assets.getTextureAtlas("ui.atlas")?.findRegion("delayed_button_gem")
        this.pos = pos
        this.gameInput = gameInput
        this.altGameInput = altGameInput
        // The actor has no children, so it ignores touches itself and clicks reach the widget
        // beneath it.
        touchable = Touchable.childrenOnly
    }

    fun updateRegion() {
        buttonRegion = Global.assets.getKeyImage(gameInput)
        if (buttonRegion == null && altGameInput != null) {
            buttonRegion = Global.assets.getKeyImage(altGameInput)
        }
    }

    fun update() {
        updateRegion()
        setButtonPosition()
    }

    /**
     * With a 100 by 40 parent, a 16 by 16 glyph and no offsets, TOP_RIGHT_IN gives x = 84, y = 24
     * and CENTER gives x = 42, y = 12.
     */
    fun setButtonPosition() {
        val w = buttonRegion?.regionWidth?.toFloat() ?: 0f
        val h = buttonRegion?.regionHeight?.toFloat() ?: 0f

        when (pos) {
            EKeyPosition.TOP_LEFT_LEFT -> {
                x = -w + 2 + dX
                y = parent.height - w + dY
            }

            EKeyPosition.TOP_LEFT_IN -> {
                x = 0f + dX
                y = parent.height - w + dY
            }

            EKeyPosition.TOP_LEFT_OUT -> {
                x = -2f + dX
                y = parent.height - 7f + dY
            }

            EKeyPosition.TOP_RIGHT_RIGHT -> {
                x = parent.width - 2f + dX
                y = parent.height - w + dY
            }

            EKeyPosition.TOP_RIGHT_IN -> {
                x = parent.width - w + dX
                y = parent.height - w + dY
            }

            EKeyPosition.TOP_RIGHT_OUT -> {
                x = parent.width - w + 2f + dX
                y = parent.height - 7f + dY
            }

            EKeyPosition.BOTTOM_LEFT_IN -> {
                x = 0f + dX
                y = 0f + dY
            }

            EKeyPosition.BOTTOM_LEFT_OUT -> {
                x = 0f + dX
                y = -h + 10f + dY
            }

            EKeyPosition.BOTTOM_RIGHT_IN -> {
                x = parent.width - w + dX
                y = 0f + dY
            }

            EKeyPosition.BOTTOM_RIGHT_OUT -> {
                x = parent.width - w + dX
                y = -h + 10f + dY
            }

            EKeyPosition.CENTER -> {
                x = (parent.width - w) / 2f + dX
                y = (parent.height - h) / 2f + dY
            }
        }
    }

    /**
     * Only positions on attach; removal passes null and skips it.
     */
    override fun setParent(parent: Group?) {
        super.setParent(parent)

        if (parent != null) {
            setButtonPosition()
        }
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        val settings = Settings.setting
        // With no Settings loaded, long press is treated as allowed.
        val allowLongPress = settings == null || settings.longPress
        // The glyph path needs loaded settings, showHotKeys on, onlyForController off and at least
        // one input that is not GameInput.NONE.
        if (settings != null && settings.showHotKeys && !onlyForController && (gameInput != GameInput.NONE || altGameInput != GameInput.NONE)) {
            ViewController.shapeDrawer?.let { drawer ->
                if (drawer.batch?.isDrawing == true) {
                    // Builds a ring: a dark gray disc of radius 9, a black outline at 9.5 and a
                    // black inner disc of 7.5.
                    if (longPress && allowLongPress) {
                        drawer.setColor(Color.WHITE)
                        drawer.filledCircle(x + 8, y + 8, 9f, Color.DARK_GRAY)
                        drawer.setColor(Color.BLACK)
                        drawer.circle(x + 8, y + 8, 9.5f, 1F)
                        drawer.filledCircle(x + 8, y + 8, 7.5f)
                        drawer.setColor(Color.WHITE)
                    }
                    if (progress > 0f) {
                        drawer.setColor(Color.GREEN)
                        drawer.arc(
                            x + 8,
                            y + 8,
                            8F,
                            0F,
                            (progress * Math.PI * 2).toFloat(),
                            2f,
                            true
                        )

                        drawer.setColor(Color.WHITE)
                    }
                }
            }

            super.draw(batch, parentAlpha)
            // Resets the tint so the glyph is drawn in its own colors.
            batch?.color = Color.WHITE


            if (buttonRegion != null) {
                batch?.draw(buttonRegion, x, y)
            }
        } else {
            ViewController.shapeDrawer?.let { drawer ->
                if (drawer.batch?.isDrawing == true && longPress && allowLongPress) {
                    if (progress > 0f) {
                        drawer.setColor(Color.GREEN)
                        drawer.arc(
                            x + 8,
                            y + 8,
                            8F,
                            0F,
                            (progress * Math.PI * 2).toFloat(),
                            2f,
                            true
                        )

                        drawer.setColor(Color.WHITE)
                    }

                    // The gem is drawn even when progress is 0.
                    batch?.draw(delayedRegion, x, y)
                }
            }
        }

    }

    override fun act(delta: Float) {
        super.act(delta)
        // Matching the parent's size fires sizeChanged whenever the size differs, which
        // repositions the glyph.
        setSize(parent.width, parent.height)
    }

    override fun sizeChanged() {
        super.sizeChanged()
        setButtonPosition()
    }
}
