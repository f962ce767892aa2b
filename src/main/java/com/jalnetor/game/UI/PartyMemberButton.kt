/*
 * Provides a transparent skin button that shows one unit's portrait, with three layout sizes
 * chosen by setButtonSize. The button keeps the unit model and passes it to the portrait, which
 * does the drawing. Moving the pointer off the button releases any tooltip held by TooltipManager.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.Global
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.UnitModel

open class PartyMemberButton () : Button(Global.assets.uiSkin, "transparent") {
    val potrait : PotraitTable
    var unitModel : UnitModel? = null
    init {
        // The defaults here match the large layout of setButtonSize, with stand, level and class
        // name shown at 50x67.
        potrait = PotraitTable()
        potrait!!.drawStand = true
        potrait!!.drawOutline = true
        potrait!!.showLevel = true
        potrait!!.drawHp = false
        potrait!!.showClassName = true
        add(potrait).size(50f, 67f).row()

        addListener (object : InputListener () {
            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
            }

        })
    }

    fun setButtonSize(th: Int) {
        // Children are removed before the portrait is re-added, so each call leaves one portrait
        // cell with the new size.
        clearChildren()
        // 0 gives a 30x30 icon-only portrait, and 1 gives a 50x30 portrait that keeps the class
        // name. Any other value restores the full 50x67 layout with stand and level.
        if (th == 0) {
            potrait!!.drawStand = false
            potrait!!.drawOutline = true
            potrait!!.showLevel = false
            potrait!!.drawHp = false
            potrait!!.showClassName = false
            potrait!!.small = true
            potrait!!.labelDZ = 16f

            add(potrait).size(30f, 30f).row()

        } else if (th == 1) {
            potrait!!.drawStand = false
            potrait!!.drawOutline = true
            potrait!!.showLevel = false
            potrait!!.drawHp = false
            potrait!!.showClassName = true
            potrait!!.small = true
            potrait!!.labelDZ = 16f

            add(potrait).size(50f, 30f).row()
        } else {
            potrait!!.drawStand = true
            potrait!!.drawOutline = true
            potrait!!.showLevel = true
            potrait!!.drawHp = false
            potrait!!.showClassName = true
            potrait!!.small = false
            potrait!!.labelDZ = 8f

            add(potrait).size(50f, 67f).row()
        }
    }
    fun setUnit (unitModel: UnitModel?) {
        this.unitModel = unitModel
        potrait!!.unitModel = this.unitModel
    }

    /**
     * The silhouette flag is set only for a non-null unit; a null unit clears the model and leaves
     * the flag as it was.
     */
    fun setUnit(classLevel: Int? = null, unitModel: UnitModel? , unlocked : Boolean = true) {
        if (unitModel != null) {
            this.unitModel = unitModel

            potrait!!.unitModel = this.unitModel
            potrait!!.silloutte = !unlocked
        } else {
            this.unitModel = null
            potrait!!.unitModel = null
        }
    }

    fun setTopInfo(_topInfo : String?) {
        potrait.setTopInfo(_topInfo)
    }
}
