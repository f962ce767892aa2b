/*
 * Shows a row of reinforcement icons for a room, each labeled with its turnLeft count, plus a
 * hover tooltip. Draw reads room.reinforceElts every frame, so no cached state needs refreshing
 * when that list changes.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Room
import com.jalnetor.game.view.Dir

class ReinforcePresenter: Table() {
    var room: Room? = null
    set(value) {
        field = value
        update()
    }

    var reinforceIcon: ViewUnit?
    init {
        reinforceIcon = Global.assets.viewUnitsMap["boss_icon"]

        Label.LabelStyle().font = Global.assets.infoFont

        addListener(object :InputListener(){
            // The tooltip appears on hover below the actor and is released again on exit.
            override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                TooltipManager.setTooltip(this@ReinforcePresenter, "reinforce_title".bundle(), null, "reinforce_desc".bundle(), 200f, TooltipManager.EPosition.Down)
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }
        })
        touchable = Touchable.enabled
    }

    fun update(){

    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        // Nothing beyond the table itself is drawn when room or its reinforceElts is null.
        val room = room ?: return
        for((i, reinforceElt) in (room.reinforceElts ?: return).withIndex()){
            // Icons step 16 pixels right per entry, so the third (i = 2) sits at x + 42 with its
            // number at x + 44. Positions use the parent-space x and y rather than a transform.
            reinforceIcon!!.draw(batch, 0f, Dir.DL, 0, x + 10 + 16 * i, y + 4f + 10, 0f)
            Global.assets.infoFont.draw(batch, reinforceElt.turnLeft.toString(), x + 12 + 16 * i, y + 8f)
        }
    }
}
