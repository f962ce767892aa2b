/*
 * Lets the player sell the current unit's learned abilities for gold. update rebuilds a grid of
 * SkillInfoButtons, five to a row, and then refreshes the controller focus list. A touch opens a
 * confirm dialog; on confirm, the unit drops the skill, the party is paid and the grid is rebuilt.
 * Closing the window updates the skill upgrade window.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.TooltipManager

class SkillSellWindow : BaseWindow(true, true, EWindowSize.Half, EWindowPosition.Center) {

    var abilityTable = TintedTable()
    var abilityPane: MyControllerScrollPane
    var abilityButtons = ArrayList<SkillInfoButton>()

    init {
        abilityPane = createScrollPane(abilityTable)
        // Disables horizontal scrolling only, so the list scrolls vertically.
        abilityPane.setScrollingDisabled(true, false)

        addNameTableCenter()

        table.run {
            add(abilityPane).size(260f, 240f).colspan(2).pad(5f).padTop(18f).row()

            // This local Table shadows the window's table and is added empty as a full-width row
            // below the pane.
            val table = Table()
            add(table).growX()
        }

        nameLabel.setText(bundle("sell_skill_window"))
    }

    override fun update() {
        super.update()
        addAbilityButtons()
        addFocusableActors()
    }

    /**
     * Selling changes the unit's abilities, so the upgrade window is updated when this one closes.
     */
    override fun onWindowClosed() {
        super.onWindowClosed()
        Windows.skillUpgradeWindow.update()
    }

    /**
     * Only abilities with baseLevel above zero get a button. After every fifth button, the current
     * row gets a growing filler cell and a new row table is started. For example, seven abilities
     * give a row of five and a row of two, each padded by a filler. The final grow cell takes up
     * the leftover height.
     */
    fun addAbilityButtons() {
        val abilities = unit?.abilities
        var table = Table()
        if (abilities != null) {
            abilityTable.clear()
            abilityButtons.clear()
            abilityTable.add(table).pad(5f).padLeft(15f).growX().row()
            var i = 0
            for (ability in abilities) {
                if (ability.baseLevel > 0) {
                    val button = SkillInfoButton().apply {
                        sellButton = true
                        this.ability = ability
                        soulPrice = 0
                        // Default skills sell for nothing. Otherwise, the price is schoolLevel *
                        // 25 + baseLevel * 10; for example, schoolLevel 2 and baseLevel 3 give 50
                        // + 30 = 80 gold.
                        price = if (ability.defaultSkill) 0 else (ability.info.schoolLevel * 25 + ability.baseLevel * 10)
                        onTouchDown {
                            Windows.confirmWindow.setAndOpenWindow(bundle("sell_skill_title"),
                                    bundle("sell_skill_desc", ability.getNameToShow()), {
                                // Payment happens only when removeSkill reports success. After
                                // that, update rebuilds the grid and the focus list.
                                if (unit?.removeSkill(ability) == true) {
                                    unit?.party?.addSoul(soulPrice)
                                    unit?.party?.addGold(price)
                                    update()
                                }
                            }, null, true)

                            true
                        }
                        addListener(object : InputListener() {
                            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {

                                // On stages 449 or more units high, the tooltip adds the weapon
                                // type needed and the damage description for the selected model.
                                // Shorter stages get only the slot type and the plain description.
                                ability?.let { ability ->
                                    if (Global.ui_stage.height >= 449) {
                                        TooltipManager.setTooltip(this@apply, ability.getNameToShow(), ability.info.slotType.getName() + " " + ability.info.getWeaponTypeNeed()
                                                , ability.getDescAndDmgDesc(Global.mc.selectedModel), 200f)
                                    } else {
                                        TooltipManager.setTooltip(this@apply, ability.getNameToShow(), ability.info.slotType.getName()
                                                , ability.getDesc(), 200f)
                                    }
                                }
                            }

                            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                                TooltipManager.releaseTooltip()
                            }
                        })
                    }
                    abilityButtons.add(button)
                    table.add(button).size(40f).padTop(10f).space(10f).padBottom(5f)
                    i++
                    if (i % 5 == 0) {
                        table.add().growX()
                        table = Table()
                        abilityTable.add(table).pad(5f).padLeft(15f).growX().row()
                    }
                }
            }
        }
        table.add().growX()
        abilityTable.add().grow()
    }

    /**
     * The first focus is reset, so it becomes the first visible button in grid order. If there are
     * no buttons, it stays null.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        firstFocuseActor = null
        abilityButtons.forEach { button ->
            if (button.isVisible) {
                addFocusableActor(button)
                if (firstFocuseActor == null) firstFocuseActor = button
            }
        }
    }

    /**
     * Drops the buttons as well as the table cells, so no stale buttons stay in the focus list.
     */
    override fun clearWindow() {
        super.clearWindow()
        abilityTable.clear()
        abilityButtons.clear()
    }
}
