/*
 * A 45 by 45 slot that draws a reward item's view clipped inside its background and shows the
 * item's tooltip while hovered. Setting item updates the short-name label. The listener builds the
 * tooltip from the current item on enter. Draw centers the item view inside a scissor rectangle.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.view.ItemView

class RewardItemPresenter: Table(Global.assets.uiSkin) {
    companion object {
        const val BUTTON_WIDTH: Float = 45f
        const val BUTTON_HEIGHT: Float = 45f
        /**
         * Half of the slot, 22.5, used to center the item view.
         */
        const val BUTTON_CENTER_X: Float = BUTTON_WIDTH / 2
        const val BUTTON_CENTER_Y: Float = BUTTON_HEIGHT / 2
        val secondColor = Color(.7f, .7f, .7f, .5f)
    }

    var item : ItemModel? = null
        set(value) {
            field = value
            itemName = value?.shortName ?: ""
            label.setText(itemName)
            label.layout()
        }
    val label: Label = Label("", Label.LabelStyle(Global.assets.pixelFont, Global.assets.uiSkin.getColor("base_font_color")))
    var itemName = ""
    var entered = false
    init{
        skin = Global.assets.uiSkin
        background = Global.assets.slotUpBackGround

        this.setSize(BUTTON_WIDTH, BUTTON_HEIGHT)
        touchable = Touchable.enabled
        addListener(object :ClickListener(){
            override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                entered = true
                item?.let {
                    // Falls back to the localized object name when nameToShow is empty.
                    val name = if(it.nameToShow != "") it.nameToShow else I18NManager.getObjName(it.name)
                    // Called for the currently selected model before the tooltip string is built.
                    it.getEquippedWeaponToCompare(Global.mc.selectedModel)
                    TooltipManager.setTooltip(this@RewardItemPresenter, name, it.itemType.getName(), it.getTooltipString().trimEnd().toString())
                }
            }

            override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                entered = false
                TooltipManager.releaseTooltip()
            }
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // Returning true claims the touch, so this listener also receives the matching
                // touchUp and drag events.
                return true
            }
        })
        label.setWrap(true)
        label.setAlignment(Align.bottomLeft)
        label.width = BUTTON_WIDTH + 5f
        // The style shares pixelFont, so enabling markup here applies to every label drawing with
        // that font.
        label.style.font.data.markupEnabled = true
        label.debug = true
    }

    override fun act(delta: Float) {
        super.act(delta)
    }

    override fun draw(batch: Batch, delta: Float) {
        super.draw(batch, delta)
        if(item != null) {
            // Flushing first keeps earlier batched drawing out of the clip region.
            batch.flush()
            // At the default size this clips to a 40 by 40 inner area. clipBegin returns false for
            // an empty area, and then nothing is drawn.
            if (clipBegin(x + 2, y + 2f, width - 5f, height - 5f)) {
                item?.view?.let {
                    if(it is ItemView){
                        it.drawItemCenter(batch, delta, x + BUTTON_CENTER_X, y + BUTTON_CENTER_Y, 1f,1f, 0f, true)
                    }
                }
                // Flush before clipEnd so the item is rendered while the scissor is still active.
                batch.flush()
                clipEnd()
            }
        }
    }

    fun update(){

    }

}
