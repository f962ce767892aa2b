/*
 * Offers up to six units as portrait buttons in one row, filled from the keys of a
 * StatChangeInfo's conditionalArgs by setUnits(), which must run before the window is shown.
 * Hovering a button shows the unit's name and description as a tooltip. Clicking one stores its
 * unit as Global.cm.tempUnit, calls setSkill on the current ability and hides the window. update()
 * asks each assigned unit model to matchView, and closing refreshes the HUD.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.UnitModel

class ChooseUnitPresenter : BaseWindow(true, true, BaseWindow.EWindowSize.Small) {
    /**
     * A portrait button whose unitModel setter forwards the model to its portrait, so the picture
     * follows every assignment.
     */
    class UnitSelectButton : Button(Global.assets.uiSkin.get("outline_dark", Button.ButtonStyle::class.java)) {
        lateinit var potraitTable: PotraitTable

        var unitModel: UnitModel? = null
            set(value) {
                field = value
                potraitTable.unitModel = value
            }

        init {
            // The portrait must exist before unitModel is first set, since the setter writes to
            // it.
            potraitTable = PotraitTable()
            add(potraitTable).size(40f, 50f).padBottom(10f)
            potraitTable.drawHp = false
        }
    }

    lateinit var unitPresenters: ArrayList<UnitSelectButton>

    /**
     * Set by the caller; null skips the setSkill call on a pick.
     */
    var ability: Ability? = null
    val slotTable = Table()

    init {
        unitPresenters = arrayListOf<UnitSelectButton>()

        for (i in 0..5) {
            val presenter = UnitSelectButton()

            presenter.addListener(object : ClickListener() {
                override fun enter(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    fromActor: Actor?
                ) {
                    super.enter(event, x, y, pointer, fromActor)
                    // Empty buttons show no tooltip.
                    presenter.unitModel?.let {
                        TooltipManager.setTooltip(presenter, it.nameToShow, null, it.description)

                    }
                }

                override fun exit(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    toActor: Actor?
                ) {
                    super.exit(event, x, y, pointer, toActor)
                    TooltipManager.releaseTooltip()
                }

                override fun touchDown(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    // In info mode a click is consumed without choosing a unit.
                    if (Global.infoMode) return true
                    // Clicking an empty button sets tempUnit to null.
                    Global.cm.tempUnit = presenter.unitModel
                    ability?.setSkill(unit)
                    hideTable()

                    return true
                }
            })

            unitPresenters.add(presenter)
        }

        fadeIn = false

        table.add(descLabel).pad(15f).row()
        table.add(slotTable).row()

        for ((index, presenter) in unitPresenters.withIndex()) {
            val cell = slotTable.add(presenter).size(40f, 60f).pad(10f)

            // Only index 5 satisfies this, so all six buttons share one row and the row closes
            // after the last.
            if ((index + 1) % 6 == 0) {
                cell.row()
            }
        }
    }

    fun setUnits(info: StatChangeInfo) {
        // Clearing first keeps units from a previous call from surviving.
        for (unitPresenter in unitPresenters) {
            unitPresenter.unitModel = null
        }

        info.conditionalArgs?.let {
            it.keys()?.let {
                var index = 0
                // index advances only when the asset lookup finds a unit, so found units fill the
                // buttons from the left. Keys with no asset take no slot, and units past the sixth
                // are dropped by getOrNull.
                for (key in it) {
                    val unitModel = Global.assets.getObsArcheType(key)

                    if (unitModel != null) {
                        unitPresenters.getOrNull(index)?.unitModel = unitModel
                        index++
                    }
                }
            }
        }
    }

    override fun update() {
        for (uniModelView in unitPresenters) {
            uniModelView.unitModel?.matchView()
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()

        for (unitSelectButton in unitPresenters) {
            Global.ui_stage.addFocusableActor(unitSelectButton)

            // The first button becomes the initial focus unless the base class already set one.
            if (this.firstFocuseActor == null) {
                this.firstFocuseActor = unitSelectButton
            }
        }
    }

    override fun onWindowClosed() {
        Global.hud?.update()
    }
}
