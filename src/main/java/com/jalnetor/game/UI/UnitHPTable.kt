/*
 * Draws a unit's health as a black frame with a green fill whose width follows current HP divided
 * by maximum HP.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

class UnitHPTable : Table() {
    var elapsedTime: Float = 0f
    var hp_region: TextureRegion = (Global.assets.viewUnitsMap["hp_region"] as TextureRegionViewUnit).region!!
    var ally_hp_color: Color = Color(0.0f, 0.7f, 0.0f, 1f)
    var unit: UnitModel? = null

    override fun act(delta: Float) {
        super.act(delta)
        elapsedTime += Gdx.graphics.deltaTime
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        batch.color = Color.WHITE

        unit?.let {
            val hp = it.get(EStat.HP)
            val maxHp = it.get(EStat.MAXHP)
            // Example: a width of 45 gives w 40. The frame is then 42 wide, and with 30 of 60 HP
            // the fill is 20 wide, inset by one unit.
            val w = width - 5


            batch.color = Color(0.0f, 0f, 0f, 1f)
            batch.draw(hp_region, this.x, this.y + 1, 0.0f, 0.0f, w + 2, height, 1f, 1f, 0f)
            batch.color = ally_hp_color
            // A maximum HP of zero or less draws the full bar instead of dividing by it.
            batch.draw(
                hp_region,
                this.x + 1,
                this.y + 2,
                0.0f,
                0.0f,
                if (maxHp <= 0) w.toFloat() else (hp.toFloat() / maxHp) * w,
                height - 2,
                1f,
                1f,
                0f
            )
            batch.color = Color.WHITE
        }

        batch.color = Color.WHITE

        super.draw(batch, parentAlpha)
    }
}
