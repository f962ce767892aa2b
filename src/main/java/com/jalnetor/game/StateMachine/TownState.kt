/*
 * Runs the town-management phase: entering it saves the game outside tutorial and skirmish modes,
 * ends lighting slowly and sets up the HUD buttons, and leaving it hides those buttons again. A
 * demolish mode is kept in demolishBuliding, whose setter keeps the demolish and cancel buttons
 * and a warning message in step with the flag. Key input goes through onInputReceived. Releasing a
 * select click on a floor either demolishes the building there through a confirm window or
 * activates the unit with the currently selected model.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Difficulty
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.UI.PartyPanel
import com.jalnetor.game.UI.pressButton
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.PlayerInformationWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.command.CEndLighting
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.buildings.BuildingModel
import com.jalnetor.game.save.SaveManager

/**
 * State while the player manages the town
 */
object TownState: GameState() {

    override var stateName = "Town State"

    /**
     * The transient backing field keeps the demolish flag out of Java serialization; while true,
     * the next select click on a town building offers to demolish it.
     */
    @Transient
    var demolishBuliding: Boolean = false
        set(value) {
            // The HUD and message are touched only on a real change, so repeated resets to false
            // do not call removeWarningMessage when demolish mode was not active.
            if(field != value) {
                if(value) {
                    MessageManager.showWarningMessage(bundle("choose_a_building_to_demolish_message"))
                    Global.hud?.demolishBuildingButton?.isVisible = false
                    Global.hud?.cancelButton?.isVisible = true
                } else {
                    Global.hud?.demolishBuildingButton?.isVisible = true
                    Global.hud?.cancelButton?.isVisible = false
                    MessageManager.removeWarningMessage()
                }
            }
            field = value
        }

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)
        // Usually already false, so this rarely changes the HUD; the explicit button settings
        // further down set the final visibility.
        demolishBuliding = false

        Global.hud?.setUIPositionAccordingToMetaState(Environment.EMetaState.Town)
        Global.hud?.updateQuickSlots(Global.mc.playerParty)
        if(Global.gameMode != Environment.EGameMode.Tutorial && Global.gameMode != Environment.EGameMode.Skirmish) {
            // Tutorial and skirmish games are not saved
            SaveManager.saveGame(Global.mc)
            // Both the game and its environment are written on every entry into town.
            SaveManager.saveEnv(Global.mc)
        }

        Global.cm.runCommands(CEndLighting().apply { slow = true })

        Global.hud?.setEndturnImage(false)

        // Logic for Quest Mode
        if(Global.gameMode == Environment.EGameMode.Quest) {
            Global.hud?.endTurnButton?.isVisible = true
            // The security presenter is shown only when the difficulty includes QuestSecurity.
            Global.hud?.securityPresenter?.isVisible = Difficulty.has(Difficulty.EDifficultyElt.QuestSecurity)
            Global.hud?.updateWorldTurn()
            Global.hud?.showWorldTurnLabel()
        }

        Global.hud?.demolishBuildingButton?.isVisible = true

        // Tips run only in commercial builds and not while a tutorial is running.
        if(Global.productType == PROD_TYPE.COMMERCIAL && !TutorialManager.isRunning)
            InGameTipManager.runTips()

        Global.hud?.cancelButton?.isVisible = false
        Global.hud?.pieMenuButton?.isVisible = false
        Global.hud?.mobileRotateButton?.isVisible = false
        Global.hud?.flattenButton?.isVisible = false
        Global.hud?.inventoryButton?.isVisible = true
    }

    override fun exit() {
        super.exit()
        Global.hud?.updateQuickSlots(null)

        if(Global?.hud?.let{true} == true)
            Global.hud?.endTurnButton?.isVisible = false
        Global.hud?.securityPresenter?.isVisible = false

        Global.hud?.hideWorldTurnLabel()

        Global.hud?.demolishBuildingButton?.isVisible = false
        Global.hud?.inventoryButton?.isVisible = false
        Global.hud?.cancelButton?.isVisible = false
        Global.hud?.pieMenuButton?.isVisible = false
        Global.hud?.mobileRotateButton?.isVisible = false
        Global.hud?.flattenButton?.isVisible = false
        Global.hud?.nextCharButton?.isVisible = false

        // Leaving demolish mode through the setter makes the demolish button visible again, so the
        // next line hides it a second time.
        demolishBuliding = false
        Global.hud?.demolishBuildingButton?.isVisible = false
    }

    override fun onWindowOpened(window: BaseWindow) {
        super.onWindowOpened(window)
        // Opening any window cancels demolish mode.
        demolishBuliding = false
    }

    override fun onCursorOnTileChanged(before: Model?, after: Model?) {
        // Cursor changes are ignored while saving is set, and the tooltip is left as it is.
        if(saving) return
        // The tooltip is released before the base handling and set again only when the new tile
        // holds a building.
        TooltipManager.releaseTooltip()
        super.onCursorOnTileChanged(before, after)
        val selectedUnit = Global.mc.selectedModel

        (after?.content as? UnitModel)?.let {
            // A unit named "build_place" gets the construct-building action icon.
            if(it.name == "build_place")
                Global.vc.setActionIcon(it, PathComputer.EIconType.ConstructBuilding)
        }
        if((after?.content as? UnitModel)?.unitType == EUnitType.BUILDING && after is FloorModel)
            TooltipManager.setTooltip(after)
    }

    override fun onInputReceived(input: GameInput): Boolean {
        val selectedUnit = Global.mc.selectedModel
        // While saving, every input is reported as not handled.
        if(saving) return false

        // UNDO acts as a press of the demolish button.
        if(input == GameInput.UNDO) {
            Global.hud?.demolishBuildingButton?.pressButton()
            return true
        }
        if(input == GameInput.END) {
            Global.hud?.endTurnButton?.pressButton(false)
            return true
        }
        // This branch comes first, so while demolishing, cancel only leaves demolish mode and
        // neither stops panning nor opens the menu.
        if((input == GameInput.CANCEL || input == GameInput.CANCEL_OR_MENU) && demolishBuliding) {
            demolishBuliding = false
        } else if(input.isUnitSelectInput()) {
            // getOrNull turns an index beyond the party panels into null. For example, index 4
            // with three panels plays the negative sound instead of throwing.
            val selectedUnit = PartyPanel.panels.getOrNull(input.toIndex())?.unit
            if(selectedUnit == null || selectedUnit.ignoreState()) {
                SoundManager.playSound("negative_blip.wav")
            }
            else {
                SoundManager.playSound("select_char.wav")
                Windows.playerInformationWindow.unit = selectedUnit
                Windows.playerInformationWindow.windowType = PlayerInformationWindow.UIType.EEquip
                Windows.playerInformationWindow.open()
            }
        }
        else if(input == GameInput.CANCEL || input == GameInput.CANCEL_OR_MENU) {
            // press escape to cancel the panning
            if(Global.vc.mousePanning) {
                Global.vc.toggleMousePan()
            } else {
                // press escape to open menu
                if(!Global.vc.uiFocus && input == GameInput.CANCEL_OR_MENU) {
                    // CANCEL_OR_MENU toggles the in-game menu: it is hidden if already attached
                    // and opened otherwise.
                    if(Windows.inGameMenuWindow.hasParent())
                        Windows.inGameMenuWindow.hideTable()
                    else
                        Windows.inGameMenuWindow.open()
                }
            }
        }
        else if(input == GameInput.TOGGLE_PAN) {
            Global.vc.toggleMousePan()
        }
        // Only UNDO and END report the input as handled; every other branch returns false even
        // after acting.
        return false
    }

    override fun onButtonUp(input: GameInput): Boolean {
        val pieMenu = Global.hud?.pieMenu
        val selectedModel = Global.mc.selectedModel
        // Only a select release not already handled by the view, with a floor under the cursor, is
        // processed here; any such release returns true even when nothing happens.
        if(input == GameInput.SELECT && !Global.vc.clickProcessed && Global.vc.floorOnCursor != null) {
            // The tile is looked up by touchedPos, not taken from floorOnCursor.
            val floor = Global.mc.getModel(Global.mc.touchedPos)
            if(floor is FloorModel) {
                val content = floor.content
                // unit is here, do something with it
                if(content is UnitModel) {
                    if(demolishBuliding) {
                        val town = Global.mc.town
                        // Only buildings listed in the town can be demolished; any other unit just
                        // ends demolish mode.
                        if(content is BuildingModel && town.buildings.contains(content)) {
                            if(content.destructible) {
                                if(content.used <= 0) {
                                    // For an unused building, a non-zero soulSpent is refunded to
                                    // the player party, for example 30 souls back for a 30-soul
                                    // building. Otherwise builtBuilding is cleared. In both cases
                                    // the name is recorded for the week.
                                    Windows.confirmWindow.setAndOpenWindow(bundle("demolish_title"), bundle("demolish_not_used_text"), action = {
                                        if(content.soulSpent != 0)
                                            Global.mc.playerParty?.addSoul(content.soulSpent)
                                        else
                                            town.builtBuilding = false
                                        town.buildingsDestructedInThisWeek.add(content.name)
                                        SoundManager.playSound("demolish.wav")
                                        town.removeBuilding(content)
                                    }, hasCancelButton = true)
                                } else {
                                    // A used building is removed without any refund and without
                                    // being recorded in the weekly list.
                                    Windows.confirmWindow.setAndOpenWindow(bundle("demolish_title"), bundle("demolish_used_text"), action = {
                                        SoundManager.playSound("demolish.wav")
                                        town.removeBuilding(content)
                                    }, hasCancelButton = true)
                                }
                            } else {
                                MessageManager.showBigMessage(bundle("cannot_destruct"))
                            }
                        }
                        // The flag is cleared right after the confirm window is opened, before the
                        // user answers, so each click gets one demolish attempt.
                        demolishBuliding = false
                    } else {
                        // Outside demolish mode, the unit reacts to the click, given the current
                        // selection.
                        content.onActivated(selectedModel)
                    }
                }
            }
            return true
        }
        return false
    }
}
