/*
 * Shows a dead unit as a floor item by handing matching, updating and drawing to that unit's own
 * UnitView. When the corpse is placed in a room, it also brings along the visual effects of the
 * unit's perks. It sits below other items at zero height.
 */
package com.jalnetor.game.view

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.model.items.CorpseModel

class CorpseView(corpseModel: CorpseModel) : ItemView(corpseModel) {
    var unitView: UnitView? = corpseModel.unit.view as? UnitView
    var scrapView: ViewUnit? = Global.assets.viewUnitsMap["scrap_metal"]
    var isScrap: Boolean = false

    init {
        // positionChanged is called after these fields are set so it works from the zero height.
        isBelow = true
        viewHeight = 0f
        positionChanged()
    }

    override fun match() {
        super.match()
        unitView?.match()
    }

    override fun act(delta: Float) {
        super.act(delta)
        unitView?.act(delta)
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        // The unit view draws the body, and drawLimitNumber then overlays its number.
        unitView?.draw(batch, parentAlpha)
        drawLimitNumber(batch)
    }

    override fun drawItemCenter(
        batch: Batch,
        parentAlpha: Float,
        x: Float,
        y: Float,
        scaleX: Float,
        scaleY: Float,
        rot: Float,
        outlined: Boolean, color: Color?
    ) {
        // In a slot the corpse faces down-left and is labelled with the unit's name, or an empty
        // string when there is none.
        unitView?.draw(batch, Dir.DL, x, y)
        Global.assets.font.draw(batch, unitView?.model?.nameToShow?:"", x, y)
    }

    override fun onAddedToRoom(roomView: RoomView) {
        super.onAddedToRoom(roomView)
        var actor: VFXActor
        (model as CorpseModel).unit?.perks?.forEach { perk ->
            perk.effectModels?.forEach {
                // Only effect views that are VFXActors are added to the room and attached; other
                // effect views are skipped.
                if(it.view is VFXActor) {
                    actor = it.view as VFXActor
                    roomView.addActor(actor)
                    actor.attach()
                }
            }
        }
    }
}
