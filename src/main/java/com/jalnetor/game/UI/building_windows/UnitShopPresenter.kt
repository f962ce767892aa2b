/*
 * Lists up to six units for hire, each as a PartyMemberButton, together with a reroll button and
 * the building's upgrade table. Clicking a unit fills the shared unit info window with that unit,
 * the price and a hire callback. The callback checks hire capacity, gold and soul, then moves the
 * unit into the player's party and charges both prices. update rebuilds the unit row from the
 * model's itemToSells on every call. It also writes a level formula into the upgrade info, and the
 * formula differs between quest mode and other modes.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.PartyMemberButton
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.UnitInfoWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.buildings.UnitShopModel
import com.jalnetor.game.stats.EStat

import ktx.actors.isShown
import kotlin.math.max

class UnitShopPresenter : BuildingWindow(
    true,
    true,
    BaseWindow.EWindowSize.Half,
    BaseWindow.EWindowPosition.Left
) {

    /**
     * The window comes from the shared Windows instance, so each click here overwrites its unit,
     * price, hire flag and hire callback.
     */
    val unitInfoWindow: UnitInfoWindow
        get() = Windows.unitInfoWindow
    var buttonTable: Table = Table()
    val unitTable = Table()
    val buttons = ArrayList<PartyMemberButton>();
    init {
        addNameTableCenter()

        // The six buttons are created once. update reuses buttons[index] for item index instead of
        // making new buttons.
        for (i in 0 until 6) {
            val button = PartyMemberButton();
            buttons.add(button)
            button.onTouchDown {
                val unit = button.unitModel

                if (unit != null) {
                    unitInfoWindow.unit = unit
                    unitInfoWindow.addHireButton = true
                    val building = this.building as? UnitShopModel
                    unitInfoWindow.setPrice(building?.mercPrice ?: 0, building?.mercSoulPrice ?: 0)
                    // The callback re-reads the building, the button's unit and the party when
                    // hire is pressed. It therefore acts on the state at that moment, not at the
                    // time of the click.
                    unitInfoWindow.hireFunction = {
                        val building = this.building as? UnitShopModel
                        val unit = button.unitModel
                        val party = Global.mc.playerParty
                        if (unit != null && party != null && building != null) {
                            if (party.isUnitHireable(building.getUnit(i))) {
                                // Checks run in order: hire capacity first (hired must stay below
                                // hirePoint), then gold, then soul. Only the first failing check
                                // shows a message, and nothing is charged.
                                if (party.hirePoint <= party.hired) {
                                    MessageManager.showBigMessage(I18NManager.getBundle("not_enough_hire_point_message"))
                                } else if (building.mercPrice > party.gold) {
                                    MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"))
                                } else if (building.mercSoulPrice > party.soul) {
                                    MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"))
                                } else {
                                    // The unit's view joins the current room. The button is then
                                    // cleared and the unit moves from shop slot i into the party.
                                    // Gold and soul are deducted by adding negative amounts.
                                    Global.mc.currentRoom?.view?.addActor(unit.view as Actor)

                                    button.setUnit(null)
                                    building.setUnitToParty(i)
                                    party.addGold(-building.mercPrice)
                                    party.addSoul(-building.mercSoulPrice)
                                    unit.state = EUnitState.ACTIVE
                                    unit.view?.match()
                                    // Rebuilds this window after slot i has changed, before the
                                    // success message and before the info window hides.
                                    update()
                                    MessageManager.showBigMessage(
                                        I18NManager.getBundle(
                                            "hired_message", unit.unitName ?: unit.className ?: unit.raceName ?: ""
                                        ), type = MessageManager.EMessageType.Positive
                                    )
                                    unitInfoWindow.hideTable()

                                }
                            }
                        }
                    }
                    unitInfoWindow.open()
                }


                return@onTouchDown true
            }
            button.addTooltip(
                null,
                null,
                bundle("click_to_info_msg"),
                140f,
                TooltipManager.EPosition.Upper
            )
        }


        val t = Table(Global.assets.uiSkin);
        val rollTable = Table(Global.assets.uiSkin);
        t.add(rollTable).pad(5f).expandX().row()
        rollTable.add(unitTable).row()
        rollTable.add(rerollButton).width(80f).expandX().space(5f).right()
        t.add(upgradeTable).grow().space(5f).growX()
        upgradeTable.parentWindow = this

        table.add(t).pad(5f).grow()
    }

    override fun update() {
        super.update()
        val building = this.building as? UnitShopModel
        // The unit row is cleared on every update. Each item gets a new TintedTable wrapper, and
        // the existing button is re-parented into it.
        unitTable.clear()

        val mercPrice = building?.mercPrice ?: 0



        val name = building?.name

        if (building != null) {

            val items = building.itemToSells
            var buildinLevel = this.building?.buildingLevel ?: 1

            if (items != null) {
                for ((index, i) in items.withIndex()) {
                    val button = buttons[index]
                    // A named unit gets a yellow-markup label on top. For other units the label is
                    // cleared with null.
                    button.setTopInfo(if (building.isNamed(index)) "[YELLOW]${bundle("named")}[]" else null)
                    val tt = TintedTable();
                    tt.background = Global.assets.concaveBackground
                    tt.add(button).size(60f, 70f).row()
                    unitTable.add(tt).pad(3f)
                    button.setUnit(i)
                }
            }

            // Building level minus 3 becomes a signed level offset: level 5 gives +2, and level 1
            // gives -2.
            val minusLevels = 3
            buildinLevel -= minusLevels
            //Set level strings
            val partyLVL = Global.mc.playerParty?.leader?.get(EStat.LVL) ?: 1
            if (Global.gameMode == Environment.EGameMode.Quest) {
                val dungeonDifficulty = Global.mc.world?.worldDifficulty ?: 1
                val levelForEchPartyLvel = 2
                // Quest mode uses integer division, difficulty * 2 / 3, plus the offset, with a
                // floor of 1. Difficulty 4 and building level 2 give 8 / 3 = 2, and 2 - 1 = 1,
                // shown as "4 x 2 / 3 -1 = 1".
                val togetherLevel = max(
                    1,
                    dungeonDifficulty * levelForEchPartyLvel / 3 + buildinLevel
                )
                setUpgradeInfo(
                    "tavern_quest",
                    "$dungeonDifficulty x $levelForEchPartyLvel / 3 ${(if (buildinLevel >= 0) "+$buildinLevel" else "$buildinLevel")} = $togetherLevel",
                    "${buildinLevel}"
                )

            } else {
                val dungeonDifficulty = Global.mc.currentDungeon?.dungeonDifficulty ?: 1

                // The party leader's level plus the offset, with a floor of 1. Leader level 10 and
                // building level 1 give 10 - 2 = 8. Without a leader the level counts as 1.
                val togetherLevel = max(
                    1,
                    partyLVL + buildinLevel
                )
                setUpgradeInfo(
                    "tavern",
                    "$partyLVL ${(if (buildinLevel >= 0) "+$buildinLevel" else "$buildinLevel")} = $togetherLevel",
                    "${buildinLevel}"
                )
            }


            upgradeTable.update()
        }

    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        for (button in buttons) {
            // Only visible buttons become focusable, so empty hire slots are skipped. Focus still
            // starts on buttons[0].
            if (button.isShown())
                Global.ui_stage.addFocusableActor(button)
        }
        addFocusableActor(rerollButton)
        addFocusableActor(upgradeTable.upgradeButton)
        setFirstFocuseActor(if (buttons.size > 0) buttons[0] else null)
    }
}
