/*
 * Draws one unit category icon with a hover state. On enter the listener shows a category tooltip
 * and on exit releases it. On HUDs that are not touch-only it also toggles entered, which makes
 * draw paint an outline over the icon. setIcon sets both the category that the tooltip reads and
 * the icon that draw paints.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.EUnitCategory

class CategoryPresenter: Table() {
    var category: EUnitCategory? = null
    var icon: TextureRegion? = null
    var entered = false
    var bdry = Global.assets.getPerkIcon("category_outline")
    init {
        touchable= Touchable.enabled
        addListener(object : InputListener(){
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                category?.let {
                    TooltipManager.setTooltip(this@CategoryPresenter,it.getName(), I18NManager.getBundle("category"),it.getDesc(),180f)
                }
                // On a touch-only HUD entered is never set, so the outline never appears there.
                if(!Global.isTouchOnlyHUD())
                    entered=true
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                TooltipManager.releaseTooltip()
                if(!Global.isTouchOnlyHUD())
                    entered=false
            }
        })
    }

    /**
     * A null category stops the tooltip but leaves icon as it was.
     */
    fun setIcon(category: EUnitCategory?) {
        this.category = category
        category?.let {
            this.icon = Global.assets.getCategoryIcon(it)
        }
    }

    /**
     * Order matters: the icon goes under the table's own children and the outline goes over both,
     * all stretched to the actor's bounds.
     */
    override fun draw(batch: Batch, parentAlpha: Float) {
        icon?.let {
            batch.draw(it, x,y,width,height)
        }
        super.draw(batch, parentAlpha)
        if(entered)
            batch.draw(bdry, x,y,width,height)
    }

}
