/*
 * Shows one unit's details in a half-size left window: defence stats, weapon stats, skills and
 * traits, plus an optional hire button that carries a price. update() rebuilds the layout each
 * time. It binds every stat value to a presenter, adds only nonzero stats, and reuses fixed pools
 * of 30 ability buttons and 24 perk buttons. Callers set addHireButton, hireFunction and setPrice
 * before update(), and onWindowClosed() resets them. The hire button runs hireFunction either at
 * once or after an 800 ms hold, depending on the long-press setting.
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
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.DiscretePane
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.PerkButton
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.UI.StatPresenter
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.pressButton
import com.jalnetor.game.UI.setHotKey
import com.jalnetor.game.abilities.EAIRestriction
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.UnitInventory.EInventorySlots.ACC
import com.jalnetor.game.model.UnitInventory.EInventorySlots.GEAR_BODY
import com.jalnetor.game.model.UnitInventory.EInventorySlots.GEAR_MAIN_HAND
import com.jalnetor.game.model.UnitInventory.EInventorySlots.GEAR_OFF_HAND
import com.jalnetor.game.model.items.ItemModel.EItemType.ONE_HAND_MELEE
import com.jalnetor.game.model.items.ItemModel.EItemType.ONE_HAND_RANGED
import com.jalnetor.game.model.items.ItemModel.EItemType.TWO_HAND_MELEE
import com.jalnetor.game.model.items.ItemModel.EItemType.TWO_HAND_RANGED
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.EStat.MAIN_HAND_ACC
import com.jalnetor.game.stats.EStat.MAIN_HAND_CRIT
import com.jalnetor.game.stats.EStat.MAIN_HAND_DAM
import com.jalnetor.game.stats.EStat.MAIN_HAND_RANGED_ACC
import com.jalnetor.game.stats.EStat.MAIN_HAND_RANGED_DAM
import com.jalnetor.game.stats.EStat.MAXAP
import com.jalnetor.game.stats.EStat.MAXEXP
import com.jalnetor.game.stats.EStat.MAXHP
import com.jalnetor.game.stats.EStat.OFF_HAND_ACC
import com.jalnetor.game.stats.EStat.OFF_HAND_CRIT
import com.jalnetor.game.stats.EStat.OFF_HAND_DAM
import com.jalnetor.game.stats.EStat.OFF_HAND_RANGED_ACC
import com.jalnetor.game.stats.EStat.OFF_HAND_RANGED_DAM
import com.jalnetor.game.stats.EStat.PARTYSTAT
import com.jalnetor.game.stats.EStat.TWO_HANDED_MASTERY
import ktx.actors.isShown
import ktx.async.KtxAsync
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UnitInfoWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Half, BaseWindow.EWindowPosition.Left) {

    override var showAIInfo: Boolean = true

    /**
     * Read only at the end of update(), so set it before updating; onWindowClosed() sets it back
     * to false.
     */
    var addHireButton = false
    /**
     * Called when a hire press completes; while null, a completed press does nothing beyond the
     * click sound.
     */
    var hireFunction: (() -> Unit)? = null

    var goldPricePresenter = StatTable(EStat.Gold, 0)
    var soulPricePresenter = StatTable(EStat.Soul, 0)
    /**
     * Placed inside hireButton, so the price shows on the button itself; setPrice() and
     * clearPrice() refill it.
     */
    var priceTable = Table()

    /**
     * Bound to the END hotkey, and onInputReceived() also routes END here. The label ignores
     * touches so presses reach the button and its listener.
     */
    var hireButton = TextButton(I18NManager.getBundle("hire_button"), Global.assets.uiSkin, "text_large").apply {
        val thisButton = this
        setHotKey(GameInput.END)
        label.touchable = Touchable.disabled
        add(priceTable)

        (children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.longPress = true

        // Required hold duration in milliseconds before a long press fires hireFunction.
        val holdTime = 800L
        addListener(object: InputListener() {
            // soundPlayed keeps the hover sound to once per entry. buttonPressed stays true only
            // while the touch is held inside the button, and the hold loop polls it to detect
            // cancellation.
            var soundPlayed = false
            var buttonPressed = false

            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                if (!soundPlayed) {
                    soundPlayed = true
                    SoundManager.playSound("button_click.wav")
                    TooltipManager.releaseTooltip()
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
                // In info mode, and on a disabled button, the touch is consumed without hiring.
                if (Global.infoMode) { return true}
                if (thisButton is Button && thisButton.isDisabled) {return true}

                // if short press -> immediately execute
                if (Settings.setting?.longPress == false) {
                    SoundManager.playSound("button_click2.wav")
                    hireFunction?.invoke()
                    return true
                }

                // check long press
                buttonPressed = true
                val button = thisButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor
                // Per-press state captured by the coroutine below; each touchDown starts its own
                // timer.
                val startTime = System.currentTimeMillis()
                var timeElapsed = 0L
                var canceled = false

                // Polls every 25 ms and fills the indicator as elapsed/holdTime, e.g. 400 ms held
                // gives progress 0.5. It cancels and resets progress when the button stops being
                // clickable or the touch is released or leaves the button.
                KtxAsync.launch(handler) {
                    while (timeElapsed < holdTime) {
                        delay(25L)
                        if (thisButton.isClickable().not() || !buttonPressed) {
                            canceled = true
                            button?.progress = 0f
                            break
                        }
                        // Elapsed time comes from the wall clock rather than counting loop passes,
                        // so late resumes do not lengthen the hold.
                        timeElapsed = System.currentTimeMillis() - startTime
                        button?.progress = timeElapsed.toFloat() / holdTime
                    }
                    // Reached after the full hold without cancellation; progress is reset before
                    // the hire runs.
                    if (!canceled) {
                        button?.progress = 0f
                        SoundManager.playSound("button_click2.wav")
                        hireFunction?.invoke()
                    }
                }
                // Returning true makes this listener receive the matching touchUp, which clears
                // buttonPressed.
                return true
            }
        })
    }

    /**
     * Four slots, filled in update() with main hand, off hand, body and accessory, in that order.
     */
    var statusSlots = ArrayList<SlotPresenter>().also {
        for (i in 0 until 4) {
            it.add(SlotPresenter(false))
        }
    }

    /**
     * Pool of 24 perk buttons; update() pairs perk i with button i, so perks past index 23 are
     * never shown.
     */
    var traitsButtons = ArrayList<PerkButton>().also {
        for (i in 0 until 24) {
            val button = PerkButton()
            button.addListener()
            it.add(button)
        }
    }

    /**
     * Pool of 30 skill buttons. Touching one opens the skill info window for its ability and the
     * current unit. Hovering shows a tooltip with name, slot type plus required weapon type, and
     * the damage description. The touch is consumed even when the button has no ability.
     */
    var abilityButtons = ArrayList<SkillInfoButton>().also {
        for (i in 0 until 30) {
            val button = SkillInfoButton()
            button.onTouchDown {
                if (button.ability != null) {
                    Windows.skillInfoWindow.setAndOpen(button.ability, null, false, false,false, false, unit)
                }
                true
            }
            button.addListener(object: InputListener() {
                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }

                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    if (button.ability != null) {
                        TooltipManager.setTooltip(button, button.ability!!.getNameToShow(), button.ability!!.info.slotType.getName() + " ${button.ability!!.info.getWeaponTypeNeed()}", button.ability!!.getDescAndDmgDesc(unit), 200f)
                    }
                }
            })
            it.add(button)
        }
    }

    /**
     * The disband button appears only outside battle, for a non-leader member of the player's
     * party whose noCount is false. In every other case the button table is cleared.
     */
    override fun onUnitChanged() {
        super.onUnitChanged()
        unit?.apply {
            if (Global.mc.metaState != Environment.EMetaState.Battle && party == Global.mc.playerParty && party?.leader != this && noCount.not()) {
                charChangeTable.addDisbandButton()
            }
            else {
                charChangeTable.clearButton1Table()
            }
        }
    }

    /**
     * Clears the price, then adds a presenter only for positive amounts, e.g. setPrice(50) shows
     * gold only and setPrice(0, 0) leaves the button unpriced.
     */
    fun setPrice(goldPrice: Int = 0, soulPrice: Int = 0) {
        priceTable.clearChildren()
        if (goldPrice > 0) {
            goldPricePresenter.setDigit(goldPrice)
            priceTable.add(goldPricePresenter)
        }
        if (soulPrice > 0) {
            soulPricePresenter.setDigit(soulPrice)
            priceTable.add(soulPricePresenter)
        }
    }

    fun clearPrice() {
        priceTable.clearChildren()
    }

    /**
     * Hold the weapon stat rows; init wraps them in mainGearTable and offGearTable at 50x70.
     */
    val mainWeaponTable = Table()
    val offWeaponTable = Table()

    /**
     * Picks weapon rows by item type: melee gets damage, accuracy and crit, while ranged gets
     * ranged damage and ranged accuracy plus the shared crit. Any other type or an empty hand
     * hides that table. primaryWeaponTable then shows the main-hand gear table whenever a
     * main-hand item exists, even one whose table was hidden, and otherwise the off-hand one.
     */
    fun setWeaponTable() {
        // Without a unit nothing is touched. Without an inventory the tables are cleared and left
        // empty.
        val unit = unit ?: return
        mainWeaponTable.clearChildren()
        offWeaponTable.clearChildren()
        primaryWeaponTable.clear()

        val inv = unit.inventory ?: return
        val itemTypeMainHand = inv.get(GEAR_MAIN_HAND)?.itemType
        if (itemTypeMainHand == ONE_HAND_MELEE || itemTypeMainHand == TWO_HAND_MELEE) {
            mainWeaponTable.apply {
                add(statPresenters[MAIN_HAND_DAM]).pad(1F).left()
                row()
                add(statPresenters[MAIN_HAND_ACC]).pad(1F).left()
                row()
                add(statPresenters[MAIN_HAND_CRIT]).pad(1F).left()
                isVisible = true
            }
        }
        else if (itemTypeMainHand == ONE_HAND_RANGED || itemTypeMainHand == TWO_HAND_RANGED) {
            mainWeaponTable.apply {
                add(statPresenters[MAIN_HAND_RANGED_DAM]).pad(1F).left()
                row()
                add(statPresenters[MAIN_HAND_RANGED_ACC]).pad(1F).left()
                row()
                add(statPresenters[MAIN_HAND_CRIT]).pad(1F).left()
                isVisible = true
            }
        }
        else {
            mainWeaponTable.isVisible = false
        }

        offWeaponTable.clearChildren()
        val itemTypeOffHand = inv.get(GEAR_OFF_HAND)?.itemType


        if (itemTypeOffHand == ONE_HAND_MELEE || itemTypeOffHand == TWO_HAND_MELEE) {
            offWeaponTable.apply {
                add(statPresenters[OFF_HAND_DAM]).pad(1F).left()
                row()
                add(statPresenters[OFF_HAND_ACC]).pad(1F).left()
                row()
                add(statPresenters[OFF_HAND_CRIT]).pad(1F).left()
                isVisible = true
            }
        }
        else if (itemTypeOffHand == ONE_HAND_RANGED || itemTypeOffHand == TWO_HAND_RANGED) {
            offWeaponTable.apply {
                add(statPresenters[OFF_HAND_RANGED_DAM]).pad(1F).left()
                row()
                add(statPresenters[OFF_HAND_RANGED_ACC]).pad(1F).left()
                row()
                add(statPresenters[OFF_HAND_CRIT]).pad(1F).left()
                isVisible = true
            }
        }
        else {
            offWeaponTable.isVisible = false
        }

        primaryWeaponTable.clear()
        if (itemTypeMainHand != null) {
            primaryWeaponTable.add(mainGearTable)
        }
        else if (itemTypeOffHand != null) {
            primaryWeaponTable.add(offGearTable)
        }
    }

    /**
     * One presenter per EStat except the five listed, which get none, so lookups for them return
     * null. It is filled during construction, before any update() call uses it.
     */
    val statPresenters = LinkedHashMap<EStat, StatPresenter>().also {
        for (stat in EStat.values()) {
            when (stat) {
                PARTYSTAT, MAXHP, MAXAP, MAXEXP, TWO_HANDED_MASTERY -> {
                }
                else -> {
                    it[stat] = StatPresenter()
                }
            }
        }
    }
    val statusSlotTable = Table()
    val abilityDiscretePane = DiscretePane()
    /**
     * Trait icons are 24x24 with 5 px spacing, seven per row.
     */
    val traitsDiscretePane = DiscretePane().apply {
        eltSpace = 5f
        eltWidth = 24f
        eltHeight = 24f
        eltPadBottom = 8f
        nPerRow = 7
    }

    /**
     * Both tables are refilled in update() with the unit's nonzero knowledge and mastery stats.
     */
    val knowledgeTable = TintedTable()
    val masteryTable = Table(Global.assets.uiSkin).apply {
        background = Global.assets.frameBackGround
    }

    /**
     * Shown inside charChangeTable.buttonTable2 (set in init); setWeaponTable() fills it with one
     * gear table.
     */
    var primaryWeaponTable = TintedTable()

    val mainGearTable = Table(Global.assets.uiSkin)
    val offGearTable = Table(Global.assets.uiSkin)

    val armorDiscretePane = DiscretePane()
    val masteryLabel = Label("Masteries", Global.assets.uiSkin)
    val leftTable = Table(Global.assets.uiSkin)

    /**
     * Builds the left column top to bottom: character header, stats heading with the defence pane,
     * skills heading and pane, then traits heading and pane.
     */
    init {
        leftTable.apply {
            charChangeTable.setBaseStatInfo()
            // Portrait selection is turned off for this window's character header.
            charChangeTable.allowSelectFromPotrait = false
            val bottomTable = Table(Global.assets.uiSkin)

            mainGearTable.add(mainWeaponTable).size(50f, 70f)
            offGearTable.add(offWeaponTable).size(50f, 70f)

            leftTable.add(charChangeTable).size(270f, 104f).padBottom(1f).padTop(10f).top().left()

            leftTable.row()

            // stats
            leftTable.add(UnderlinedLabel(I18NManager.getBundle("stats"), EFontSize.Small)).height(13f).colspan(2).padLeft(5f).padTop(5f).left()

            leftTable.row()

            leftTable.add(armorDiscretePane).size(270f, 26f).left()

            leftTable.row()

            charChangeTable.apply {
                buttonTable2.add(primaryWeaponTable).size(50f, 70f).expandX().right()
                buttonTable2.row()
            }

            leftTable.add(UnderlinedLabel(I18NManager.getBundle("skills"), EFontSize.Small)).height(13f).colspan(2).padLeft(5f).padTop(5f).left()
            leftTable.row()
            leftTable.add(abilityDiscretePane).size(270f, 50f).colspan(2).padBottom(5f)
            leftTable.row()

            leftTable.add(UnderlinedLabel(I18NManager.getBundle("traits"), EFontSize.Small)).height(13f).padLeft(5f).left()
            leftTable.row()
            leftTable.add(traitsDiscretePane).size(270f, 35f).colspan(2).top()

            leftTable.row()
        }

        // This first placement is replaced on each update(), which clears the table and re-adds
        // leftTable.
        table.add(leftTable).width(320f).pad(5f).expandY().fillY()
    }

    /**
     * Rebuilds the window table so the hire button can be appended below leftTable only when
     * requested.
     */
    override fun update() {
        super.update()
        table.clear()
        table.add(leftTable).row()

        unit?.apply {
            // Binds each stat value to its presenter by stat type; the five types without a
            // presenter are skipped.
            for ((_, value) in this.stats.stats) {
                statPresenters[value.statType]?.stat = value
            }

            knowledgeTable.clearChildren()
            masteryTable.clearChildren()

            // knowledge
            EStat.knowledgeStats.forEach {
                // Only stats whose value on the unit is nonzero are listed; the empty Table after
                // them takes the spare width.
                if (this[it] != 0) {
                    knowledgeTable.add(statPresenters[it]).pad(1f).left()
                }
            }

            knowledgeTable.add(Table()).expandX() // filler

            // mastery

            var count = 0
            EStat.masteryStats.forEach {
                if (this[it] != 0) {
                    count++
                    masteryTable.add(statPresenters[it]).pad(1f).left()
                }
            }

            // With no nonzero mastery stat, the localized "none" text is shown instead.
            if (count <= 0) {
                masteryTable.add(I18NManager.getBundle("none"))
            } else {
                masteryTable.add(Table()).expandX() // filler
            }

            // defence stats
            armorDiscretePane.clearElts()
            armorDiscretePane.eltSpace = 2f
            // The defence pane likewise lists only nonzero defence stats, 2 px apart.
            EStat.defStats.forEach {
                if (this[it] != 0) {
                    armorDiscretePane.addElt(statPresenters[it])
                }
            }

            // Runs after the presenters are bound, so the weapon rows show the current unit's
            // values.
            setWeaponTable()
            val inventory = this.inventory
            // Without an inventory the status slots keep whatever slots they held before.
            if (inventory != null)
            {
                statusSlots[0].slot = inventory.getSlot(GEAR_MAIN_HAND)
                statusSlots[1].slot = inventory.getSlot(GEAR_OFF_HAND)
                statusSlots[2].slot = inventory.getSlot(GEAR_BODY)

                statusSlots[3].slot = inventory.getSlot(ACC)
            }


            abilityDiscretePane.clearElts()
            abilityDiscretePane.apply {
                eltWidth = 35f
                eltHeight = 35f
                eltPadBottom = 12f
            }


            // the basic attack, when shown, takes the first button
            var iSkill = 0

            // The basic attack takes button 0 only when it is not already among the unit's
            // abilities. For an AI-controlled unit it is also left out when its restriction is
            // Always. Only index 0 of the pool is touched.
            basicAttackSkill?.also {
                if (this.abilities.contains(it).not()) {
                    if (controlled == EControlled.AI && it.info.aiSkipCondition == EAIRestriction.Always) {

                    }
                    else {
                        abilityButtons.forEachIndexed { index, button ->
                            if (index == 0) {
                                button.ability = it
                                button.checkAvailable(unit)
                                abilityDiscretePane.addElt(button)
                                iSkill++
                            }
                        }
                    }
                }
            }
            // A null list counts as empty. Abilities that AI units always skip are left out, and
            // abilities beyond the 30th button are dropped. For example, a shown basic attack plus
            // three slot abilities uses buttons 0 to 3.
            for (ability in this.getSlotAbilities() ?: emptyList()) {
                if (controlled == EControlled.AI && ability.info.aiSkipCondition == EAIRestriction.Always) {
                    continue
                }
                val button = abilityButtons.getOrNull(iSkill)
                if (button != null) {
                    button.ability = ability
                    button.checkAvailable(unit)
                    abilityDiscretePane.addElt(button)
                    iSkill++
                }
            }


            traitsDiscretePane.clearElts()

            for ((index, button) in traitsButtons.withIndex())
            {
                // A unit with no perk list skips every button, leaving the traits pane empty.
                val perkSet = perks ?: continue

                if (perkSet.size > index)
                {
                    val perk = perkSet[index]
                    // Perks hidden from this window leave their button unused, so the pane can
                    // hold fewer buttons than the unit has perks.
                    if (perk.displayOnInfoWindow())
                    {
                        button.perk = perk
                        traitsDiscretePane.addElt(button)
                    }
                }
            }
        }

        // Added only when requested; the price must already be set, since priceTable sits inside
        // the button.
        if (addHireButton) {
            table.add(hireButton).pad(4f).width(270f).height(40f)
        }
    }

    /**
     * Resets hire state so a later opening without hire setup shows no button and no price.
     */
    override fun onWindowClosed() {
        hireFunction = null
        addHireButton = false
        clearPrice()
    }

    /**
     * Stat presenters add only their image and only while shown; all four status slots are added
     * unconditionally.
     */
    fun addFocusableActorsSub() {
        for (stat in statPresenters) {
            if (stat.value.isShown()) {
                addFocusableActor(stat.value.image)
            }
        }
        for (slot in statusSlots) {
            addFocusableActor(slot)
        }
        for (button in abilityButtons) {
            if (button.isShown()) {
                addFocusableActor(button)
            }
        }
        for (button in traitsButtons) {
            if (button.isShown()) {
                addFocusableActor(button)
            }
        }
    }

    /**
     * The base actors are added first, then this window's own, then the panes, before the first
     * focus is picked. A shown hire button is added last and takes first focus.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActorsSub()
        charChangeTable.addFocusableActors(this)
        armorDiscretePane.addFocusableActors()
        abilityDiscretePane.addFocusableActors()
        traitsDiscretePane.addFocusableActors()
        setFirstFocusedActor()
        if (hireButton.isVisible && hireButton.isShown()) {
            addFocusableActor(hireButton)
            setFirstFocuseActor(hireButton)
        }
    }

    /**
     * END presses the hire button through pressButton; every other input gets only the base
     * handling.
     */
    override fun onInputReceived(input: GameInput) {
        super.onInputReceived(input)
        when (input) {
            GameInput.END -> {
                hireButton.pressButton()
            }
            else -> {

            }
        }
    }
}
