/*
 * Renders a unit's portrait inside a button. Assigning unit caches a display name, a level line
 * and the unit view's parts. draw then paints the button background, the portrait view unit, and
 * the optional name and level text over it.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.jalnetor.game.Global
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView

class CharPanel: Button(Global.assets.uiSkin.get("outline_dark",ButtonStyle::class.java)) {
    init {
        touchable=Touchable.enabled
    }
    var drawName = false
    var elapsedTime=0f
    var unit: UnitModel? = null
        /**
         * viewUnits is cleared first, so a unit whose view is not a UnitView, or a null unit,
         * leaves no parts from the previous unit. The name falls back from unitName to the
         * localized className, then to the localized raceName.
         */
        set (value) {
            field = value
            viewUnits = null
            value?.let {
                indexLabel.setText("0")
                nameToDisplay = (it.unitName ?: if(it.className!=null) I18NManager.getObjName(it.className!!) else I18NManager.getObjName(it.raceName)).toString()
                classToDisplay = "Lvl ${it.get(EStat.LVL)}"
                viewUnits = (it.view as? UnitView)?.viewUnits
            }
        }
    var viewUnits: Array<ViewUnit?>? = null
    var hp_region = (Global.assets.viewUnitsMap["hp_region"] as? TextureRegionViewUnit)?.region
    val death_door_region = (Global.assets.viewUnitsMap["deaths_door"] as? TextureRegionViewUnit)?.region
    var ally_hp_color = Color(0f,0.7f,0f,1f)
    var hpPositionX = 3f
    var hpPositionY = 2f
    /**
     * This lookup runs once at construction. If the key is absent, vu stays null and no portrait
     * is drawn.
     */
    var vu = Global.assets.viewUnitsMap["potrait_dl"]

    var grayColor = Color(0.3f,0.3f,0.3f,1f)
    var nameToDisplay = "WTF"
    var classToDisplay = "TF"
    var drawLevel = true

    var indexLabel = Label("", Global.assets.uiSkin)
    var nameLabel = Label("", Global.assets.uiSkin)
    var classLabel = Label("", Global.assets.uiSkin)

    override fun act(delta: Float) {
        super.act(delta)
        this.elapsedTime += Gdx.graphics.deltaTime

    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        unit?.let {
            val font = Global.assets.font.apply { color=Color.WHITE }
            // The portrait is centred on the panel, 4 units below centre, facing DL, using the
            // cached parts and the unit view's colors.
            vu?.let { vu ->
                vu.draw(batch,0.0f, Dir.DL, 0,x+width/2.0f, y+height/2.0f-4f, 0.0f, viewUnits, (it.view as? UnitView)?.colors)
            }
            // The name sits 40 units above the bottom edge and the level at the bottom edge, both
            // 3 units in from the left.
            if(drawName) font.draw(batch, nameToDisplay,x+3f,y+40)
            if(drawLevel) font.draw(batch, classToDisplay,x+3f,y)

            font.color=Color.WHITE
        }
        // The shared font and the batch color are set back to white so that later draws are not
        // tinted.
        batch.color= Color.WHITE
    }

}
