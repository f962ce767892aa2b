/*
 * Wraps a 60-unit portrait, set to draw its stand, outline and class name, in a transparent
 * button, and chooses what the portrait shows for a class. Locked classes draw as a silhouette.
 * Unlocked ones show either the given text or a level requirement. isDrawn becomes true on the
 * first draw and nothing here resets it.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.Global
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.model.UnitModel

class ClassInfoButton : Button(Global.assets.uiSkin, "transparent") {
    var childrenClassButtons: ArrayList<Pair<ClassInfoButton, Int>>? = null
    var classUnit: UnitModel? = null
    var isDrawn = false
    val potrait: PotraitTable
    var arrowColor = Color.GRAY

    init {
        potrait = PotraitTable().apply {
            drawStand = true
            showClassName = true
            drawOutline = true
        }
        add(potrait).size(60f).row()
    }

    /**
     * A null unit leaves everything unchanged, including the lock state. Given text takes
     * precedence over classLevel. Otherwise classLevel 5 gives the localized CLASSLVL_short text
     * followed by ":5", or the LVL_short text when isClassLevel is false, and a null classLevel
     * hides the requirement.
     */
    fun setUnit(classLevel: Int?=null, unit: UnitModel?, unlocked:Boolean, text: String?=null, isClassLevel: Boolean = true) {
        unit?.let {
            classUnit=it
            potrait.unitModel = it
            if(unlocked) {
                potrait.silloutte = false
                if(text != null) {
                    potrait.classReq = text
                    potrait.showClassReq = true
                    potrait.showClassName = true
                } else {
                    classLevel?.let {
                        potrait.classReq = "${if(isClassLevel) "CLASSLVL_short".bundle() else "LVL_short".bundle()}:$it"
                        potrait.showClassReq = true
                    } ?: run {
                        potrait.showClassReq = false
                    }

                }
            } else {
                potrait.silloutte = true
            }
        }
    }
    /**
     * Only the silhouette changes. The requirement text and its visibility keep their current
     * values.
     */
    fun setUnlock(unlocked: Boolean){
        if(unlocked) {
            potrait.silloutte=false
        } else {
            potrait.silloutte=true
        }
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        isDrawn = true
        super.draw(batch, parentAlpha)
    }
}
