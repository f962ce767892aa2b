/*
 * Draws a party's rage as a segmented bar: a framed track sized to maxRage, a fill for rage, a
 * flickering overlay over full bars, and ticks between 100-point segments. Assigning party runs
 * update to copy the values and resize the actor. Act refreshes the flicker alpha each frame. Draw
 * uses the actor transform, so the enemy flag can mirror the bar.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Party
import com.jalnetor.game.stats.EStat

class RagePresenter: Table(Global.assets.uiSkin) {
    var rage: Int = 0
    var party: Party? = null
        set(value) {field = value; update()}
    var maxRage: Int = 0
    var enemy: Boolean = false
        set(value) {
            field = value
            // A negative scaleX mirrors the bar once draw applies the actor transform.
            scaleX = if(field) -1f else 1f
        }
    var elapsedTime = 0f
    var hp_region: TextureRegion
    init {
        hp_region = (Global.assets.viewUnitsMap["hp_region"] as TextureRegionViewUnit).region!!
    }

    fun update(){
        rage = party?.rage?:0
        maxRage = party?.maxRage?:0
        // Integer division keeps only whole 100-point bars: maxRage 300 with oneBarSize 50 gives
        // width 152.
        width = oneBarSize * (maxRage/100) + 2
        height = 8f
    }
    var flickerColor = Color(1f, 1f, 0f, 1f)
    var rageColor = Color(1f, 0.3f, 0f, 1f)
    var oneBarSize = 50f
    init {
        Label.LabelStyle().font = Global.assets.infoFont
        addTooltip(EStat.Rage.getName(), null, EStat.Rage.getDesc(), 180f, TooltipManager.EPosition.Down)
        touchable = Touchable.enabled
    }
    override fun act(delta: Float) {
        super.act(delta)
        elapsedTime += Gdx.graphics.deltaTime
        flickerColor.a = ViewController.flickerValue
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        applyTransform(batch, computeTransform())
        batch.color = Color.WHITE
        val width = maxRage * oneBarSize / 100
        val mp = maxRage / 100
        val cp = rage / 100
        // Only full bars count here: rage 130 gives 50 pixels, against 65 for the plain fill drawn
        // just before.
        val oneWidth = oneBarSize * (rage/100)
        batch.setColor(0f, 0f, 0f, 1f)
        batch.draw(hp_region, 0f, -1f, 0f, 0f, width + 6, 8f, 1f, 1f, 0f)
        batch.setColor(0.8f, 0.8f, 0.8f, 1f)
        batch.draw(hp_region, 1f, 0f, 0f, 0f, width + 4, 6f, 1f, 1f, 0f)
        batch.setColor(0f, 0f, 0f, 1f)
        batch.draw(hp_region, 2f, 1f, 0f, 0f, width + 2, 4f, 1f, 1f, 0f)
        batch.color = Color.WHITE
        batch.color = rageColor
        batch.draw(hp_region, 3f, 2f, 0f, 0f, rage * oneBarSize / 100, 2f, 1f, 1f, 0f)
        batch.color = flickerColor
        batch.draw(hp_region, 3f, 2f, 0f, 0f, oneWidth, 2f, 1f, 1f, 0f)

        // With mp 3 the ticks sit at x 52 and 102; ticks inside completed bars are dark and the
        // rest are light.
        for(i in 0 until mp - 1) {
            if(i < cp) {
                batch.setColor(0f, 0f, 0f, 1f)
            } else {
                batch.setColor(0.8f, 0.8f, 0.8f, 1f)
            }
            batch.draw(hp_region, 2f + oneBarSize * (i + 1), 2f, 0f, 0f, 1f, 2f, 1f, 1f, 0f)
        }
        // Pairs with applyTransform so that later actors are not drawn under this transform.
        resetTransform(batch)
        batch.color = Color.WHITE
    }

}
