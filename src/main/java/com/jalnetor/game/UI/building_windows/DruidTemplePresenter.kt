/*
 * Builds the druid temple's half-width, left-side window, where four soul-priced buttons change
 * the default climate or temperature of each non-null quest in Global.mc.quests. The init block
 * lays the buttons out in outerTable, then gives each one a tooltip and a touch handler. Every
 * handler follows the same steps: check that the party can pay, apply the change to each quest
 * while calling useBuilding, take the cost, then save. addFocusableActors registers the same
 * buttons for focus navigation and adds the info buttons only under the touch-only HUD, which is
 * also the only case where init places them.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.InfoButton
import com.jalnetor.game.UI.ResourceButton
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Room
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.basics.addFocusableActor as addGlobalFocusableActor

class DruidTemplePresenter: BuildingWindow(true, true, BaseWindow.EWindowSize.Half, BaseWindow.EWindowPosition.Left) {
    val outerTable = Table()
    val itemTable = Table()
    val equipmentItemTable = Table()
    /**
     * Read only once, when init builds the four ResourceButtons; an Int is passed by value, so
     * assigning soulCost later does not change the price those buttons hold.
     */
    var soulCost = 1
    var removeRainButton: ResourceButton
    var addRainButton: ResourceButton
    var hotButton: ResourceButton
    var coldButton: ResourceButton

    /**
     * Each info button reuses its action button's name key and tooltip description key, so
     * touch-only players can reach the same text.
     */
    var removeRainInfoButton: InfoButton
    var addRainInfoButton: InfoButton
    var hotInfoButton: InfoButton
    var coldInfoButton: InfoButton

    init {
        removeRainButton = ResourceButton(I18NManager.getBundle("remove_rain_button"), EStat.Soul, soulCost)
        addRainButton = ResourceButton(I18NManager.getBundle("add_rain_button"), EStat.Soul, soulCost)
        hotButton = ResourceButton(I18NManager.getBundle("temperature_hot_button"), EStat.Soul, soulCost)
        coldButton = ResourceButton(I18NManager.getBundle("temperature_cold_button"), EStat.Soul, soulCost)

        removeRainInfoButton = InfoButton(I18NManager.getBundle("remove_rain_button"), bundle("remove_rain_button_desc"))
        addRainInfoButton = InfoButton(I18NManager.getBundle("add_rain_button"), bundle("add_rain_button_desc"))
        hotInfoButton = InfoButton(I18NManager.getBundle("temperature_hot_button"), bundle("temperature_hot_button_desc"))
        coldInfoButton = InfoButton(I18NManager.getBundle("temperature_cold_button"), bundle("temperature_cold_button_desc"))

        nameLabel.setText(I18NManager.getObjName("druid_temple"))
        descLabel.setText(I18NManager.getObjDesc("druid_temple"))

        addNameTableCenter()
        table.add().height(10f).row()
        table.add(outerTable).pad(10f).growX().row()

        outerTable.add(removeRainButton).growX().pad(2f)
        // Under the touch-only HUD each row holds the action button and its info button. Otherwise
        // the row ends after the action button, giving a single column.
        if (Global.isTouchOnlyHUD()) {
            outerTable.add(removeRainInfoButton).padLeft(2f).row()
        } else {
            outerTable.row()
        }
        outerTable.add(addRainButton).growX().pad(2f)
        if (Global.isTouchOnlyHUD()) {
            outerTable.add(addRainInfoButton).padLeft(2f).row()
        } else {
            outerTable.row()
        }
        outerTable.add(hotButton).growX().pad(2f)
        if (Global.isTouchOnlyHUD()) {
            outerTable.add(hotInfoButton).padLeft(2f).row()
        } else {
            outerTable.row()
        }
        outerTable.add(coldButton).growX().pad(2f)
        if (Global.isTouchOnlyHUD()) {
            outerTable.add(coldInfoButton).padLeft(2f).row()
        } else {
            outerTable.row()
        }

        table.add(upgradeTable).height(110f).grow().pad(5f)
        upgradeTable.parentWindow = this

        // Each button changes the default weather of every quest dungeon for one soul
        removeRainButton.addTooltip(I18NManager.getBundle("remove_rain_button_desc"), TooltipManager.EPosition.Down, 180f)
        removeRainButton.onTouchDown {
            // The cost check comes first. If it fails, no quest changes, no soul is taken and
            // nothing is saved; only the message is shown.
            if (removeRainButton.hasResource(Global.mc.playerParty)) {
                Global.mc.quests?.forEach {
                    if (it != null) {
                        it.changeDefaultClimate("none")
                        // This call is inside the loop, so three non-null quests mean three
                        // useBuilding calls for one press, and an empty or null list means none.
                        building?.useBuilding()
                    }
                }
                // The soul is taken even when quests is null or holds only nulls, because the
                // forEach is then simply skipped.
                removeRainButton.decResource(Global.mc.playerParty)
                // Saving comes after both the quest change and the payment, so one save captures
                // both.
                SaveManager.saveGame(Global.mc)
            } else {
                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"))
            }
            true
        }
        addRainButton.addTooltip(I18NManager.getBundle("add_rain_button_desc"), TooltipManager.EPosition.Down, 180f)
        // Same flow as removeRainButton, but with the climate "pour" instead of "none".
        addRainButton.onTouchDown {
            if (addRainButton.hasResource(Global.mc.playerParty)) {
                Global.mc.quests?.forEach {
                    if (it != null) {
                        it.changeDefaultClimate("pour")
                        building?.useBuilding()
                    }
                }
                addRainButton.decResource(Global.mc.playerParty)
                SaveManager.saveGame(Global.mc)
            } else {
                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"))
            }
            true
        }

        hotButton.addTooltip(I18NManager.getBundle("temperature_hot_button_desc"), TooltipManager.EPosition.Down, 180f)
        // Same flow, but it sets the temperature through changeDefaultTemperature with
        // Room.ETemperature.Hot instead of a climate string.
        hotButton.onTouchDown {
            if (hotButton.hasResource(Global.mc.playerParty)) {
                Global.mc.quests?.forEach {
                    if (it != null) {
                        it.changeDefaultTemperature(Room.ETemperature.Hot)
                        building?.useBuilding()
                    }
                }
                hotButton.decResource(Global.mc.playerParty)
                SaveManager.saveGame(Global.mc)
            } else {
                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"))
            }
            true
        }
        coldButton.addTooltip(I18NManager.getBundle("temperature_cold_button_desc"), TooltipManager.EPosition.Down, 180f)
        // Mirrors hotButton with Room.ETemperature.Cold.
        coldButton.onTouchDown {
            if (coldButton.hasResource(Global.mc.playerParty)) {
                Global.mc.quests?.forEach {
                    if (it != null) {
                        it.changeDefaultTemperature(Room.ETemperature.Cold)
                        building?.useBuilding()
                    }
                }
                coldButton.decResource(Global.mc.playerParty)

                SaveManager.saveGame(Global.mc)
            } else {
                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"))
            }
            true
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()

        addFocusableActor(removeRainButton)
        addFocusableActor(addRainButton)
        addFocusableActor(hotButton)
        addFocusableActor(coldButton)

        // removeRainButton, the top row, gets first focus. The upgrade button is registered after
        // the four action buttons.
        setFirstFocuseActor(removeRainButton)
        addFocusableActor(upgradeTable.upgradeButton)

        // The info buttons use the aliased global addFocusableActor extension instead of this
        // window's method. They are registered only when init has actually added them to
        // outerTable.
        if (Global.isTouchOnlyHUD()) {
            removeRainInfoButton.addGlobalFocusableActor()
            addRainInfoButton.addGlobalFocusableActor()
            hotInfoButton.addGlobalFocusableActor()
            coldInfoButton.addGlobalFocusableActor()
        }

    }
}
