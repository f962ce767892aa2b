/*
 * Runs a barracks window where the current unit picks a skill book from the barracks item slots
 * and spends party gold to learn it, or to buy it into the party inventory. Each update rebuilds
 * the skill grid from the barracks slots. Tapping a grid button stores it in skillToLearn, sets
 * the learn button's text and enabled state, and fills the info table. The learn button either
 * learns at once or after an 800 ms hold, depending on the long-press setting. A successful learn
 * or buy removes the slot's item, clears the info table and calls update to rebuild the grid.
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
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.SkillInfoTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.setHotKey
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.buildings.BarracksModel
import com.jalnetor.game.model.items.BookModel
import ktx.actors.KtxInputListener
import ktx.async.KtxAsync
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Window with a character switcher, a skill grid and learn/reroll buttons in the left column, and
 * a scrolling skill description in the right column.
 */
class BarrackWindow : BuildingWindow(true, true, BaseWindow.EWindowSize.Normal) {

    /**
     * The grid button last tapped. Its bookSlot supplies the price and the book to both the learn
     * and buy handlers, and it is reset to null when the unit changes.
     */
    var skillToLearn: SkillInfoButton? = null
    var abilitiesTable: TintedTable = TintedTable()
    var leftTable: Table = Table(Global.assets.uiSkin)
    var rightTable: Table = Table(Global.assets.uiSkin)
    lateinit var infoTable: SkillInfoTable
    lateinit var scrollPane: MyControllerScrollPane
    lateinit var learnButton: TextButton
    lateinit var buyButton: TextButton
    var minLevel = 0
    /**
     * Holds only the buttons whose slot contains a book with an ability. It is cleared and
     * refilled on each update, and its order sets the controller focus order, with the first entry
     * getting initial focus.
     */
    lateinit var skills: ArrayList<SkillInfoButton>
    lateinit var title: Label
    lateinit var spawnLevelLabel: Label
    lateinit var skillsMapButton: TextButton

    init {
        infoTable = SkillInfoTable()
        scrollPane = infoTable.createScrollPane()
        // Scrolling is vertical only, so long descriptions wrap instead of scrolling sideways.
        scrollPane.setScrollingDisabled(true, false)

        learnButton = TextButton(I18NManager.getBundle("learn"), Global.assets.uiSkin, "text_large")
        // The label ignores touches so that presses reach the button, where the listeners are
        // attached.
        learnButton.label.touchable = Touchable.disabled
        learnButton.setHotKey(GameInput.END)

        buyButton = TextButton(I18NManager.getBundle("Buy"), Global.assets.uiSkin)
        buyButton.label.touchable = Touchable.disabled

        minLevel = -1

        skills = ArrayList()

        title = Label("", Global.assets.uiSkin)

        spawnLevelLabel = Label("", Global.assets.uiSkin)
        // The level is read when the pointer enters, so the tooltip reflects the current building
        // level. No tooltip is set when the building is not a BarracksModel.
        spawnLevelLabel.addListener(object : InputListener() {
            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {

                val barracks = building as? BarracksModel
                barracks?.let {
                    TooltipManager.setTooltip(spawnLevelLabel, bundle("spawn_level", "${it.buildingLevel}"),  null, bundle("spawn_level_desc"))
                }

            }
        })

        skillsMapButton = TextButton(bundle("spawn_level_map_button"), Global.assets.uiSkin)
        skillsMapButton.label.touchable = Touchable.disabled
        skillsMapButton.addListener(object : KtxInputListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                Windows.allSkillsMap.open()
                return true
            }
        })


        charChangeTable.addNextPrevButton()
        charChangeTable.setKnowledgeInfo()

        primaryScrollPane = scrollPane

        enrollLongPressHotKey(GameInput.MENU_PROCEED, learnButton)

        addNameTableLeft()

        val table2 = Table()
        table.add(table2).grow()

        // The left column stacks the character switcher and the bordered ability grid, and the
        // learn/reroll row is added under them further down. The right column holds the scrolling
        // info table.
        leftTable.add(charChangeTable).pad(5f).size(275f, 100f).row()
        leftTable.add(abilitiesTable).size(270f, 120f).pad(5f).expand().row()
        abilitiesTable.background = Global.assets.innerFrameBackground
        table2.add(leftTable).width(290f).grow().pad(10f).grow()
        table2.add(rightTable).width(290f).grow().pad(10f).grow().row()

        val scrollTable = TintedTable()
        rightTable.add(scrollTable).pad(5f).grow()
        scrollTable.add(scrollPane).grow()


        val t = Table()
        leftTable.add(t).growX().row()
        t.add(learnButton).height(40f).grow().pad(5f)
        t.add(rerollButton).height(40f).width(80f).pad(5f)

        // Learning stays disabled until a grid button's touchDown finds the skill affordable and
        // learnable or upgradable.
        learnButton.isDisabled = true

        (learnButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.longPress = true
        learnButton.addListener(object : InputListener() {

            // soundPlayed limits the hover sound to once per pointer entry. buttonPressed is
            // cleared on exit or touchUp, and that is what cancels a hold in progress.
            var soundPlayed = false
            var buttonPressed = false
            val delayMillis = 800L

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

                // In info mode the touch is consumed without learning anything.
                if (Global.infoMode) return true

                if (learnButton.isDisabled) return true

                // With long press turned off in the settings the skill is learned right away
                if (Settings.setting?.longPress == false) {
                    SoundManager.playSound("button_click2.wav")

                    // Instant path. With no party the gold counts as 0, so any positive price
                    // blocks learning. For example, a price of 50 against 40 gold fails the check
                    // and nothing happens. Gold is deducted and the building used only after
                    // useItem returns true, and the slot is emptied even if there is no party.
                    val bookSlot = skillToLearn?.bookSlot
                    if (bookSlot != null) {
                        val price = bookSlot.price
                        val party = this@BarrackWindow.unit?.party
                        if (price <= (party?.gold ?: 0)) {
                            this@BarrackWindow.unit?.let { unit ->
                                val bookModel = bookSlot.itemModel as? BookModel ?: return true
                                if (!bookModel.isLearnable(unit, true)) return true
                                if (bookModel.useItem(unit, null)) {
                                    if (party != null) {
                                        party.gold -= price
                                        building?.useBuilding()
                                    }
                                    skillToLearn?.bookSlot?.removeItem()
                                    infoTable.clearChildren()
                                    this@BarrackWindow.update()
                                }
                            }
                        }
                    }
                    return true
                }

                // Hold path. The hot key actor, if present, shows the hold progress.
                val hotKeyActor = learnButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor

                val selectedSlot = skillToLearn?.bookSlot ?: return true
                // Affordability is checked before the hold so no progress bar appears for an
                // unaffordable book. It is checked again after the hold.
                if (selectedSlot.price > (unit?.party?.gold ?: 0)) return true

                buttonPressed = true
                // Progress is measured from the wall clock rather than by counting loop
                // iterations, so irregular delay timing does not stretch the hold.
                val startTime = System.currentTimeMillis()
                var elapsedTime = 0L
                var canceled = false

                KtxAsync.launch(handler) {

                    // Every 25 ms the loop aborts and resets the progress if the button was
                    // released, left or is no longer clickable. Otherwise progress is elapsed /
                    // 800, so 400 ms gives 0.5, and the loop ends once 800 ms is reached.
                    while (elapsedTime < delayMillis) {
                        delay(25)
                        if(!learnButton.isClickable() || !buttonPressed) {
                            canceled  = true
                            hotKeyActor?.progress = 0f
                            return@launch
                        }
                        val currentTime = System.currentTimeMillis()
                        elapsedTime = currentTime - startTime
                        hotKeyActor?.progress = elapsedTime.toFloat() / delayMillis
                        if (elapsedTime >= delayMillis) {
                            break
                        }
                    }
                    // After a completed hold, skillToLearn is read again, so the learn acts on
                    // whatever is selected at that moment. It then repeats the same price,
                    // isLearnable and useItem sequence as the instant path.
                    if (!canceled) {
                        hotKeyActor?.progress = 0f
                        SoundManager.playSound("button_click2.wav")
                        val bookSlot = skillToLearn?.bookSlot ?: return@launch
                        val price = bookSlot.price
                        val party = this@BarrackWindow.unit?.party
                        if (price <= (party?.gold ?: 0)) {
                            val unit = this@BarrackWindow.unit ?: return@launch

                            val bookModel = bookSlot.itemModel as? BookModel ?: return@launch
                            if(!bookModel.isLearnable(unit, true)) return@launch
                            if(bookModel.useItem(unit, null)) {
                                if (party != null) {
                                    party.gold -= price
                                    building?.useBuilding()
                                }
                                skillToLearn?.bookSlot?.removeItem()
                                infoTable.clearChildren()
                                this@BarrackWindow.update()
                            }


                        }

                    }

                }

                // Returning true makes the listener receive touchUp, which is what clears
                // buttonPressed and stops the hold loop.
                return true
            }
        })

        upgradeTable.parentWindow = this
        nameRightTable.add(upgradeMenuButton).expandX().right().pad(5f)

        upperRightTable.add(spawnLevelLabel).right().pad(5f)
        upperRightTable.add(skillsMapButton).right().pad(5f)

        // Buying charges the item model's own price, not the slot price that learning uses. It
        // adds the item to the party inventory, deducts the gold and empties the slot. When the
        // price exceeds the gold, or the slot has no item, a not-enough-gold message is shown
        // instead. Nothing happens unless the selection has skillInfo.
        buyButton.addListener(object : KtxInputListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {

                if (skillToLearn?.skillInfo != null) {
                    val itemModel = skillToLearn?.bookSlot?.itemModel
                    val priceItem = itemModel?.price ?: 0
                    val unit = this@BarrackWindow.unit
                    if (priceItem <= (unit?.party?.gold ?: 0) && itemModel != null) {
                        unit?.party?.inventory?.set(itemModel)
                        val party = this@BarrackWindow.unit?.party
                        if (party != null) {
                            party.gold -= priceItem
                        }
                        skillToLearn?.bookSlot?.removeItem()
                        infoTable.clearChildren()
                        this@BarrackWindow.update()
                    } else {
                        MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"))
                    }
                }

                return true
            }
        })

        showResources = true

        enrollHotKey(GameInput.MENU_INFO, skillsMapButton)
    }

    /**
     * The selection and the info are cleared so that a book chosen for the previous unit cannot be
     * learned by the new one.
     */
    override fun onUnitChanged() {

        super.onUnitChanged()

        infoTable.clearChildren()
        skillToLearn = null

    }

    /**
     * The order matters here. skills is cleared before setAbilities refills it, and
     * addFocusableActors runs last because it reads skills. skillToLearn is kept, but the learn
     * button is reset to a disabled "learn" until a grid button is tapped again.
     */
    override fun update() {
        super.update()

        skills.clear()
        val barrack = building as? BarracksModel

        barrack?.run {
            setUpgradeInfo(name, buildingLevel.toString(), getBuildingInfo(buildingLevel), getBuildingInfo(buildingLevel + 1))
            spawnLevelLabel.setText(bundle("spawn_level", "${barrack.buildingLevel}"))
        }

        unit?.run {
            setAbilities(this)
        }

        learnButton.setText(I18NManager.getBundle("learn"))
        learnButton.isDisabled = true
        addFocusableActors()
    }

    /**
     * Adds one button per barracks slot, including slots without a book. Only book slots with an
     * ability get a bookSlot, a listener and a place in skills. The grid wraps every third button,
     * so seven slots give rows of 3, 3 and 1.
     */
    fun setAbilities(unit: UnitModel) {

        abilitiesTable.clearChildren()

        val barrack = building as? BarracksModel ?: return

        var i = 0
        barrack.itemSlots.forEach {

            val itemModel = it.itemModel
            val bookModel = itemModel as? BookModel
            val skillInfo = bookModel?.ability?.info

            val skillButton = SkillInfoButton()
            skillButton.sellButton = true


            if (bookModel != null && bookModel.ability != null) {

                // A book is dimmed only when the unit can neither learn it nor upgrade an existing
                // skill with it.
                if (!bookModel.isLearnable(unit, false) && !bookModel.isBookUpgradable(unit, false)) {
                    skillButton.dimmed = true
                } else {
                    skillButton.dimmed = false
                }

                skillButton.bookSlot = it

                skillButton.addListener(object : InputListener() {
                    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                        if (skillInfo != null) {
                            TooltipManager.setSkillTooltip(skillButton, skillInfo)
                        }
                    }

                    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                        super.exit(event, x, y, pointer, toActor)
                        TooltipManager.releaseTooltip()
                    }

                    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {

                        // The selection is stored before any checks, so even an unaffordable book
                        // becomes the target of the learn and buy buttons.
                        skillToLearn = skillButton

                        val bookSlot = skillToLearn?.bookSlot
                        val price = bookSlot?.price ?: 0
                        val party = this@BarrackWindow.unit?.party
                        val itemModel = bookSlot?.itemModel

                        val bookModel = itemModel as? BookModel ?: return true

                        // The label is chosen in order: gold shortage first, then upgrade over
                        // learn. For a disabled button the label explains why. A skill the unit
                        // already has (matched by name) reads as not upgradable; otherwise the
                        // cause is a knowledge shortage. Learnability is checked against the unit
                        // passed to setAbilities, while gold comes from the window's current unit.
                        if (price > (party?.gold ?: 0)) {
                            learnButton.isDisabled = true
                            learnButton.setText(I18NManager.getBundle("not_enough_gold_button"))
                        } else {

                            val levelRequirement = bookModel.isLearnable(unit, false)
                            val upgradable = bookModel.isBookUpgradable(unit, false)

                            this@BarrackWindow.unit?.run {
                                if (upgradable) {
                                    learnButton.isDisabled = false
                                    learnButton.setText(I18NManager.getBundle("upgrade"))
                                } else {
                                    if(levelRequirement) {
                                        learnButton.isDisabled = false
                                        learnButton.setText(I18NManager.getBundle("learn"))
                                    } else {
                                        learnButton.isDisabled = true
                                        val alreadyHasSkill = abilities.find { it.name == bookModel.ability?.name } != null
                                        if(alreadyHasSkill) {
                                            learnButton.setText(I18NManager.getBundle("not_upgradable_button"))
                                        } else {
                                            learnButton.setText(I18NManager.getBundle("not_enough_knowledge_button"))
                                        }

                                    }

                                }
                            }
                        }

                        // When the unit already has this skill and it can be upgraded, the info
                        // table shows the unit's skill in upgrade form. Otherwise it shows the
                        // book's ability.
                        val skillReroll = unit.findSkill(bookModel.ability?.name)
                        if (skillReroll != null && skillReroll.isUpgradable()) {
                            infoTable.setInitialInfo(skillReroll, null, null, skillButton.icon, true, true, false)
                        } else {
                            infoTable.setInitialInfo(bookModel.ability, null, null, skillButton.icon, true, false, false)
                        }
                        return true
                    }
                }
                )
                skills.add(skillButton)
            }
            abilitiesTable.add(skillButton).size(35f).pad(5f).padBottom(12f)
            i++
            if (i % 3 == 0) abilitiesTable.row()
        }



    }


    /**
     * The unit info window is refreshed on close because learning or buying here changes the
     * unit's skills and the party's gold.
     */
    override fun onWindowClosed() {
        Windows.unitInfoWindow.update()
    }

    /**
     * Focus order is the base actors, then the skill buttons in grid order, then upgrade, reroll
     * and learn. The first skill gets initial focus, or nothing when the grid has no books.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()

        skills.forEach {
            addFocusableActor(it)
        }

        setFirstFocuseActor(skills.getOrNull(0))

        addFocusableActor(upgradeMenuButton)
        addFocusableActor(rerollButton)
        addFocusableActor(learnButton)
    }

}
