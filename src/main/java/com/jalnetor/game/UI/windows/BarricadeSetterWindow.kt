/*
 * Lets the player pick one barricade for the BarricadeSetter device on a floor and pay gold to
 * build it. Assigning barricadeSetter rebuilds one TrapSetterButton per trap name. update() lays
 * these buttons out in a grid inside a scroll pane and registers them for controller focus.
 * Tapping a button selects it, shows its details in the right pane and puts its price on the
 * construct button. Construction checks the party's gold, then runs at once or after an 800 ms
 * hold, depending on the long-press setting. It asks the device on floor to build at floor's
 * coord, deducts the price and hides the window, so floor must be set before the player confirms.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.ObstacleInfoTable
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.setHotKey
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.BarricadeSetter
import com.jalnetor.game.stats.EStat

import java.util.ArrayList

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ktx.async.KtxAsync

class BarricadeSetterWindow: BaseWindow(true, true, BaseWindow.EWindowSize.Normal,
    BaseWindow.EWindowPosition.Center) {
    /**
     * The setter only refills trapSetterButtons; the buttons become visible after update() places
     * them into buildingTable.
     */
    var barricadeSetter: BarricadeSetter? = null
        set(value) {
            field = value
            updateButtons()
        }
    var floor: FloorModel? = null
    var leftTable: Table = Table()
    var rightTable: Table = Table()

    var buildingTable: Table = Table()
    lateinit var buildingPane: MyControllerScrollPane

    var buildingInfoTable: ObstacleInfoTable = ObstacleInfoTable()
    var statTable: StatTable = StatTable(EStat.Gold, 0)
    lateinit var abilityInfoPane: MyControllerScrollPane

    var trapSetterButtons: ArrayList<TrapSetterButton> = ArrayList()
    /**
     * Keeps the gold figure on the construct button in step with the selection; clearing the
     * selection shows 0.
     */
    var buttonSelected: TrapSetterButton? = null
        set(value) {
            field = value
            statTable.setDigit(value?.price ?: 0)
        }

    /**
     * Creates its unit from trapName once, at construction, and caches the price from that unit.
     * If UnitGenerator returns null, price stays 0 and touching the button selects nothing.
     */
    class TrapSetterButton(var trapName: String, style: String = "middle", var window: BarricadeSetterWindow?): Button(Global.assets.uiSkin, style) {
        var potraitTable: PotraitTable = PotraitTable()
        lateinit var buildingNameLabel: Label
        var trap: UnitModel? = null
        var price: Int = 0

        init {
            buildingNameLabel = Label("", Global.assets.uiSkin, "little_large", "base_font_color")
            buildingNameLabel.touchable = Touchable.disabled
            buildingNameLabel.setWrap(true)
            buildingNameLabel.setAlignment(Align.center)

            // The unit is only used for the portrait, the info table and the price; the trap that
            // is actually built is identified later by trapName alone.
            trap = UnitGenerator.createUnit(trapName)
            if (trap != null) {
                val vc = Global.vc
                vc.createView(trap!!)
                price = trap!!.price
            }

            potraitTable.unitModel = trap
            this.add(potraitTable).size(70f, 50f).padBottom(10f).row()
            this.add(buildingNameLabel).width(70f)

            this.buildingNameLabel.setText(I18NManager.getObjName(trapName))

            // Returns true even when trap is null, so the touch is consumed either way.
            onTouchDown {
                if (trap != null) {
                    window?.buttonSelected = this@TrapSetterButton
                    window?.buildingInfoTable?.setInfo(trap!!)
                }
                true
            }
        }
    }

    /**
     * Clearing first means reassigning barricadeSetter never duplicates buttons. A null setter or
     * a null trapNames list leaves the list empty. The old buttons stay in buildingTable until
     * update() or clearWindow() clears its children.
     */
    fun updateButtons() {
        trapSetterButtons.clear()

        barricadeSetter?.let {
            it.trapNames?.forEach { trapName ->
                trapSetterButtons.add(TrapSetterButton(trapName, window = this))
            }
        }

    }

    lateinit var constructButton: TextButton
    init {
        buildingPane = buildingTable.createScrollPane()
        // Each scroll step moves a fixed 150 units instead of an amount relative to the pane size.
        buildingPane.absScrollAmount = 150f
        buildingPane.absoluteScroll = true
        abilityInfoPane = buildingInfoTable.createScrollPane("no-background")
        abilityInfoPane.setScrollingDisabled(true, false)
        constructButton = TextButton(I18NManager.getBundle("construct"), Global.assets.uiSkin, "text_large")
        constructButton.label.setTouchable(Touchable.disabled)
        constructButton.setHotKey(GameInput.END)
        setHotKeyInfoTableY(20f)

        setPrimaryScrollPane(buildingPane)

        addNameTableCenter()
        var table = Table()
        this.table.add(table).grow()
        nameLabel.setText(I18NManager.getBundle("barricade_setter_title"))
        descLabel.setText(I18NManager.getBundle("barricade_setter_desc"))
        table.add(leftTable).width(320f).grow()
        table.add(rightTable).grow().row()
        var tintedTable = TintedTable()
        tintedTable.add(buildingPane).grow()
        leftTable.add(tintedTable).grow().pad(5f).row()
        tintedTable = TintedTable()
        tintedTable.background = Global.assets.innerFrameBackground
        rightTable.add(tintedTable).width(290f).pad(5f).grow().row()
        tintedTable.add(abilityInfoPane).grow()
        rightTable.add(constructButton).height(40f).pad(5f).growX()
        constructButton.add(statTable).height(20f)

        (constructButton.children.find { it is HotKeyActor } as? HotKeyActor)?.longPress = true
        // Hold time for long-press construction. Progress is shown as elapsed/800, so a 400 ms
        // hold draws a half-filled bar (0.5).
        val delayMillis = 800L

        // Builds the selected barricade on tap, or after holding the button when long press is enabled
        constructButton.addListener(object : InputListener() {
            // The hover sound plays once on entering and is re-armed only by exit(). buttonPressed
            // is polled by the hold coroutine below.
            var soundPlayed = false
            var buttonPressed = false
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?,) {
                if (!soundPlayed) {
                    soundPlayed = true
                    SoundManager.playSound("button_click.wav")
                }
            }


            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                buttonPressed = false
                soundPlayed = false
            }

            // Clearing buttonPressed on release is what cancels a hold still in progress.
            override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) {
                buttonPressed = false
                super.touchUp(event, x, y, pointer, button)
            }

            // In info mode, or while the button is disabled, the touch is swallowed without
            // building anything.
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                if (Global.infoMode) {
                    return true
                }
                if (constructButton is Button) {
                    if (constructButton.isDisabled()) {
                        return true
                    }
                }
                // This branch is taken only when the setting is explicitly false. A null
                // Settings.setting falls through to the hold path.
                if (Settings.setting?.longPress == false) {
                    SoundManager.playSound("button_click2.wav")
                    if (buttonSelected != null) {
                        // A missing party counts as 0 gold. For example, 5 gold buys a 3-gold
                        // barricade, while 2 gold shows the message instead.
                        if ((Global.mc.playerParty?.gold ?: 0) >= buttonSelected!!.price) {
                            if (floor != null) {
                                if (buttonSelected != null) {
                                    (floor!!.deviceOnFloor as? BarricadeSetter)?.constructBarricades(Global.mc.currentRoom, buttonSelected!!.trapName, floor!!.coord, true)
                                    Global.mc.playerParty?.addGold(-buttonSelected!!.price)
                                    SoundManager.playSoundRandomPitch("construct.wav")
                                    // Hiding only happens after a purchase, so a failed check
                                    // leaves the window open for another choice.
                                    hideTable()
                                }
                            }
                        } else {
                            MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"), 1.0f)
                        }
                    }
                    return true
                } else {
                    if (buttonSelected != null) {
                        if ((Global.mc.playerParty?.gold ?: 0) >= buttonSelected!!.price) {
                            if (floor != null) {
                                var hotKeyActor: HotKeyActor? = constructButton.children.find { it is HotKeyActor } as? HotKeyActor
                                // start, timeElapsed and canceled are captured by the coroutine,
                                // so each touch gets its own hold timer.
                                val start = System.currentTimeMillis()
                                var timeElapsed = 0L
                                var canceled = false
                                buttonPressed = true
                                // The coroutine runs on the handler dispatcher. This lets it poll
                                // the button's state every 25 ms without blocking the touch event.
                                KtxAsync.launch(handler) {
                                    if (timeElapsed < delayMillis) {
                                        delay(25)
                                        // Keeps polling while the button stays clickable and held.
                                        // It leaves early once the elapsed time reaches 800 ms.
                                        while (!(!constructButton.isClickable() || !buttonPressed)) {
                                            timeElapsed = System.currentTimeMillis() - start
                                            hotKeyActor?.progress = timeElapsed.toFloat() / delayMillis
                                            if (timeElapsed >= delayMillis) {
                                                break
                                            }
                                            delay(25)
                                        }
                                        // Checks the same condition again after the loop to tell a
                                        // completed hold from a release or a disabled button. A
                                        // cancel also empties the progress bar.
                                        if (!constructButton.isClickable() || !buttonPressed) {
                                            canceled = true
                                            hotKeyActor?.progress = 0f
                                        }
                                    }
                                    // buttonSelected and floor are checked again here because
                                    // update() or the player can change them during the hold.
                                    if (!canceled) {
                                        hotKeyActor?.progress = 0f
                                        SoundManager.playSound("button_click2.wav")
                                        if (buttonSelected != null) {
                                            if (floor != null) {
                                                (floor!!.deviceOnFloor as? BarricadeSetter)?.constructBarricades(Global.mc.currentRoom, buttonSelected!!.trapName, floor!!.coord, true)
                                                Global.mc.playerParty?.addGold(-buttonSelected!!.price)
                                                SoundManager.playSoundRandomPitch("construct.wav")
                                            }
                                            // Unlike the tap path, hideTable() still runs when
                                            // floor has become null, so the window closes without
                                            // building.
                                            hideTable()
                                        }
                                    }
                                }
                            }
                        } else {
                            MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"), 1.0f)
                        }
                    }
                    return true
                }
            }
        })
        enrollLongPressHotKey(GameInput.MENU_PROCEED, constructButton)
    }

    /**
     * Each refresh drops the previous selection and its info. It then sets the cost figure to 3 in
     * quest mode or once the town has a built building, and to 0 otherwise.
     */
    override fun update() {
        buttonSelected = null
        buildingInfoTable.clear()

        statTable.setDigit(if (Global.gameMode == Environment.EGameMode.Quest || Global.mc.town.builtBuilding) 3 else 0)
        buildingTable.clearChildren()
        // Starts a new row after every third button. For example, 7 buttons produce rows of 3, 3
        // and 1.
        var i = 0
        trapSetterButtons.forEach {
            buildingTable.add(it).size(90f, 100f).pad(2f)
            i++
            if (i % 3 == 0) {
                buildingTable.row()
            }
        }

        // Focusables are registered after the buttons are placed, so the focus list matches the
        // current button set.
        addFocusableActors()

        // Scrolls the list back to the top-left each time the window is refreshed.
        buildingPane.resetScroll()
    }

    /**
     * Focus order is the base window's actors, then the trap buttons in list order, then the
     * construct button. Initial focus goes to the first button, or to null when there are none.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()

        trapSetterButtons.forEach {
            addFocusableActor(it)
        }

        addFocusableActor(constructButton)
        setFirstFocuseActor(if (trapSetterButtons.size > 0) trapSetterButtons[0] else null)
    }

    /**
     * After this, the buttons reappear only when barricadeSetter is assigned again, because its
     * setter is what calls updateButtons().
     */
    override fun clearWindow() {
        super.clearWindow()

        buildingTable.clearChildren()

        trapSetterButtons.clear()
    }

}
