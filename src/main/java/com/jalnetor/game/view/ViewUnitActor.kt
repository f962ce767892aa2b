/*
 * Draws a vu using the model's tint and optional additive blending, and places itself relative to
 * the view of the model it attaches to. setPos and attach set the position from the target plus
 * attachOffset and store the gap in diffX/diffY/diffZ. attach and attachCurrentPosition also store
 * the target in attached.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.Batch
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model

open class ViewUnitActor(model : Model) : ActorView(model) {

    /**
     * The y and z arguments go to logicalY/logicalZ, not to the actor's own y.
     */
    constructor(vu : ViewUnit?, x: Float, y : Float, z : Float) : this(Model()) {
        this.x = x
        logicalY = y
        logicalZ = z
        this.vu = vu
        viewHeight = 0.3f
    }

    constructor(vu : ViewUnit?, model: Model) : this(model) {
        this.vu = vu
    }

    constructor(vu : ViewUnit?) : this(Model()) {
        this.vu = vu
    }

    var masterView : ActorView? = null
    var vu : ViewUnit? = null

    override fun draw(batch: Batch, parentAlpha: Float) {
        batch.color = model.color
        if(vu?.additive == true) {
            // The additive blend is undone after drawing so later actors draw with normal alpha
            // blending.
            batch.setBlendFunction(GL20.GL_ONE_MINUS_DST_COLOR, GL20.GL_ONE)
        }
        // When masterView is set, its stateTime is used instead of this actor's own.
        vu?.draw(batch, masterView?.stateTime ?: stateTime, dir, 0, x + dx, y + dy, scaleX, scaleY, rotation)
        batch.color = Color.WHITE
        if(vu?.additive == true) {
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        }
        super.draw(batch, parentAlpha)
    }

    fun setPos() {
        val target = model.modelToAttach?.view as ActorView?
        x = (target?.x ?: 0f) + (model.attachOffset?.x ?: 0f)
        logicalY = (target?.logicalY ?: 0f) + (model.attachOffset?.y ?: 0f)
        // For a FloorModel, z comes from its topHeight via ViewController.toZ. Example: toZ gives
        // 5, offset z is 1 and target logicalZ is 2, so logicalZ is 6 and diffZ is 4.
        logicalZ =  if(model.modelToAttach is FloorModel) {
            ViewController.toZ(model.modelToAttach!!.topHeight) + (model.attachOffset?.z ?: 0f)
        } else
            (target?.logicalZ ?: 0f) + (model.attachOffset?.z ?: 0f)

        diffX = x - (target?.x ?: 0f)
        diffY = logicalY - (target?.logicalY ?: 0f)
        diffZ = logicalZ - (target?.logicalZ ?: 0f)

    }

    fun attach() {
        val target = model.modelToAttach?.view as ActorView?
        x = (target?.x ?: 0f) + (model.attachOffset?.x ?: 0f)
        logicalY = (target?.logicalY ?: 0f) + (model.attachOffset?.y ?: 0f)
        logicalZ = if(model.modelToAttach is FloorModel) {
            ((model.modelToAttach?.view as? FloorView)?.topPosition ?: 0f) + (model.attachOffset?.z ?: 0f)
        } else
            (target?.logicalZ ?: 0f) + (model.attachOffset?.z ?: 0f)
        diffX = x - (target?.x ?: 0f)
        diffY = logicalY - (target?.logicalY ?: 0f)
        diffZ = logicalZ - (target?.logicalZ ?: 0f)
        attached = target
        // With no target, the actor stays visible.
        isVisible = target?.isVisible ?: true
    }

    /**
     * Keeps the current position and only recomputes the offsets to the target.
     */
    fun attachCurrentPosition() {
        val target = model.modelToAttach?.view as ActorView?
        diffX = x - (target?.x ?: 0f)
        diffY = logicalY - (target?.logicalY ?: 0f)
        diffZ = logicalZ - (target?.logicalZ ?: 0f)
        attached = target
        isVisible = target?.isVisible ?: true
    }

    override fun toString() = vu?.name ?: "no_vu"
}
