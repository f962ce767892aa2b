/*
 * Draws a character portrait button for a unit. It draws the unit's portrait clipped to the
 * button, greyed when the unit has no action points, then a death's door marker, a 22-pixel health
 * bar with a fear tick, and either the level (in town states) or one pip per action point.
 * Assigning unit fetches or creates the unit's view and caches its view units, which draw passes
 * to the portrait view unit set in init. draw replaces the base button's drawing entirely and
 * never calls super.draw, so neither the ability icon nor any child actor is drawn by it.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.Global
import com.jalnetor.game.Shaders.ShaderLoader
import com.jalnetor.game.StateMachine.TownInitState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView

class PieCharButton(ability: Ability) : PieSkillButton(ability) {
    var hp_region: TextureRegion
    var apIndicator: ViewUnit = Global.assets.viewUnitsMap["ap_indicator"]
    /**
     * Looked up eagerly at construction; the cast and !! throw if the deaths_door entry is missing
     * or is not a texture region view unit.
     */
    val death_door_region: TextureRegion = (Global.assets.viewUnitsMap["deaths_door"] as TextureRegionViewUnit).region!!
    var ally_hp_color = Color(0f, 0.4f, 0f, 1f)

    var hpPositionX: Float = 5f
    var hpPositionY = 0f
    var potraitSelected = Global.assets.getRegion("potrait_fancy_selected", "ui.atlas")
    var grayColor = Color(0.3f, 0.3f, 0.3f, 1f)

    override fun act(delta: Float) {
        super.act(delta)
        // Accumulates the global frame time rather than the delta passed in, so the two agree only
        // when act runs once per frame with the frame delta.
        elapsedTime += Gdx.graphics.deltaTime
    }

    var indexLabel = Label("", Global.assets.uiSkin)
    var nameLabel = Label("", Global.assets.uiSkin)
    var classLabel = Label("", Global.assets.uiSkin)
    override fun draw(batch: Batch, parentAlpha: Float) {

        batch.color = Color.WHITE
        unit?.let {
            val ap = it.get(EStat.AP)
            val hp = it.get(EStat.HP)
            val maxhp = it.get(EStat.MAXHP)
            // Capped at 100 so the fear tick, placed at fear percent of the 22-pixel bar, never
            // lands past the bar's right end.
            var fear = it.get(EStat.FEAR)
            if (fear > 100)
                fear = 100

            // Pending sprites are flushed before clipping starts so earlier draws are not cut by
            // the scissor, and again before clipEnd so the portrait is sent while the scissor is
            // still on. clipBegin returns false when the inset area is empty, and then the
            // portrait is skipped.
            batch.flush()
            if (clipBegin(x + 2, y + 2, width - 4 , height - 4 )) {
                batch.flush()
                if (ap > 0) {
                    vu?.draw(
                        batch,
                        0f,
                        Dir.DL,
                        0,
                        x + width / 2,
                        y + 11,
                        0f,
                        viewUnits,
                        (it.view as? UnitView)?.colors
                    )
                } else {
                    // units without action points are drawn greyed out
                    ShaderLoader.setColorShader(batch, 1024f, 1024f, grayColor)
                    vu?.draw(
                        batch,
                        0f,
                        Dir.DL,
                        0,
                        x + width / 2,
                        y + 11,
                        0f,
                        viewUnits,
                        (it.view as? UnitView)?.colors
                    )
                    // Restores the default shader so later draws in this frame are not greyed.
                    batch.shader = null
                }
                batch.flush()
                clipEnd()
            }
            if (it.deathsDoor) {
                batch.draw(
                    death_door_region,
                    x +hpPositionX + 10, y +hpPositionY + 14,
                    0f, 0f,
                    16f, 16f,
                    1f, 1f,
                    0f
                )
            }

            batch.color = ally_hp_color
            // The bar width scales to 22 pixels: 15 of 30 HP gives 15 / 30 * 22 = 11 pixels. A
            // zero max HP draws the full bar instead of dividing by zero.
            val hp_lenth = if (maxhp > 0) hp.toFloat() / maxhp * 22 else 22f
            batch.draw(
                hp_region,
                x + hpPositionX + 1,
                y+ hpPositionY + 2, 0f, 0f,
                hp_lenth,
                2f, 1f, 1f, 0f
            )

            if (fear > 0) {
                // With fear 50 this gives 50 * 22 * 0.01 = 11, so the 1-pixel-wide, 3-pixel-tall
                // tick sits 11 pixels into the bar. It is red for allies of the main party and
                // green otherwise.
                val fear_length = fear * 22 * 0.01f
                batch.color = if (it.isMainPlayerPartyAlly()) Color.RED else Color.GREEN
                batch.draw(
                    hp_region,
                    x +hpPositionX + 1 + fear_length.toInt(),
                    y +hpPositionY + 3,
                    0f, 0f,
                    1f,
                    3f, 1f, 1f, 0f
                )
                batch.setColor(Color.WHITE)

            }
            val currentState = Global.gsm?.currentState
            if (currentState != null && currentState.equalsAmong(TownState, TownInitState)) {
                Global.assets.pixelOutlinedFont.draw(
                    batch,
                    it.get(EStat.LVL).toString(),
                    x + hpPositionX + 18,
                    y + hpPositionY + 12
                )
            } else {
                batch.setColor(0.8f, 0.8f, 0.8f, 1f)

                // Pip m is placed at 25 - (maxAp - m) * 4, so pips fill a row of maxAp slots from
                // the left, ending at offset 21. With MAXAP 3 and 2 AP they sit at 13 and 17, and
                // slot 21 stays empty. Taking the larger of MAXAP and AP keeps surplus points
                // inside that row instead of past its right end.
                val maxAp = maxOf(it.get(EStat.MAXAP), ap)
                for (m in 0 until ap) {
                    apIndicator.draw(
                        batch,
                        0f, Dir.DL, 0,
                        x +hpPositionX + 25 - (maxAp - m) * 4f,
                        y +hpPositionY + 9,
                        0f,
                    )
                }

            }

            batch.setColor(Color.WHITE)
        }
        batch.setColor(Color.WHITE)
    }

    var viewUnits: Array<ViewUnit?>? = null
    var elapsedTime: Float = 0f

    var unit: UnitModel? = null
        set(value) {
            field = value
            // Cleared first so a null unit, or one whose view is not a UnitView, keeps no stale
            // view units from the previous unit.
            viewUnits = null
            value?.let {
                indexLabel.setText("0")

                nameLabel.setText(value.name ?: "")
                classLabel.setText(I18NManager.getObjName(value.className ?: value.raceName ?: ""))

                field = it
                // A view is created on demand when the unit has none, so its view units can be
                // read just below.
                if (it.view == null)
                    Global.vc.createView(it)
                (it.view as? UnitView)?.let {
                    viewUnits = it.viewUnits
                }
            }
        }

    init {
        val o = Global.assets.viewUnitsMap["hp_region"] as TextureRegionViewUnit
        // Like death_door_region, this throws if the asset is missing. vu is the base class's view
        // unit, used here as the portrait that draw renders.
        hp_region = o.region!!

        vu = Global.assets.viewUnitsMap["potrait_dl"]
        touchable = Touchable.enabled
    }
}
