package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.Global
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.UnitModel

/**
 * A transparent button holding one portrait. The initial layout matches the largest setButtonSize
 * mode.
 */
open class PartyMemberButton () : Button(Global.assets.uiSkin, "transparent") {
    val potrait : PotraitTable
    var unitModel : UnitModel? = null
    init {
        potrait = PotraitTable()
        potrait!!.setDrawStand(true)
        potrait!!.setDrawOutline(true)
        potrait!!.setShowLevel(true)
        potrait!!.setDrawHp(false)
        potrait!!.setShowClassName(true)
        add(potrait).size(50f, 67f).row()

        addListener (object : InputListener () {
            // Leaving the button releases any shown tooltip. Entering does nothing here.
            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
            }

        })
    }

    /**
     * Layout modes: 0 gives a 30x30 icon only, 1 gives a 50x30 icon with the class name, and any
     * other value gives the full 50x67 portrait with stand and level. Children are cleared first
     * so the portrait is added only once.
     */
    fun setButtonSize(th: Int) {
        clearChildren()
        if (th == 0) {
            potrait!!.setDrawStand(false)
            potrait!!.setDrawOutline(true)
            potrait!!.setShowLevel(false)
            potrait!!.setDrawHp(false)
            potrait!!.setShowClassName(false)
            potrait!!.setSmall(true)
            potrait!!.setLabelDZ(16f)

            add(potrait).size(30f, 30f).row()

        } else if (th == 1) {
            potrait!!.setDrawStand(false)
            potrait!!.setDrawOutline(true)
            potrait!!.setShowLevel(false)
            potrait!!.setDrawHp(false)
            potrait!!.setShowClassName(true)
            potrait!!.setSmall(true)
            potrait!!.setLabelDZ(16f)

            add(potrait).size(50f, 30f).row()
        } else {
            potrait!!.setDrawStand(true)
            potrait!!.setDrawOutline(true)
            potrait!!.setShowLevel(true)
            potrait!!.setDrawHp(false)
            potrait!!.setShowClassName(true)
            potrait!!.setSmall(false)
            potrait!!.setLabelDZ(8f)

            add(potrait).size(50f, 67f).row()
        }
    }
    fun setUnit (unitModel: UnitModel?) {
        this.unitModel = unitModel
        potrait!!.setUnitModel(this.unitModel)
    }

    /**
     * Silhouette is set only when a model is given. A null model clears the portrait but leaves
     * the previous silhouette flag as is.
     */
    fun setUnit(classLevel: Int? = null, unitModel: UnitModel? , unlocked : Boolean = true) {
        if (unitModel != null) {
            this.unitModel = unitModel

            potrait!!.setUnitModel(this.unitModel)
            potrait!!.setSilloutte(!unlocked)
        } else {
            this.unitModel = null
            potrait!!.setUnitModel(null)
        }
    }

    fun setTopInfo(_topInfo : String?) {
        potrait.setTopInfo(_topInfo)
    }
}
