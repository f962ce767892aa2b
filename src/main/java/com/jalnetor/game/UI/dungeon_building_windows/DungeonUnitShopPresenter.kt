/*
 * Shows a half-width window on the left that lists the units a dungeon unit shop sells and hires
 * them into the player's party. The init block builds six PartyMemberButtons once. update()
 * rebuilds the slot table from dungeonUnitShop.itemToSells and puts the button with the same index
 * in each slot. Touching a filled button loads its unit into the shared UnitInfoWindow along with
 * a hire callback. That callback checks hireability, hire points and gold, then moves the unit
 * into the current room.
 */
package com.jalnetor.game.UI.dungeon_building_windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.PartyMemberButton
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.UnitInfoWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.shops_dungeon.DungeonUnitShopModel
import ktx.actors.isShown

class DungeonUnitShopPresenter : BaseWindow(true, true, BaseWindow.EWindowSize.Half, BaseWindow.EWindowPosition.Left) {
    /**
     * Callers assign this. While it is null, update() leaves the unit table empty.
     */
    var dungeonUnitShop: DungeonUnitShopModel? = null
    var buttonTable: Table = Table()
    val unitTable = Table()
    /**
     * These buttons are reused on every update(), so slot i of the shop always maps to buttons[i].
     */
    val buttons = ArrayList<PartyMemberButton>()

    /**
     * The window is shared, so each touch overwrites its unit, hire-button flag and hireFunction.
     */
    val unitInfoWindow: UnitInfoWindow
        get() = Windows.unitInfoWindow

    init {

        addNameTableCenter()

        for (i in 0 until 6) {
            val button = PartyMemberButton()
            buttons.add(button)

            // A touch on an empty button opens nothing, but it still returns true and consumes the
            // touch.
            button.onTouchDown {
                val unitModel: UnitModel? = button.unitModel
                if (unitModel != null) {
                    unitInfoWindow.unit = unitModel
                    unitInfoWindow.addHireButton = true
                    // Hires the unit currently shown on this button when the hire button is pressed
                    unitInfoWindow.hireFunction = {
                        val dungeonUnitShop = dungeonUnitShop
                        val unitModel: UnitModel? = button.unitModel
                        val playerParty = Global.mc.playerParty

                        if (unitModel != null && playerParty != null && playerParty.isUnitHireable(dungeonUnitShop?.getUnit(i))) {

                            // A hire needs a free hire point. For example, with hirePoint 3 and
                            // hired 3 the hire fails and the hire-point message is shown.
                            if (playerParty.hirePoint > playerParty.hired) {
                                // A null shop counts as price 0, so this check passes, but the
                                // null check below then skips the hire.
                                if ((dungeonUnitShop?.mercPrice?: 0) <= playerParty.gold) {

                                    val currentRoom = Global.mc.currentRoom
                                    currentRoom?.view?.addActor(unitModel.view as Actor)


                                    if (dungeonUnitShop != null) {
                                        // The button is emptied so the hired unit no longer
                                        // appears in the shop slot.
                                        button.setUnit(null)

                                        dungeonUnitShop.setUnit(i)

                                        playerParty.addGold(-dungeonUnitShop.mercPrice)
                                        // Each paid hire raises the price by 50, for example 100
                                        // to 150 to 200. A shop priced at 0 stays free.
                                        if (dungeonUnitShop.mercPrice > 0) {
                                            dungeonUnitShop.mercPrice = dungeonUnitShop.mercPrice + 50
                                        }

                                        unitModel.state = EUnitState.ACTIVE
                                        unitModel.view?.match()


                                        // Redraws the slots from the shop's updated list before
                                        // the confirmation message is shown.
                                        update()
                                        // The displayed name falls back from unitName to className
                                        // to raceName, and to an empty string if all are null.
                                        MessageManager.showBigMessage(
                                                I18NManager.getBundle("hired_message",
                                                        unitModel.unitName ?: unitModel.className ?: unitModel.raceName ?: ""),
                                                type = MessageManager.EMessageType.Positive)
                                        unitInfoWindow.hideTable()
                                    }
                                } else {
                                    MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"))
                                }
                            } else {
                                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_hire_point_message"))
                            }
                        }
                    }

                    unitInfoWindow.open()
                }
                true
            }

            showResources = (true)
        }

        val background = Table(Global.assets.uiSkin)
        val unitBackground = Table(Global.assets.uiSkin)

        background.add(unitBackground).pad(5f).expandX().row()

        unitBackground.add(unitTable).row()

        table.add(background).pad(5f).grow()


    }


    override fun update() {
        super.update()
        val dungeonUnitShop = dungeonUnitShop

        // Removing the old slot tables first keeps repeated calls from stacking duplicate slots.
        unitTable.clear()
        if (dungeonUnitShop != null) {
            val price = dungeonUnitShop.mercPrice
        }

        if (dungeonUnitShop != null) {
            val name = dungeonUnitShop.name
            val units = dungeonUnitShop.itemToSells

            if (units != null) {
                for (i in units.indices) {
                    val unit = units[i]
                    val button = buttons[i]
                    val tintedTable = TintedTable()
                    tintedTable.background = Global.assets.getConcaveBackground()

                    // Each button sits in a 60 by 70 slot with a concave background.
                    tintedTable.add(button).size(60f, 70f).row()

                    unitTable.add(tintedTable).pad(3f)

                    if (unit != null) {
                        button.setUnit(unit)
                    }
                }
            }
        }


    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        for (it in buttons){
            // Only buttons that are currently shown become focusable for keyboard or controller
            // navigation.
            if (it.isShown()) Global.ui_stage.addFocusableActor(it)
        }

        // Initial focus goes to the first button. The init block always creates six, so buttons[0]
        // exists.
        setFirstFocuseActor(if (buttons.size > 0) buttons[0] else null)
    }


}
