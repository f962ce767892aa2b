/*
 * Shows a unit's portrait, drawn through a view unit with direction DL, and a skill-up button that
 * appears while the unit has skill points and opens the skill window when clicked. Assigning unit
 * fills the labels, creates the unit's view if it has none and caches that view's viewUnits. draw
 * then passes those view units along with the view's colors. The gray flag draws the portrait
 * through a flat color shader instead.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.Global
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView

class UnitFaceTable : Table() {
    var elapsedTime: Float = 0f
    val death_door_region: TextureRegion = (Global.assets.viewUnitsMap["deaths_door"] as TextureRegionViewUnit).region!!
    var ally_hp_color: Color = Color(0.0f, 0.7f, 0.0f, 1f)
    var vu: ViewUnit? = Global.assets.viewUnitsMap["potrait_dl"] as? ViewUnit

    var grayColor = Color(0.3f, 0.3f, 0.3f, 1f)
    var gray = false

    var viewUnits: Array<ViewUnit?>? = null

    var unit: UnitModel? = null
        set(value) {
            field = value
            viewUnits = null
            if (value != null) {
                indexLabel.setText("0")
                nameLabel.setText(unit!!.name)
                classLabel.setText(unit!!.className)
                field = value
                // The view must exist before its viewUnits can be read below.
                if(unit!!.view == null) {
                    Global.vc.createView(value)
                }
                viewUnits = null
                (unit!!.view as? UnitView)?.viewUnits?.let {
                    viewUnits = it
                }
            }
        }
    var indexLabel: Label
    var nameLabel: Label
    var classLabel: Label
    var skillUpRegion = TextureRegionDrawable(Global.assets.getIcon("skill_up"))
    var skillUpHoverRegion = TextureRegionDrawable(Global.assets.getIcon("skill_up_over"))
    var skillUpImage = ImageButton(skillUpRegion)
    var onSkillUpButton = false

    init {
        skillUpImage.style.imageOver = skillUpHoverRegion
        indexLabel = Label("", Global.assets.uiSkin)
        nameLabel = Label("", Global.assets.uiSkin)
        classLabel = Label("", Global.assets.uiSkin)
        touchable = Touchable.enabled
        addActor(skillUpImage)
        // Local coordinates, near the table's lower-left corner.
        skillUpImage.setPosition(2f, 21f)
        skillUpImage.addListener(object :
            InputListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // In info mode the touch is still consumed but nothing opens.
                if (Global.infoMode) return true
                unit?.let {
                    Windows.newSkillWindow.unit = it
                    Windows.newSkillWindow.open()
                }

                // Returning true makes this listener take the touch.
                return true

            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                // onSkillUpButton tracks whether the pointer is over the skill-up button, between
                // the enter and exit events.
                onSkillUpButton = true
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                onSkillUpButton = false
            }
        })

    }

    override fun act(delta: Float) {
        super.act(delta)

        // A null unit or zero skill points hides the button.
        skillUpImage.isVisible = (unit?.skillPoint ?: 0) > 0
        // Accumulates the frame time from Gdx.graphics rather than from the delta argument.
        elapsedTime += Gdx.graphics.deltaTime
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        batch.color = Color.WHITE
        unit?.let { unit ->
            if (gray) {
                // Gray mode draws the same portrait through a color shader using grayColor.
                // Setting the shader to null afterwards returns the batch to its default shader
                // for later drawing.
                ShaderLoader.setColorShader(batch, 1024f, 1024f, grayColor)
                // The portrait is anchored at the table's horizontal center, 11 units above its
                // bottom edge.
                vu?.draw(
                    batch,
                    0f,
                    Dir.DL,
                    0,
                    x + width / 2,
                    y + 11,
                    0f,
                    viewUnits,
                    (unit.view as? UnitView)?.colors
                )
                batch.shader = null
            } else {
                vu?.draw(
                    batch,
                    0f,
                    Dir.DL,
                    0,
                    x + width / 2,
                    y + 11,
                    0f,
                    viewUnits,
                    (unit.view as? UnitView)?.colors
                )
            }
            batch.color = Color.WHITE
        }

        batch.color = Color.WHITE

        // Children such as the skill-up button draw after the portrait, so they appear on top of
        // it.
        super.draw(batch, parentAlpha)
    }
}
