/*
 * Builds the bottom info panel, which shows either a floor or a unit: a picture on the left and an
 * info tooltip table on the right. Setting floor or unit empties both tables and refills them. A
 * floor gets a height label and a drawing of its view, and a unit gets its portrait. Both share
 * one ScreenToolTipTable, which is handed the selected model.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.FloorView

class BottomInfoTable : Table(Global.assets.uiSkin) {
    var presenterTable: Table = Table()
    var infoTable: Table = Table()
    var potraitTable = PotraitTable()
    var unitInfoTable = ScreenToolTipTable()
    var floorPresenter: FloorPresenter = BottomInfoTable.FloorPresenter()
    var innerTable: Table = Table()
    /**
     * The height label shows the floor's top height step with an H suffix, so hStep 3 gives "3H"
     * and a null floor gives "0H".
     */
    var floor: FloorModel? = null
        set(floor) {
            field = floor
            floorPresenter.floor = floor
            heightLabel.setText((floor?.topHeight?.hStep ?: 0).toString() + "H")

            infoTable.clearChildren()
            presenterTable.clearChildren()
            // A null floor leaves both tables empty and clears the two text labels.
            if (floor == null) {
                label.setText("")
                nameLabel.setText("")
            } else {
                presenterTable.add(floorPresenterTable)
                infoTable.add(unitInfoTable).grow().top()
                unitInfoTable.setModel(floor)
                unitInfoTable.setInfo(floor)
                unitInfoTable.setDrawBack(false)
            }
        }
    /**
     * Unlike the floor setter, this adds the portrait and info table even for a null unit; only
     * the model hand-off is skipped.
     */
    var unit: UnitModel? = null
        set(unit) {
            field = unit
            potraitTable.unitModel = unit
            infoTable.clearChildren()
            presenterTable.clearChildren()
            presenterTable.add(potraitTable).height(60f).align(Align.bottom)
            infoTable.add(unitInfoTable).grow().top()

            if (unit != null)
                setInfoUnit(unit)
        }

    fun setInfoUnit(unit: UnitModel) {
        unitInfoTable.setInfo(unit)
        unitInfoTable.setModel(unit)
        unitInfoTable.setDrawBack(false)
    }

    /**
     * Draws the given floor's view at the horizontal centre of this actor, 20 pixels above its
     * bottom edge, on top of its own table contents.
     */
    class FloorPresenter : Table(Global.assets.uiSkin) {

        var floor: FloorModel? = null

        override fun draw(batch: Batch, parentAlpha: Float) {
            super.draw(batch, parentAlpha)

            val view = floor?.view
            // Any view that is not a FloorView, or a null floor, draws nothing extra.
            if (view is FloorView)
                view.drawForInfo(x + width * 0.5f, y + 20f, batch)
        }

    }

    val floorPresenterTable = Table()
    val floorInfoTable = Table()
    var nameLabel: Label = Label("Bummer", Label.LabelStyle(Global.assets.infoFont,
            Global.assets.uiSkin.getColor("base_font_color")))
    var typeLabel: Label = Label("Bummer", Label.LabelStyle(Global.assets.font,
            Global.assets.uiSkin.getColor("base_font_color")))
    val nameTable = Table().apply {
        background = Global.assets.underlineBackGround
        add(nameLabel)
    }
    /**
     * These three are assigned in the init block below, which runs after the property initializers
     * above it.
     */
    var heightLabel: Label
    var label: Label
    var floorPerkInfoTable: PerkInfoTable

    init {
        heightLabel = Label("", Global.assets.uiSkin, "title", Global.assets.uiSkin.getColor("base_font_color"))
        label = Label(
                "", Label.LabelStyle(Global.assets.font, Global.assets.uiSkin.getColor("base_font_color")))
        floorPerkInfoTable = PerkInfoTable()
        add<Table>(innerTable)

        // The picture cell is 95 by 95 and pushed to the bottom; the info cell is fixed at 140 by
        // 145.
        innerTable.add<Table>(presenterTable).size(95f).expandY().bottom()
        innerTable.add<Table>(infoTable).size(140f, 145f)

        presenterTable.background = Global.assets.backGround
        infoTable.background = Global.assets.backGround

        // The height label sits at the top right, above a 75 by 55 drawing of the floor.
        floorPresenterTable.add(heightLabel).expand().right().size(30f, 20f).row()
        floorPresenterTable.add(floorPresenter).colspan(2).size(75f, 55f).pad(5f)

        floorInfoTable.add(nameTable).expandX().pad(5f).expandX().row()
        floorInfoTable.add(label).size(120f, 70f).pad(5f).expand().top()
        floorInfoTable.add().expand()
        // Wrapping takes effect because the label's cell has a fixed width of 120.
        label.wrap = true
    }

}
