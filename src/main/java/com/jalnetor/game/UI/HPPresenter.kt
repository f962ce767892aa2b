/*
 * Draws a unit's health bar as a black background with a fill scaled by HP over MAXHP. It adds a
 * one-pixel fear marker on the bar and a death's-door icon above it when that state is set. A
 * child label shows "hp/maxhp". With no unit assigned, only the label is drawn, still holding its
 * last text.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat

class HPPresenter : Group() {
	var unit: UnitModel? = null
	var hp_region: TextureRegion? = (Global.assets.viewUnitsMap["hp_region"] as? TextureRegionViewUnit)?.region
	val death_door_region: TextureRegion? = (Global.assets.viewUnitsMap["deaths_door"] as? TextureRegionViewUnit)?.region
	var ally_hp_color: Color = Color(0f, 0.7f, 0f, 1f)
	var hpPositionX: Float = 3f
	var hpPositionY: Float = 2f
	var font: BitmapFont = Global.assets.littleLargeFont
	var numberLabel: Label = Label("", Global.assets.uiSkin)
	
	override fun draw(batch: Batch, parentAlpha: Float) {
		numberLabel.width = width
		batch.setColor(Color.WHITE)
		val unit = this.unit
		if (unit != null) {
			unit.get(EStat.AP)
			val hp = unit.get(EStat.HP)
			val maxhp = unit.get(EStat.MAXHP)
			numberLabel.setText("$hp/$maxhp")
			var fear = unit.get(EStat.FEAR)
			// Fear is capped at 100 so the marker never goes past the right end of the bar.
			if (fear > 100) fear = 100
			if (unit.deathsDoor) batch.draw(
				death_door_region,
				getX() + hpPositionX - 3,
				getY() + hpPositionY + 13,
				0f,
				0f,
				16f,
				16f,
				1f,
				1f,
				0f
			)
			
			// The black background covers the full size and sits one pixel up, and the fill is
			// inset by one pixel inside it.
			batch.setColor(0f, 0f, 0f, 1f)
			batch.draw(hp_region, getX() + hpPositionX, getY() + hpPositionY + 1, 0f, 0f, getWidth(), getHeight(), 1f, 1f, 0f)
			batch.setColor(ally_hp_color)
			val hpwidth: Float
			// For example, with width 42, hp 30 and maxhp 60 the fill is 0.5 * 40 = 20 pixels; a
			// maxhp of zero or less draws a full bar and avoids dividing by zero.
			hpwidth = if (maxhp <= 0) (getWidth() - 2).toFloat() else hp.toFloat() / maxhp * (getWidth() - 2)
			batch.draw(hp_region, getX() + hpPositionX + 1, getY() + hpPositionY + 2, 0f, 0f, hpwidth, getHeight() - 2, 1f, 1f, 0f)
			if (fear > 0) {
				// Fear marker drawn on top of the HP bar
				val xc = ((getWidth() - 2) * fear * 0.01f).toInt()
				// The marker is red for allies of the main player party and green for all other
				// units.
				batch.setColor(if (unit.isMainPlayerPartyAlly()) Color.RED else Color.GREEN)
				batch.draw(hp_region, getX() + hpPositionX + 1 + xc, getY() + hpPositionY + 3, 0f, 0f, 1f, 3f, 1f, 1f, 0f)
				batch.setColor(Color.WHITE)
			}
		}
		// The batch colour is reset so the child label and any drawing after this group are not
		// tinted.
		batch.setColor(Color.WHITE)
		super.draw(batch, parentAlpha)
	}
	
	init {
		addActor(numberLabel)
		numberLabel.y = 7f
		numberLabel.setAlignment(Align.right)
	}
}
