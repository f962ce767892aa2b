/*
 * Lets the player pick one of a unit's upgradable abilities and spend soul to level it up, or hand
 * the unit to the skill-sell window. The constructor builds a left column holding the unit
 * switcher, a grid of ability buttons and the upgrade button with its cost digits, plus a right
 * column showing the selected ability's details. update() rebuilds the grid from the unit's
 * abilities and clears the selection, and touching a grid button sets ability, whose setter
 * refreshes the shown cost. The upgrade button upgrades on touch-down, or, when the long-press
 * setting is on, only after an 800 ms hold while a coroutine fills the hot-key progress.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.SkillInfoTable
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.stats.EStat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class SkillUpgradeWindow : BuildingWindow(true, true, BaseWindow.EWindowSize.Normal, BaseWindow.EWindowPosition.Center) {
    /**
     * The selected ability, or null when none is selected. The setter writes its upgrade cost into
     * statTable so the button's digits follow the selection, and null shows 0.
     */
    var ability: Ability? = null
        set(value) {
            field = value
            statTable.setDigit(value?.getUpgradeCost()?: 0)
        }

    var leftTable = Table()
    var rightTable = Table()
    var abilityTable = Table()
    var abilityInnerTable = Table()
    var abilityInfoTable = SkillInfoTable()
    /**
     * One button per upgradable ability, filled by update(). addFocusableActors reads it to
     * register the buttons for focus, and update and clearWindow empty it.
     */
    var abilityButtons = ArrayList<SkillInfoButton>()
    lateinit var abilityOuterTable: TintedTable
    lateinit var abilityPane: MyControllerScrollPane
    lateinit var abilityInfoPane: MyControllerScrollPane
    lateinit var upgradeSkillButton: TextButton
    lateinit var statTable: StatTable
    lateinit var sellSkillButton: TextButton

    init {
        abilityOuterTable = TintedTable().apply {
            setBackground(Global.assets.innerFrameBackground)
        }

        // Both panes scroll only vertically, because horizontal scrolling is disabled.
        abilityPane = abilityTable.createScrollPane("no-background").apply { setScrollingDisabled(true, false) }
        abilityInfoPane = abilityInfoTable.createScrollPane("no-background").apply { setScrollingDisabled(true, false) }
        upgradeSkillButton = TextButton(I18NManager.getBundle("upgrade"), Global.assets.uiSkin, "text_large").apply {
            // Labels on both buttons ignore touches, so the button itself is the hit target for
            // touch and enter/exit events.
            label.touchable = Touchable.disabled
        }
        statTable = StatTable(EStat.Soul, 3)

        sellSkillButton = TextButton(bundle("sell_skill"), Global.assets.uiSkin).apply {
            label.touchable = Touchable.disabled
        }

        hotKeyInfoTableY = 20f

        charChangeTable.addNextPrevButton()

        primaryScrollPane = abilityInfoPane
        abilityInfoPane.apply {
            setOverscroll(false, false)
            setFadeScrollBars(false)
        }

        addNameTableCenter()

        val mainTable = Table()
        table.add(mainTable).grow()

        // Two columns, each 290 wide with 10 padding, share the window body.
        mainTable.add(leftTable).width(290f).grow().pad(10f).grow()
        mainTable.add(rightTable).width(290f).grow().pad(10f).grow().row()

        rightTable.setBackground(Global.assets.concaveBackground)


        leftTable.add(charChangeTable).pad(5f).width(275f).row()

        leftTable.add(abilityOuterTable).size(270f, 120f).expandY().fillY().pad(5f).row()
        abilityOuterTable.add(abilityPane).grow()

        val rightTableInner = TintedTable()
        rightTable.add(rightTableInner).width(280f).expand().fill().pad(5f).row()
        rightTableInner.add(abilityInfoPane).grow()


        nameRightTable.add(sellSkillButton)
        // Units controlled by AI only get a message and the sell window stays closed. For any
        // other unit, the unit is passed to the sell window before it opens. Returning true
        // consumes the touch.
        sellSkillButton.onTouchDown {
            if (unit?.controlled == EControlled.AI) {
                MessageManager.showBigMessage(bundle("cannot_sell_ai_skills_message"), 2f)
            } else {
                Windows.skillSellWindow.unit = unit
                Windows.skillSellWindow.open()
            }

            true
        }

        leftTable.add(upgradeSkillButton).colspan(2).expand().pad(10f).height(40f).fillX().row()
        // The cost digits sit inside the upgrade button, right of its label.
        upgradeSkillButton.add(statTable).spaceLeft(2f).padTop(1f)

        // If the upgrade button already holds a HotKeyActor child, it is marked for long press.
        // The touch handler later drives that same actor's progress. With no such child, nothing
        // is marked.
        val hotKeyActor = upgradeSkillButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor
        hotKeyActor?.longPress = true
        upgradeSkillButton.addListener(object: InputListener() {
            // soundPlayed keeps the hover sound to once per entry until exit resets it.
            // buttonPressed stays true during a long-press hold, and touchUp or exit clear it,
            // which stops the hold loop.
            var soundPlayed = false
            var buttonPressed = false
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                if (!soundPlayed) {
                    soundPlayed = true
                    SoundManager.playSound("button_click.wav")
                }

            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                buttonPressed = false
                soundPlayed = false
            }

            override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                buttonPressed = false
                super.touchUp(event, x, y, pointer, button)
            }

            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // In info mode, and while the button is disabled, the touch is consumed and does
                // nothing.
                if (Global.infoMode) return true

                if (upgradeSkillButton is Button && upgradeSkillButton.isDisabled) return true

                // Only an explicit false takes the instant path. A null setting falls through to
                // the long-press path.
                if (Settings.setting?.longPress == false) {
                    SoundManager.playSound("button_click2.wav")

                    if (ability?.isUpgradable() == true) {
                        // A missing party counts as 0 soul and a missing cost as 0. For example,
                        // soul 5 against cost 8 shows the not-enough-soul message.
                        if ((Global.mc.playerParty?.soul?: 0) >= (ability?.getUpgradeCost()?: 0)) {
                            // update() resets the selected ability, so keep a reference to it
                            val upgraded = ability
                            // A false result leaves the window as it was, with no message.
                            if (upgraded?.upgradeUsingSoul(unit) == true) {
                                MessageManager.showBigMessage(I18NManager.getBundle("skill_level_up_message"), 1.2f, type = MessageManager.EMessageType.Positive)

                                update()

                                // update() drops abilities that are no longer upgradable from the
                                // grid, so only a still-upgradable ability is reselected,
                                // refreshing its cost and details and using the building.
                                // Otherwise, selection and details are cleared.
                                if (upgraded.isUpgradable()) {
                                    this@SkillUpgradeWindow.ability = upgraded
                                    abilityInfoTable.setInitialInfo(upgraded, null, null, Global.assets.getIcon(upgraded.info.iconName?: "default"),
                                        showKnowledgeInfo = false, showUpgradeInfo = true)

                                    building?.useBuilding()
                                } else {
                                    // This is the window's ability property, so its setter resets
                                    // the shown cost to 0.
                                    ability = null
                                    abilityInfoTable.clear()
                                }
                            }
                        } else {
                            MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"), 2f)
                        }
                    } else {
                        MessageManager.showBigMessage(I18NManager.getBundle("not_upgradable_message"), 2f)
                    }
                } else {
                    if (ability?.isUpgradable() == true) {
                        if ((Global.mc.playerParty?.soul?: 0) >= (ability?.getUpgradeCost()?: 0)) {
                            buttonPressed = true
                            // Hold duration in milliseconds needed before the upgrade fires.
                            val progressTimer = 800L
                            val hotKeyActor = upgradeSkillButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor
                            val time1 = System.currentTimeMillis()
                            // Polls every 25 ms on the handler dispatcher and sets progress to
                            // elapsed divided by 800. For example, 400 ms held gives 0.5. The loop
                            // ends when the button stops being clickable, is released or left, or
                            // 800 ms pass.
                            KtxAsync.launch(handler) {

                                var timedElapsed = 0L
                                var canceled = false
                                if (timedElapsed < progressTimer) {
                                    delay(25)
                                    while (upgradeSkillButton.isClickable() && buttonPressed) {
                                        timedElapsed = System.currentTimeMillis() - time1
                                        hotKeyActor?.progress = timedElapsed / progressTimer.toFloat()
                                        if (timedElapsed < progressTimer) {
                                            delay(25)
                                        } else {
                                            break
                                        }
                                    }

                                    // Stopping before 800 ms counts as cancelled, and the progress
                                    // bar goes back to empty.
                                    if (timedElapsed < progressTimer) {
                                        canceled = true
                                        hotKeyActor?.progress = 0f
                                    }
                                }

                                // After a full hold, the code re-checks only upgradability, since
                                // the selection may have changed during the hold. Soul was checked
                                // at touch-down, and upgradeUsingSoul's result decides success.
                                if (!canceled) {
                                    hotKeyActor?.progress = 0f
                                    SoundManager.playSound("button_click2.wav")

                                    if (ability?.isUpgradable() == true) {
                                        // update() resets the selected ability, so keep a reference to it
                                        val upgraded = ability
                                        if (upgraded?.upgradeUsingSoul(unit) == true) {
                                            MessageManager.showBigMessage(I18NManager.getBundle("skill_level_up_message"), 1.2f, type = MessageManager.EMessageType.Positive)
                                            update()
                                            if (upgraded.isUpgradable()) {
                                                this@SkillUpgradeWindow.ability = upgraded
                                                abilityInfoTable.setInitialInfo(upgraded, null, null, Global.assets.getIcon(upgraded.info.iconName?: "default"),
                                                    showKnowledgeInfo = false, showUpgradeInfo = true)

                                                building?.useBuilding()
                                            } else {
                                                ability = null
                                                abilityInfoTable.clear()
                                            }
                                        }
                                    }
                                }

                            }
                            // Returns at once, so the upgrade happens later inside the coroutine.
                            return true
                        }
                        // Reached only when the ability is upgradable but soul is short.
                        MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"), 2f)
                    } else {
                        MessageManager.showBigMessage(I18NManager.getBundle("not_upgradable_message"), 2f)
                    }
                }

                return true
            }

        })
        // Proceed and delete inputs trigger the upgrade and sell buttons through long-press hot
        // keys.
        enrollLongPressHotKey(GameInput.MENU_PROCEED, upgradeSkillButton)
        enrollLongPressHotKey(GameInput.MENU_DELETE, sellSkillButton)
    }

    /**
     * Resets the shown cost and the selection on every call. The grid is rebuilt only when the
     * unit has an abilities list, so with no unit the previous grid stays.
     */
    override fun update() {
        super.update()

        statTable.setDigit(0)
        charChangeTable.update()
        var unitAbilities = unit?.abilities
        ability = null

        if (unitAbilities != null) {
            abilityTable.clear()
            abilityInnerTable.clear()
            abilityButtons.clear()

            // i counts only upgradable abilities, so a new row starts after every fifth button:
            // after the 5th, 10th and so on.
            var i = 0
            for (abl in unitAbilities) {
                if (abl.isUpgradable()) {
                    val button1 = SkillInfoButton()
                    button1.ability = abl
                    // Hover shows a 200-wide tooltip with the ability's name, slot type, and
                    // upgrade info followed by its description. Exit releases it.
                    button1.addListener(object : ClickListener() {
                        override fun enter(
                            event: InputEvent?,
                            x: Float,
                            y: Float,
                            pointer: Int,
                            fromActor: Actor?
                        ) {
                            super.enter(event, x, y, pointer, fromActor)
                            if (button1.ability != null) {
                                TooltipManager.setTooltip(button1, button1.ability!!.getNameToShow(),
                                    button1.ability!!.info.slotType.getName(),
                                    button1.ability!!.getUpgradeInfo() + button1.ability!!.getDesc(),
                                    200f
                                )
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
                            // Selecting here goes through the ability setter, so the cost digits
                            // update, and the detail pane reuses the button's icon.
                            ability = abl
                            abilityInfoTable.setInitialInfo(abl, null, null, button1.icon,
                                showKnowledgeInfo = false, showUpgradeInfo = true)

                            return true
                        }

                    })

                    abilityButtons.add(button1)
                    abilityInnerTable.add(button1).expand().left().size(35f).space(10f).padBottom(4f).top()

                    i++
                    if (i % 5 == 0) {
                        abilityInnerTable.row()
                    }
                }
            }

            abilityTable.add(abilityInnerTable).pad(10f).expand().top().left()
        }

        // Runs again after the rebuild so the new grid buttons become focusable.
        addFocusableActors()
    }

    /**
     * Ability buttons are added to the global UI stage's focusable list directly, while the
     * upgrade and sell buttons go through the window's own registration. The upgrade button gets
     * focus first.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()

        for (button in abilityButtons) {
            Global.ui_stage.addFocusableActor(button)
        }
        addFocusableActor(upgradeSkillButton)
        addFocusableActor(sellSkillButton)

        firstFocuseActor = upgradeSkillButton
    }

    /**
     * Empties the grid and the button list so no stale buttons remain for focus registration.
     */
    override fun clearWindow() {
        super.clearWindow()
        abilityTable.clear()
        abilityInnerTable.clear()
        abilityButtons.clear()
    }
}
