/*
 * Lets the player spend soul to level up the current unit's abilities. update() rebuilds a grid of
 * SkillInfoButtons from the unit's upgradable abilities. Touching a button makes its ability the
 * selection and fills the info panel on the right. The `ability` setter keeps the soul cost inside
 * the upgrade button in step with that selection. The upgrade button either upgrades at once on
 * touch, or, under the long-press setting, runs a coroutine that fills a progress bar for 800 ms
 * before upgrading. After a successful upgrade, update() rebuilds the grid and clears the
 * selection, which is restored only while the ability can still be upgraded.
 */
package com.jalnetor.game.UI.dungeon_building_windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Array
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
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.stats.EStat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

/**
 * Two side-by-side columns: the left holds the character switcher, the ability grid and the
 * upgrade button; the right holds the scrollable details of the selected ability.
 */
class DungeonSkillUpgradeWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Normal, BaseWindow.EWindowPosition.Center) {

    /** table containing unit/ability list and button */
    var leftTable = Table()
    /** table containing ability info */
    var rightTable = Table()
    /** table containing ability icons. */
    var abilityTable = Table()
    /**
     * Grid of ability buttons, emptied and refilled by update(); it sits inside abilityTable,
     * which is the scrolled content of abilityPane.
     */
    var abilityInnerTable = Table()
    /**
     * Framed wrapper given the inner-frame background in init; it holds abilityPane in the left
     * column.
     */
    var abilityOuterTable = TintedTable()

    /** table containing ability info. */
    var abilityInfoTable = SkillInfoTable()
    /**
     * The same buttons that are placed in the grid, kept in a list so addFocusableActors can
     * register them; it is cleared together with the grid.
     */
    var abilityButtons = arrayListOf<SkillInfoButton>()

    /**
     * Scrolling is disabled on x and enabled on y, so a long ability list scrolls vertically only.
     */
    var abilityPane: MyControllerScrollPane = createScrollPane(
        abilityTable,
        "no-background"
    ).apply {
        this.setScrollingDisabled(true, false)
    }
    /** Scroll pane for the ability info table */
    var abilityInfoPane: MyControllerScrollPane = createScrollPane(
        abilityInfoTable,
        "no-background"
    ).apply { this.setScrollingDisabled(true, false) }

    /**
     * The label is made untouchable so touches hit the button rather than its label.
     */
    var upgradeSkillButton = TextButton(I18NManager.getBundle("upgrade"), Global.assets.uiSkin, "text_large").apply {
        this.label.touchable = Touchable.disabled
    }
    /**
     * Shows the soul cost of the selected ability; init places it inside the upgrade button, after
     * the label.
     */
    var statTable = StatTable(EStat.Soul, 3)

    /**
     * The setter pushes the cost to statTable, so an ability costing 40 shows 40, and a null
     * selection shows 0.
     */
    var ability: Ability? = null
        set(value) {
            field = value
            statTable.setDigit(value?.getUpgradeCost() ?: 0)
        }

    /**
     * Builds the layout once and wires the upgrade button's press or hold logic; the grid contents
     * come later from update().
     */
    init {
        abilityOuterTable.apply {
            this.background = Global.assets.innerFrameBackground
        }.add(abilityPane).grow()

        // The info pane becomes the base window's primary scroll pane, with overscroll off and
        // scroll bars that stay visible.
        hotKeyInfoTableY = 20f
        charChangeTable.addNextPrevButton()
        primaryScrollPane = abilityInfoPane
        abilityInfoPane.setOverscroll(false, false)
        abilityInfoPane.setFadeScrollBars(false)
        addNameTableCenter()

        // Each column is 290 wide with 10 padding; the right column gets the concave background.
        table.add(Table().apply {
            add(leftTable).width(290f).grow().pad(10f).grow()
            add(rightTable).width(290f).grow().pad(10f).grow().row()
            rightTable.background = Global.assets.concaveBackground
            leftTable.apply {
                add(charChangeTable).pad(5f).width(275f).row()
                add(abilityOuterTable).size(280f, 100f).expandY().fillY().pad(5f).row()
                // This call adds the info pane to rightTable even though it sits inside
                // leftTable's apply block, because it goes through the rightTable receiver.
                rightTable.add(TintedTable().apply {
                    add(abilityInfoPane).grow()
                }).width(280f).expand().fill().pad(5f).row()
                // The upgrade button goes at the bottom of the left column, 40 high and filling
                // the column's width.
                add(upgradeSkillButton).colspan(2).expand().pad(10f).height(40f).fillX().row()
                upgradeSkillButton.add(statTable).spaceLeft(2f).padTop(1f)
            }
        }).grow()

        // The hot-key actor inside the button is switched to long-press mode; the hold coroutine
        // below drives its progress value.
        upgradeSkillButton.apply {
            val upgradeSkillHotKeyActor =
                this.children.firstOrNull { it is HotKeyActor } as? HotKeyActor
            upgradeSkillHotKeyActor?.longPress = true
            this.addListener(object : InputListener() {
                // How long, in milliseconds, the button must be held in long-press mode before an
                // upgrade happens.
                val delayMillis = 800L
                // Makes the hover sound play once per pointer entry; exit resets it.
                private var soundPlayed = false
                // The flag the hold coroutine polls; touchUp and exit clear it, which cancels a
                // hold in progress.
                private var buttonPressed = false

                override fun enter(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    fromActor: Actor?
                ) {
                    if (soundPlayed == false) {
                        soundPlayed = true
                        SoundManager.playSound("button_click.wav")
                    }
                }

                override fun exit(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    toActor: Actor?
                ) {
                    buttonPressed = false
                    soundPlayed = false
                }

                override fun touchUp(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ) {
                    buttonPressed = false
                    super.touchUp(event, x, y, pointer, button)
                }

                override fun touchDown(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {

                    // In info mode, and for a disabled button, the touch is consumed and nothing
                    // is upgraded.
                    if (Global.infoMode) return true
                    if (this@apply is Button) {
                        if (this@apply.isDisabled) return true
                    }

                    // If Settings.setting is null, the comparison with false fails, so the hold
                    // path below is taken.
                    if (Settings.setting?.longPress == false) {
                        SoundManager.playSound("button_click2.wav")
                        // Immediate path: first check that the ability can still be upgraded; then
                        // a false result from upgradeUsingSoul is reported as not enough soul.
                        if (ability?.isUpgradable() == true) {
                            if (ability?.upgradeUsingSoul(unit) == true) {
                                run {
                                    ability?.let { upgraded ->
                                        run {
                                            MessageManager.showBigMessage(
                                                I18NManager.getBundle("skill_level_up_message"),
                                                1.2f,
                                                MessageManager.EMessagePosition.Middle,
                                                MessageManager.EMessageType.Positive
                                            )
                                            // update() sets ability to null and rebuilds the grid,
                                            // so the upgraded ability is re-selected afterwards
                                            // only if it can be upgraded again; otherwise the info
                                            // panel is cleared.
                                            update()
                                            if (upgraded.isUpgradable()) {
                                                ability = upgraded
                                                abilityInfoTable.setInitialInfo(
                                                    upgraded,
                                                    null,
                                                    null,
                                                    Global.assets.getIcon(upgraded.info.iconName ?: "default"),
                                                    false,
                                                    true
                                                )
                                            } else {
                                                ability = null
                                                abilityInfoTable.clear()
                                            }
                                        }
                                    }
                                }
                            } else {
                                MessageManager.showBigMessage(
                                    I18NManager.getBundle("not_enough_soul_message"),
                                    2f
                                )
                            }
                        } else {
                            MessageManager.showBigMessage(
                                I18NManager.getBundle("not_upgradable_message"),
                                2f
                            )
                        }
                        // Returning true claims the touch, so this listener also gets the matching
                        // touchUp that clears buttonPressed.
                        return true
                    } else {

                        // only do upgrade when the button is held for delayMillis
                        if (ability?.isUpgradable() == true) {
                            // Soul is checked up front so the hold bar never starts when the
                            // upgrade cannot be paid for; a missing unit or party counts as 0
                            // soul. For example, 30 soul against a cost of 50 shows the message
                            // and launches nothing.
                            if ((unit?.party?.soul ?: 0) >= (ability?.getUpgradeCost() ?: 0)) {
                                buttonPressed = true
                                val hotKeyActor =
                                    this@apply.children.firstOrNull { it is HotKeyActor } as? HotKeyActor
                                // Locals captured by the coroutine; startTime fixes the start of
                                // the hold, and canceled records whether it ended early.
                                var timeElapsed = 0L
                                val startTime = System.currentTimeMillis()
                                var canceled = false

                                // The hold timer runs as a coroutine on the handler context, so
                                // touchDown returns without waiting.
                                KtxAsync.launch(handler) {
                                    // timeElapsed is still 0 at launch, so this branch always
                                    // runs.
                                    if (timeElapsed < delayMillis) {
                                        delay(25)

                                        // Polls every 25 ms while the button stays clickable and
                                        // held, setting progress to the fraction of elapsed time;
                                        // 400 ms gives 0.5. The loop breaks once 800 ms is
                                        // reached.
                                        while (this@apply.isClickable() && buttonPressed) {
                                            timeElapsed = System.currentTimeMillis() - startTime

                                            hotKeyActor?.progress = (timeElapsed.toFloat() / delayMillis)
                                            if (timeElapsed < delayMillis) {
                                                delay(25)
                                            } else {
                                                break
                                            }
                                        }

                                        // Releasing or leaving the button, or the button becoming
                                        // unclickable, cancels the hold and empties the bar. A
                                        // loop that ended by reaching the time limit leaves
                                        // canceled false.
                                        if (this@apply.isClickable() == false || buttonPressed == false) {
                                            canceled = true
                                            hotKeyActor?.progress = 0f
                                        }
                                    }

                                    // The ability is checked again, since state may have changed
                                    // during the hold. Here a failed upgradeUsingSoul shows no
                                    // message.
                                    if (!canceled) {
                                        hotKeyActor?.progress = 0f
                                        SoundManager.playSound("button_click2.wav")
                                        if (ability?.isUpgradable() == true) {
                                            ability?.let { upgraded ->
                                                if (upgraded.upgradeUsingSoul(unit)) {
                                                    MessageManager.showBigMessage(
                                                        I18NManager.getBundle("skill_level_up_message"),
                                                        1.2f,
                                                        MessageManager.EMessagePosition.Middle,
                                                        MessageManager.EMessageType.Positive
                                                    )
                                                    // Same refresh as the immediate path: rebuild, then
                                                    // re-select only while the ability is still
                                                    // upgradable.
                                                    update()
                                                    if (upgraded.isUpgradable()) {
                                                        ability = upgraded
                                                        abilityInfoTable.setInitialInfo(
                                                            upgraded,
                                                            null,
                                                            null,
                                                            Global.assets.getIcon(upgraded.info.iconName ?: "default"),
                                                            false,
                                                            true
                                                        )
                                                    } else {
                                                        ability = null
                                                        abilityInfoTable.clear()
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                MessageManager.showBigMessage(
                                    I18NManager.getBundle("not_enough_soul_message"),
                                    2f
                                )
                            }
                        } else {
                            MessageManager.showBigMessage(
                                I18NManager.getBundle("not_upgradable_message"),
                                2f
                            )
                        }
                        // The touch is consumed whether or not a hold was started.
                        return true
                    }
                }
            })
        }
        // Lets the MENU_PROCEED input press this button as a long-press hot key.
        enrollLongPressHotKey(GameInput.MENU_PROCEED, upgradeSkillButton)
        showResources = true
    }

    /**
     * Refreshes the header texts and the cost, drops the selection, rebuilds the ability grid from
     * the current unit, and then re-registers focus targets.
     */
    override fun update() {
        super.update()
        nameLabel.setText(I18NManager.getObjName("skill_upgrade_shop"))
        descLabel.setText(I18NManager.getObjDesc("upgrade_skill_building"))
        statTable.setDigit(0)

        // update charchangetable
        charChangeTable.update()

        var abilityList: Array<Ability>? = null
        // Going through the setter also resets the displayed cost to 0.
        ability = null

        // The grid is cleared and rebuilt only when a unit provides an ability list.
        unit?.run {
            abilityList = this.abilities
        }

        abilityList?.run {
            abilityTable.clear()
            abilityInnerTable.clear()
            abilityButtons.clear()

            // i counts only the buttons actually added, so a new row starts after every fourth
            // shown ability (the 4th, 8th and so on), whatever the positions in the unit's list.
            var i = 0
            this.forEach { ability ->
                if (ability.isUpgradable()) {
                    val button = SkillInfoButton().apply {
                        this.ability = ability
                        this.addListener(object : ClickListener() {
                            override fun enter(
                                event: InputEvent?,
                                x: Float,
                                y: Float,
                                pointer: Int,
                                fromActor: Actor?
                            ) {
                                super.enter(event, x, y, pointer, fromActor)
                                // The tooltip shows the name and slot type, then the upgrade info
                                // followed by the description, at a width of 200.
                                this@apply.ability?.run {
                                    TooltipManager.setTooltip(
                                        this@apply,
                                        this.getNameToShow(),
                                        this.info.slotType.getName(),
                                        this.getUpgradeInfo() + this.getDesc(),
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
                                // The selection is written to the window instance held by Windows,
                                // whose setter updates the cost. The `ability` here is the loop
                                // variable captured by this button, not the window property.
                                Windows.dungeonSkillUpgradeWindow.ability = ability
                                abilityInfoTable.setInitialInfo(
                                    ability,
                                    null,
                                    null,
                                    this@apply.icon,
                                    false,
                                    true
                                )
                                return true
                            }
                        })
                    }
                    // Each button gets a 35-unit cell, spaced 10 apart, aligned top-left.
                    abilityButtons.add(button)
                    abilityInnerTable.add(button).expand()
                        .left().size(35f)
                        .space(10f).top()
                    i++
                    if (i % 4 == 0) {
                        abilityInnerTable.row()
                    }
                }
            }
            // The grid is added back into abilityTable, the scroll content that was cleared above.
            abilityTable.add(abilityInnerTable).pad(10f).expand().top().left()
        }
        // Runs after the grid is rebuilt, so focus targets match the new buttons.
        addFocusableActors()
    }

    /**
     * Focus order is the base window's actors, then the ability buttons on the UI stage, then the
     * upgrade button. First focus goes to the first ability button, or null when none are
     * upgradable.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        abilityButtons.forEach { button ->
            Global.ui_stage.addFocusableActor(button)
        }
        addFocusableActor(upgradeSkillButton)
        firstFocuseActor = abilityButtons.getOrNull(0)
    }

    /**
     * Empties the grid and the button list; the selected ability and the cost display are left as
     * they are.
     */
    override fun clearWindow() {
        super.clearWindow()

        abilityTable.clear()
        abilityInnerTable.clear()

        abilityButtons.clear()

    }


}
