/*
 * Shows the books held in a magic library's item slots as a grid of skill buttons for the current
 * unit. It lets that unit learn a book's ability for gold or buy the book into its party
 * inventory, and lets the party spend soul to reroll the library's stock. Touching a book button
 * stores it in skillToLearn, sets the learn button's text and enabled state from gold and
 * knowledge checks, and fills the info table. The learn, buy and reroll handlers then act on that
 * selection and end with update(), which rebuilds the grid and the focus list. No buttons appear
 * until magicLibrary is set.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.SkillInfoTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.buildings.MagicLibraryModel
import com.jalnetor.game.model.items.BookModel

class MagicLibraryWindow : BuildingWindow(true, true, BaseWindow.EWindowSize.Normal) {
    var magicLibrary: MagicLibraryModel? = null
    /**
     * The book button last touched in the grid; the learn and buy handlers read its bookSlot, and
     * it is set back to null when the unit changes.
     */
    var skillToLearn: SkillInfoButton? = null
    var abilitiesTable = TintedTable()
    var leftTable = Table(Global.assets.uiSkin)
    var rightTable = Table(Global.assets.uiSkin)
    var infoTable: SkillInfoTable
    var scrollPane: MyControllerScrollPane
    var learnButton: TextButton
    var buyButton: TextButton
    var minLevel = 0
    /**
     * Buttons for slots holding a book with an ability, refilled on each update and used as focus
     * targets.
     */
    var skills: ArrayList<SkillInfoButton>

    var title: Label

    init {
        minLevel = -1
        skills = ArrayList()
        title = Label("", Global.assets.uiSkin)
        learnButton = TextButton(I18NManager.getBundle("learn"), Global.assets.uiSkin)

        // With the label untouchable, hits resolve to the button rather than its label.
        learnButton.getLabel().setTouchable(Touchable.disabled)
        buyButton = TextButton(I18NManager.getBundle("buy"), Global.assets.uiSkin)

        buyButton.getLabel().setTouchable(Touchable.disabled)
        infoTable = SkillInfoTable()
        scrollPane = createScrollPane(infoTable)
        // Arguments are x then y, so only vertical scrolling stays enabled.
        scrollPane.setScrollingDisabled(true, false)
        charChangeTable.addNextPrevButton()
        charChangeTable.setKnowledgeInfo()
        setPrimaryScrollPane(scrollPane)

        rerollButton.addListener(object : InputListener() {
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                super.enter(event, x, y, pointer, fromActor)
                SoundManager.playSound("button_click.wav")
                TooltipManager.setTooltip(rerollButton, I18NManager.getBundle("reroll"), null, I18NManager.getBundle("reroll_desc"))
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                super.exit(event, x, y, pointer, toActor)
                TooltipManager.releaseTooltip()
            }

            // Charges reRollPrice soul when the party has at least that much; a null party counts
            // as 0 soul, so only a price of 0 passes without one.
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                magicLibrary?.let { magicLibrary ->
                    val party = Global.mc.playerParty
                    if (magicLibrary.reRollPrice <= (party?.soul ?: 0)) {
                        SoundManager.playSound("button_click2.wav")
                        party?.addSoul(-magicLibrary.reRollPrice)
                        // The price rises by 2 only while it is 1 or 2: 1 becomes 3 and 2 becomes
                        // 4, while 0 stays 0 and 3 or more is left as is, so it escalates at most
                        // once.
                        if (1 <= magicLibrary.reRollPrice && magicLibrary.reRollPrice < 3) magicLibrary.reRollPrice = magicLibrary.reRollPrice + 2
                        magicLibrary.updateBuilding(Global.mc.playerParty)
                        update()
                    } else
                        MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"))
                }
                // The touch is claimed even when magicLibrary is null and nothing happens.
                return true
            }
        })

        addNameTableLeft()
        nameRightTable.add(upgradeMenuButton).expandX().right().pad(5f)
        nameLabel.setText(I18NManager.getBundle("magic_library"))

        leftTable.add(charChangeTable).pad(5f).width(275f).row()
        leftTable.add(abilitiesTable).size(270f, 110f).pad(5f).expand().row()

        table.add(leftTable).width(290f).grow().pad(10f).grow()
        table.add(rightTable).width(290f).grow().pad(10f).grow().row()
        rightTable.add(scrollPane).pad(10f).expand().fill()

        val buttonsTable = Table()
        leftTable.add(buttonsTable).growX().row()
        buttonsTable.add(learnButton).grow().pad(5f)
        buttonsTable.add(rerollButton).width(80f).pad(5f)

        learnButton.setDisabled(true)
        // Learning needs gold at least the slot price (a null party counts as 0 gold), a BookModel
        // that passes isLearnable(unit, true), and useItem returning true. Only after useItem
        // succeeds is gold taken, the building used, the slot emptied and the view rebuilt, so a
        // failed use costs nothing.
        learnButton.onTouchDown {
            skillToLearn?.bookSlot?.let { _ ->
                val price = skillToLearn?.bookSlot?.price ?: 0
                val buyerParty = unit?.party
                if (price <= (buyerParty?.gold ?: 0)) {//if u have enough gold
                    unit?.let { unitModel ->
                        val item = skillToLearn?.bookSlot?.itemModel
                        if (item is BookModel && item.isLearnable(unitModel, true)) {
                            val bookModel = skillToLearn?.bookSlot?.itemModel as? BookModel ?: return@onTouchDown true
                            if (bookModel.useItem(unitModel, null)) {
                                buyerParty?.let { party ->
                                    party.gold = party.gold - price

                                    building?.useBuilding()

                                }
                                skillToLearn?.bookSlot?.removeItem()
                                infoTable.clearChildren()

                                update()
                            }
                        }
                    }
                } else
                    MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"))
            }

            true
        }

        upgradeTable.parentWindow = this
        // Buying prices the item by its own price rather than the slot price used by learning.
        // Gold is deducted and the slot emptied only when the party inventory reports that set
        // accepted the item.
        buyButton.onTouchDown {
            skillToLearn?.skillInfo?.let {
                val item = skillToLearn?.bookSlot?.itemModel
                val price = item?.price ?: 0
                val item2 = skillToLearn?.bookSlot?.itemModel
                if (price <= (unit?.party?.gold
                                ?: 0) && item2 != null) {//if u have enough gold
                    unit?.let { unitModel ->
                        unitModel.party?.let { party ->
                            if (party.inventory?.set(item2) == true) {
                                unit?.party?.let { party ->
                                    party.gold = party.gold - price
                                }
                                skillToLearn?.bookSlot?.removeItem()
                                infoTable.clearChildren()
                                update()
                            }
                        }
                    }
                } else
                    MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"))
            }

            true
        }
    }

    /**
     * Clearing the selection stops the learn handler acting on a book chosen for the previous
     * unit.
     */
    override fun onUnitChanged() {
        super.onUnitChanged()
        infoTable.clearChildren()
        skillToLearn = null
    }

    /**
     * Each rebuild resets the learn button to a disabled "learn" state, so the player must touch a
     * book again before learning.
     */
    override fun update() {
        super.update()
        skills.clear()
        unit?.let { setAbilities(it) }
        val buildingLevel = building?.buildingLevel ?: 1
        nameLabel.setText(I18NManager.getBundle("magic_library") + " " + I18NManager.getBundle("lvl") + " " + buildingLevel)
        learnButton.setText(I18NManager.getBundle("learn"))
        learnButton.setDisabled(true)
        setUpgradeInfo("magic_library", buildingLevel.toString())
        upgradeTable.update()
        addFocusableActors()
    }

    /**
     * Every slot gets a button, even an empty one or a book without an ability, so grid positions
     * match slot order. Only books with an ability get a listener and join skills.
     */
    fun setAbilities(unit: UnitModel) {
        abilitiesTable.clearChildren()

        magicLibrary?.let {
            var col = 0
            for (itemSlot in it.itemSlots) {
                var bookModel: BookModel?
                bookModel = itemSlot.itemModel as? BookModel
                val skillButton = SkillInfoButton()
                skillButton.sellButton = true
                if (bookModel != null) {
                    if (bookModel.ability != null) {
                        // Dimming only marks an unmet school requirement; the button can still be
                        // selected.
                        if (unit.satisfiesSchoolRequirement(bookModel.ability!!.info)) {
                            skillButton.dimmed = false
                        } else
                            skillButton.dimmed = true

                        skillButton.bookSlot = itemSlot
                        val info = bookModel.ability!!.info
                        skillButton.addListener(object : InputListener() {
                            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                                if (info != null)
                                    TooltipManager.setSkillTooltip(skillButton, info)
                            }

                            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                                TooltipManager.releaseTooltip()
                            }

                            // Decides the learn button state in order: with too little gold it is
                            // disabled as not enough gold. Otherwise an already known upgradable
                            // ability enables it as decrease_upgrade_cost, and a learnable book
                            // enables it as learn. Failing both, it is disabled and labelled not
                            // upgradable when the known ability can't be upgraded, else not enough
                            // knowledge.
                            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                                val skillButton = skillButton
                                skillToLearn = skillButton
                                val skillToLearn = skillToLearn

                                if ((skillToLearn?.bookSlot?.price ?: 0) <= (this@MagicLibraryWindow.unit?.party?.gold ?: 0)) {//if u can buy the book
                                    this@MagicLibraryWindow.unit?.let { unit ->
                                        val bookModel = skillToLearn?.bookSlot?.itemModel as? BookModel

                                        val ability = if (bookModel?.ability != null)
                                            unit.abilities.firstOrNull { it.name == bookModel?.ability?.name }
                                        else null

                                        if (ability?.isUpgradable() == true) {
                                            learnButton.setDisabled(false)
                                            learnButton.setText(I18NManager.getBundle("decrease_upgrade_cost"))
                                        } else {
                                            if (bookModel != null && bookModel.isLearnable(unit)) {
                                                learnButton.setDisabled(false)
                                                learnButton.setText(I18NManager.getBundle("learn"))
                                            } else {
                                                learnButton.setDisabled(true)
                                                val knownAbility = unit.abilities.firstOrNull { it.name == bookModel?.ability?.name }
                                                if (knownAbility?.isUpgradable() == false)
                                                    learnButton.setText(I18NManager.getBundle("not_upgradable_button"))
                                                else
                                                    learnButton.setText(I18NManager.getBundle("not_enough_knowledge_button"))
                                            }
                                        }
                                    }
                                } else {
                                    learnButton.setDisabled(true)
                                    learnButton.setText(I18NManager.getBundle("not_enough_gold_button"))
                                }

                                // Uses the unit passed to setAbilities when the grid was built; a
                                // known upgradable ability is shown in place of the book's own
                                // ability, with the sixth flag set to true.
                                val knownAbility = unit.findSkill(bookModel.ability!!.name)
                                if (knownAbility != null && knownAbility.isUpgradable())
                                    infoTable.setInitialInfo(knownAbility, null, null,
                                            skillButton.icon, true, true,
                                            false, null, false, false)
                                else
                                    infoTable.setInitialInfo(bookModel.ability, null, null,
                                            skillButton.icon, true, false,
                                            false, null, false, false)

                                return true
                            }
                        })
                        skills.add(skillButton)
                    }
                }

                // col counts every slot button, so a row break follows the 5th, 10th and so on; 7
                // slots give a row of 5 then a row of 2.
                abilitiesTable.add(skillButton).size(40f).pad(15f)
                col++
                if (col % 5 == 0) {
                    abilitiesTable.row()
                }
            }
        }
    }

    /**
     * Focus order is the learn button, which also gets first focus, then the book buttons in slot
     * order, then the upgrade menu button.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(learnButton)
        setFirstFocuseActor(learnButton)
        for (skillButton in skills)
            addFocusableActor(skillButton)
        addFocusableActor(upgradeMenuButton)
    }

    /**
     * Refreshes the unit info window once this window closes.
     */
    override fun onWindowClosed() {
        Windows.unitInfoWindow.update()
    }
}
