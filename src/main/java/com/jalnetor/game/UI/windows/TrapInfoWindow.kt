/*
 * Shows a placed trap or barricade beside the obstacle it upgrades into, with buttons to remove it
 * or to upgrade it for gold. Setting trap fills the left panel and looks up its first upgrade
 * entry. That sets upgradeObsInfo, whose setter builds trapToUpgrade, whose setter fills the right
 * panel and shows or hides the upgrade button. Callers set floor and setter separately, and both
 * are read only when a button is used. Remove goes through a confirm dialog. Upgrade acts on touch
 * down, or, when the long-press setting is on, only after the press is held for the full hold
 * time.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.ObstacleInfoTable
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ObstacleModel
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.BarricadeSetter
import com.jalnetor.game.model.devices.DeviceModel
import com.jalnetor.game.model.devices.TrapSetter
import com.jalnetor.game.stats.EStat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class TrapInfoWindow : BaseWindow(true, true, EWindowSize.Normal, EWindowPosition.Center) {
    /**
     * Floor under the shown trap; an upgrade is built at its coord, and no upgrade is applied
     * while it is null.
     */
    var floor: FloorModel? = null
    var trap: UnitModel? = null
        set(value) {
            field = value
            obstacleInfoTable.setInfo(value)
            // Only the first upgrade entry is used; when the trap is null or the lookup finds
            // nothing, this becomes null and the chain below clears trapToUpgrade.
            upgradeObsInfo = Global.assets.obsMap.getOrNull(value?.name)?.upgradeInfo?.getOrNull(0)
        }
    /**
     * Device acted on by the buttons; the remove and upgrade handlers call removal or construction
     * only for TrapSetter and BarricadeSetter.
     */
    var setter: DeviceModel? = null
    var trapToUpgrade: ObstacleModel? = null
        set(value) {
            field = value
            obstacleInfoTable2.setInfo(value)
            // With no upgrade target, the right panel gets the not-upgradable label and the
            // upgrade button is hidden.
            if (value == null) obstacleInfoTable2.add(notUpgradableText)
            upgradeButton.isVisible = value != null
        }
    var leftTable = Table()
    var rightTable = Table()
    var obstacleInfoTable = ObstacleInfoTable()
    var obstacleInfoTable2 = ObstacleInfoTable()
    var statTable = StatTable(EStat.Gold, 0)
    var obstaclePane1: MyControllerScrollPane
    var obstaclePane2: MyControllerScrollPane
    var upgradeButton: TextButton
    var removeButton: TextButton
    var notUpgradableText: Label
    /**
     * Cost and target of the chosen upgrade; its setter creates a fresh unit by name, and a
     * created unit that is not an ObstacleModel leaves trapToUpgrade null.
     */
    var upgradeObsInfo: UnitModel.ObsTemplate.UpgradeObsInfo? = null
        set(value) {
            field = value
            trapToUpgrade = value?.let {
                UnitGenerator.createUnit(it.name) as? ObstacleModel
            }
        }
    val arrowActor: Image

    /**
     * Rebuilds both panels and the cost shown in the upgrade button from the current fields; with
     * no upgrade entry the cost shown is 0.
     */
    override fun update() {
        obstacleInfoTable.setInfo(trap)
        obstacleInfoTable2.setInfo(trapToUpgrade)
        if (trapToUpgrade == null) obstacleInfoTable2.add(notUpgradableText)
        statTable.setDigit(upgradeObsInfo?.goldCost ?: 0)
        addFocusableActors()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(obstaclePane1)
        addFocusableActor(obstaclePane2)
        addFocusableActor(upgradeButton)
        addFocusableActor(removeButton)
        // Controller focus starts on the remove button rather than on the upgrade button.
        firstFocuseActor = removeButton
    }

    init {
        obstaclePane1 = createScrollPane(obstacleInfoTable, "no-background")
        // Both panes scroll only vertically, so long info tables wrap to the 240-wide columns
        // instead of scrolling sideways.
        obstaclePane1.setScrollingDisabled(true, false)
        obstaclePane2 = createScrollPane(obstacleInfoTable2, "no-background")
        obstaclePane2.setScrollingDisabled(true, false)
        upgradeButton = TextButton(I18NManager.getBundle("upgrade"), Global.assets.uiSkin)
        // With the label not touchable, hits on the text go to the button itself, which the
        // listeners below rely on.
        upgradeButton.label.touchable = Touchable.disabled

        removeButton = TextButton(I18NManager.getBundle("remove"), Global.assets.uiSkin)
        removeButton.label.touchable = Touchable.disabled
        notUpgradableText = Label(bundle("not_upgradable"), Global.assets.uiSkin, "large", Global.assets.uiSkin.getColor("base_font_color"))
        arrowActor = Image(Global.assets.getIcon("button_arrow_right"))

        setHotKeyInfoTableY(20f)
        // Layout is one row of left panel, arrow and right panel, each side 240 wide, with a
        // button row beneath spanning all three columns and aligned right.
        addNameTableCenter()

        val tempTable2 = Table()
        table.add(tempTable2).growY()
        nameLabel.setText(I18NManager.getBundle("trap_info_window"))
        descLabel.setText(I18NManager.getBundle("trap_info_window_desc"))
        tempTable2.add(leftTable).width(240f).growY()
        tempTable2.add(arrowActor)
        tempTable2.add(rightTable).width(240f).growY().row()

        val bottomButtonTable  = Table()
        tempTable2.add(bottomButtonTable).colspan(3).expandX().right().height(30f)

        val table2  = TintedTable()
        val table3  = TintedTable()

        leftTable.add(table3).grow().pad(5f).row()
        rightTable.add(table2).pad(5f).grow().row()

        table3.add(obstaclePane1).grow()
        table2.add(obstaclePane2).grow()

        bottomButtonTable.add(upgradeButton).height(30f).pad(5f)
        bottomButtonTable.add(removeButton).height(30f).pad(5f)
        // The gold cost is shown inside the upgrade button; update writes it through setDigit.
        upgradeButton.add(statTable).height(20f)

        // The setter is captured when remove is touched, so the confirm action works on that
        // device even if the window's setter changes before confirming; returning true consumes
        // the touch.
        removeButton.onTouchDown {
            val setter = this@TrapInfoWindow.setter
            Windows.confirmWindow.setAndOpenWindow(bundle("remove_trap_confirm"), bundle("remove_trap_confirm_desc"), {
                if (setter is TrapSetter) {
                    LogManager.addLog(LogManager.ELogType.LOG_RemoveTrap, setter.trap)
                    setter.removeTrap(Global.mc.currentRoom, setter.coord, true)
                } else if (setter is BarricadeSetter) {
                    LogManager.addLog(LogManager.ELogType.LOG_RemoveTrap, setter.trap)
                    setter.removeBarricades(Global.mc.currentRoom, setter.coord, true)
                }
                SoundManager.playSoundRandomPitch("demolish.wav")
                hideTable()
            }, null, true)
            true
        }

        // Add touch listener to the upgrade button
        val thisButton: Group = upgradeButton
        // The first HotKeyActor child of the button, if any, is marked for long press and later
        // receives the hold progress as a fraction from 0 to 1.
        var actor: HotKeyActor? = null
        for (hotKeyActor in thisButton.children) {
            if (hotKeyActor is HotKeyActor) {
                actor = hotKeyActor
                break
            }
        }
        actor?.longPress = true
        val holdTime: Long = 800 // Hold time in milliseconds
        thisButton.addListener(object : InputListener() {
            // soundPlayed lets the hover click play once per entry; exit resets it.
            private var soundPlayed = false
            private var buttonPressed = false
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                if (!soundPlayed) {
                    soundPlayed = true
                    SoundManager.playSound("button_click.wav")
                }
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                // Leaving the button clears buttonPressed, which cancels a hold in progress.
                // Moving onto one of the button's own children does not count as leaving.
                if (toActor != null && toActor.isDescendantOf(thisButton)) return
                buttonPressed = false
                soundPlayed = false
            }

            override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                // Releasing clears buttonPressed, which stops a running hold loop and marks it
                // canceled.
                this.buttonPressed = false
                super.touchUp(event, x, y, pointer, button)
            }

            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // In info mode, and while the button is disabled, touches are consumed and nothing
                // happens.
                if (Global.infoMode) return true
                if (thisButton is Button) {
                    if (thisButton.isDisabled) return true
                }
                // The immediate path runs only when settings exist and longPress is false; a null
                // settings object takes the hold path.
                if (Settings.setting?.longPress == false) {
                    SoundManager.playSound("button_click2.wav")
                    val trapToUpgrade = this@TrapInfoWindow.trapToUpgrade
                    val goldCost = upgradeObsInfo?.goldCost ?: 0
                    if (trapToUpgrade != null) {
                        // Missing party gold counts as 0, so with a cost of 50 and 30 gold the
                        // not-enough-gold message shows and nothing is built.
                        if ((Global.mc.playerParty?.gold ?: 0) >= goldCost) {
                            floor?.let { floor ->
                                val trapToUpgrade = this@TrapInfoWindow.trapToUpgrade
                                val goldCost = upgradeObsInfo?.goldCost ?: 0
                                if (trapToUpgrade != null) {
                                    when (val setter = this@TrapInfoWindow.setter) {
                                        is TrapSetter -> {
                                            LogManager.addLog(LogManager.ELogType.LOG_UpgradeTrap, setter.trap)
                                            setter.constructOrSetTrap(Global.mc.currentRoom, null, trapToUpgrade, floor.coord, true)
                                        }
                                        is BarricadeSetter -> {
                                            LogManager.addLog(LogManager.ELogType.LOG_UpgradeTrap, setter.trap)
                                            setter.constructBarricades(Global.mc.currentRoom, trapToUpgrade.name, floor.coord, true)
                                        }
                                        else -> {}
                                    }
                                    // Gold is deducted after the setter builds the upgrade, and
                                    // the window then closes.
                                    Global.mc.playerParty?.addGold(-goldCost)
                                    hideTable()
                                }
                            }
                        } else {
                            MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"), 1f)
                        }
                    }
                    // The touch is consumed even when there is no upgrade target.
                    return true
                }
                val trapToUpgrade = this@TrapInfoWindow.trapToUpgrade
                val goldCost = upgradeObsInfo?.goldCost ?: 0

                if (trapToUpgrade != null) {
                    if ((Global.mc.playerParty?.gold ?: 0) >= goldCost) {
                        // With no floor, the press does nothing and shows no message.
                        if (floor != null) {
                            // Set before the coroutine starts so the first loop check sees the
                            // press.
                            buttonPressed = true
                            var actor: HotKeyActor? = null
                            for (hotKeyActor in thisButton.children) {
                                if (hotKeyActor is HotKeyActor) {
                                    actor = hotKeyActor
                                    break
                                }
                            }
                            // The loop checks every 25 ms and sets progress to elapsed divided by
                            // 800, so 400 ms held shows 0.5; it stops at 800 ms or once the button
                            // is released, exited or no longer clickable.
                            val startTime = System.currentTimeMillis()
                            var timeElapsed = 0L
                            var canceled = false

                            KtxAsync.launch(handler) {
                                if (timeElapsed < holdTime) {
                                    delay(25)
                                    while (thisButton.isClickable() && buttonPressed) {
                                        timeElapsed = System.currentTimeMillis() - startTime
                                        actor?.progress = timeElapsed.toFloat() / holdTime
                                        if (timeElapsed >= holdTime) break
                                        delay(25)
                                    }
                                    // Checked after the loop: a release or lost clickability
                                    // cancels the upgrade and resets the progress display.
                                    if (!thisButton.isClickable() || !buttonPressed) {
                                        canceled = true
                                        actor?.progress = 0f
                                    }
                                }
                                if (!canceled) {
                                    actor?.progress = 0f
                                    SoundManager.playSound("button_click2.wav")
                                    // Target and cost are read again after the hold, so changes
                                    // made to the window during the hold are the ones applied.
                                    val trapToUpgrade = this@TrapInfoWindow.trapToUpgrade
                                    val goldCost = upgradeObsInfo?.goldCost ?: 0
                                    if (trapToUpgrade != null) {
                                        floor?.let { floor ->
                                            when (val setter = this@TrapInfoWindow.setter) {
                                                is TrapSetter -> {
                                                    LogManager.addLog(LogManager.ELogType.LOG_UpgradeTrap, setter.trap)
                                                    setter.constructOrSetTrap(Global.mc.currentRoom, null, trapToUpgrade, floor.coord, true)
                                                }
                                                is BarricadeSetter -> {
                                                    LogManager.addLog(LogManager.ELogType.LOG_UpgradeTrap, setter.trap)
                                                    setter.constructBarricades(Global.mc.currentRoom, trapToUpgrade.name, floor.coord, true)
                                                }
                                            }
                                            Global.mc.playerParty?.addGold(-goldCost)
                                        }
                                        // The window closes whenever there was an upgrade target,
                                        // even if floor turned null during the hold.
                                        hideTable()
                                    }
                                }
                            }
                            return true
                        }
                    } else {
                        // Shown on the hold path before any hold starts, so no progress is drawn
                        // when gold is short.
                        MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"), 1f)
                    }
                }
                return true
            }
        })


        // The proceed and delete menu inputs are bound to the upgrade and remove buttons through
        // the long-press hotkey registration.
        enrollLongPressHotKey(GameInput.MENU_PROCEED, upgradeButton)
        enrollLongPressHotKey(GameInput.MENU_DELETE, removeButton)
    }
}
