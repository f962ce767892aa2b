/*
 * Shows a prospective party member's details: stats, weapon figures, locked equipment slots,
 * traits, known abilities and learnable abilities. It also has a remove button that takes the unit
 * out of the party. `init` builds the fixed right-hand and outer layout once. `onUnitChanged`
 * binds the equipment presenter to the current `unit`. `update` rebuilds the left table and
 * refills every pane from pooled widgets. `setWeaponTable` picks which weapon stat presenters
 * appear for the equipped item types. The pools of slot, trait and ability buttons are shared
 * across calls, so each `update` resets the fields it reuses before filling a pane, and
 * `addFocusableActors` then registers whatever ended up shown.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.UI.DiscretePane
import com.jalnetor.game.UI.PerkButton
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.SlotPresenter
import com.jalnetor.game.UI.StatPresenter
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.inventory.UnitStartEquipSlotsPresenter
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.basics.parseSkillInfo
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitInventory
import com.jalnetor.game.model.UnitModel.UnitTemplate.AbilityConstraint
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.stats.EStat
import ktx.actors.isShown
import ktx.collections.sortBy
import kotlin.math.max

class StartUnitInfoWindow: BaseWindow(true, true, EWindowSize.Normal, EWindowPosition.Center) {
    /**
     * May be null; every use goes through `?.`, so with no party the remove button only hides this
     * window and refreshes the selection window.
     */
    var party: Party? = null
    /**
     * Rebound to each new unit in `onUnitChanged`; `update` places it in the left table.
     */
    var equipSlotsPresenter: UnitStartEquipSlotsPresenter = UnitStartEquipSlotsPresenter()

    /**
     * Four reusable slot widgets, filled in `update` from the inventory in the order main hand,
     * off hand, body, accessory. Indices 0 and 1 are also placed above the weapon stat tables in
     * `init`.
     */
    var statusSlots = ArrayList<SlotPresenter>().apply {
        (0 until 4).forEach {
            add(SlotPresenter(false))
        }
    }

    /**
     * Pool of ten trait buttons; `update` pairs button i with perk i, so perks past index 9 are
     * never shown.
     */
    var traitsButtons = ArrayList<PerkButton>().apply{
        (0 until 10).forEach{ _ ->
            add(PerkButton().apply{
                addListener()
            })
        }
    }

    /**
     * Pool of thirty buttons shared by the known abilities and both learnable panes in one
     * `update`. A single running `buttonId` indexes them, so the combined count of known abilities
     * and learnable entries must stay within 30 or the list lookup throws.
     */
    var abilityButtons = ArrayList<SkillInfoButton>().apply {
        (0 until 30).forEach { _ ->
            add(SkillInfoButton().apply{
                addDefaultListener()
            })
        }
    }
    val statTable = Table()
    val mainWeaponTable = Table()
    val offWeaponTable = Table()
    /**
     * One presenter per `EStat` except the six listed with empty branches. Lookups for those six
     * yield null, which the `?.` calls in `update` tolerate. `LinkedHashMap` keeps enum
     * declaration order, so `statTable` rows follow that order.
     */
    val statPresenters = run{
        val stats = LinkedHashMap<EStat, StatPresenter>()
        EStat.values().forEach{
            when (it) {
                EStat.PARTYSTAT -> {
                }
                EStat.MAXHP -> {
                }
                EStat.MAXAP -> {
                }
                EStat.MAXEXP -> {
                }
                EStat.DODGE -> {
                }
                EStat.TWO_HANDED_MASTERY -> {
                }
                else -> stats[it] = StatPresenter()
            }
        }
        stats
    }.also {
        // Relies on `statTable` being declared above, since Kotlin initializes properties top to
        // bottom.
        it.values.forEach{ sp ->
            statTable.add(sp).pad(1f).row()
        }
    }

    /**
     * On touch it removes the current unit from the party. It adds 50 gold unless the party is in
     * debug mode, then hides this window and rebuilds the party selection window so the change
     * shows there.
     */
    var removeButton = TextButton(bundle("remove"), Global.assets.uiSkin).apply{
        onTouchDown {
            party?.removeMember(unit)
            if (party?.debug != true) party?.addGold(50)
            hideTable()
            Windows.partySelectionWindow.setPartyWindow()
            return@onTouchDown false
        }
    }
    val statusSlotTable = Table()
    /**
     * The learnable panes below use the same five-per-row layout; element sizes for the ability
     * pane are set in `update`.
     */
    val abilityDiscretePane = DiscretePane().apply{ nPerRow = 5 }
    val learnableDiscretePane = DiscretePane().apply{ nPerRow = 5 }
    val learnableClassDiscretePane = DiscretePane().apply{ nPerRow = 5 }
    /**
     * Smaller, denser cells than the skill panes: 25 by 25 with seven per row.
     */
    val traitsDiscretePane = DiscretePane().apply{
        eltSpace = 5f
        eltWidth = 25f
        eltHeight = 25f
        eltPadBottom = 12f
        nPerRow = 7
    }
    val knowledgeTable = TintedTable()
    /**
     * Built with the skin so that `add(String)` in `update` can create a label for the "none"
     * text.
     */
    val masteryTable = Table(Global.assets.uiSkin).apply{ setBackground(Global.assets.frameBackGround)}
    var primaryWeaponTable = Table()
    val mainGearTable = Table(Global.assets.uiSkin).apply{ setBackground(Global.assets.frameBackGround)}
    val offGearTable = Table(Global.assets.uiSkin).apply{ setBackground(Global.assets.frameBackGround)}
    val armorDiscretePane = DiscretePane().apply{ nPerRow = 5 }
    val masteryLabel = Label(I18NManager.getBundle("masteries"), Global.assets.uiSkin)
    val leftTable = Table(Global.assets.uiSkin)
    val rightTable = Table(Global.assets.uiSkin)
    /**
     * Section headers; the first five are placed in `update` or `init`, and all of them use
     * localized text.
     */
    val knowledgesLabel = UnderlinedLabel(I18NManager.getBundle("knowledges"), EFontSize.Medium)
    val skillsLabel = UnderlinedLabel(I18NManager.getBundle("skills"), EFontSize.Medium)
    val classLearnableSkillsLabel = UnderlinedLabel(I18NManager.getBundle("class_learnable_skills"), EFontSize.Medium)
    val learnableSkillsLabel = UnderlinedLabel(I18NManager.getBundle("learnable_skills"), EFontSize.Medium)
    val equipmentLabel = UnderlinedLabel(I18NManager.getBundle("equipments"), EFontSize.Medium)
    val traitsLabel = UnderlinedLabel(I18NManager.getBundle("traits"), EFontSize.Medium)
    /**
     * Keeps the equipment presenter pointed at the same unit as the window and locks it.
     */
    override fun onUnitChanged() {
        super.onUnitChanged()
        equipSlotsPresenter.unit = unit
        equipSlotsPresenter.lock(true)

    }
    /**
     * Builds only the parts that do not depend on the unit. The left table is left empty here
     * because `update` clears and refills it each time.
     */
    init {
        charChangeTable.setBaseStatInfo()
        charChangeTable.buttonTable.add(removeButton)
        charChangeTable.allowSelectFromPotrait = false

        Table(Global.assets.uiSkin)

        // Each gear table stacks a slot widget (45 px) above its weapon stat table (55 by 65).
        mainGearTable.add(statusSlots[0]).size(45f).pad(2f).row()
        mainGearTable.add(mainWeaponTable).size(55f, 65f)
        offGearTable.add(statusSlots[1]).size(45f).pad(2f).row()
        offGearTable.add(offWeaponTable).size(55f, 65f)



        leftTable.setBackground(Global.assets.fancyFrameBackGround)
        rightTable.setBackground(Global.assets.fancyFrameBackGround)

        // Right column: three header and pane pairs, for known, learnable and class-learnable
        // skills.
        rightTable.add(skillsLabel).height(18f).padLeft(5f).left().padTop(15f).row()
        rightTable.add(abilityDiscretePane).size(244f, 55f).padLeft(15f).row()
        rightTable.add(learnableSkillsLabel).height(18f).padLeft(5f).left().padTop(15f).row()
        rightTable.add(learnableDiscretePane).size(244f, 65f).padLeft(15f).row()
        rightTable.add(classLearnableSkillsLabel).height(18f).padLeft(5f).left().padTop(15f).row()
        rightTable.add(learnableClassDiscretePane).size(244f, 65f).padLeft(15f).row()

        // A 15 px spacer spanning both columns, then the two 290 px columns side by side.
        table.add(Table()).height(15f).colspan(2).row()
        table.add(leftTable).width(290f).pad(5f).grow()
        table.add(rightTable).width(290f).pad(5f).grow()

    }
    /**
     * Rebuilds the main- and off-hand stat tables from the item types in the two hand slots. Melee
     * types show DAM and ACC, ranged types show RANGED_DAM and RANGED_ACC, and both show CRIT. For
     * example, a `TWO_HAND_RANGED` main hand gives `MAIN_HAND_RANGED_DAM`, `MAIN_HAND_RANGED_ACC`
     * and `MAIN_HAND_CRIT`. An empty slot or any other type hides the table. Presenters are shared
     * with `statTable`, and libGDX moves an actor to whichever group adds it last.
     */
    fun setWeaponTable() {
        unit?.also{ cUnit ->
            mainWeaponTable.clearChildren()
            cUnit.inventory?.also{ inventory ->
                when (inventory.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.itemType) {
                    ItemModel.EItemType.ONE_HAND_MELEE -> {
                        mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_DAM]).pad(1f).left().row()
                        mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_ACC]).pad(1f).left().row()
                        mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_CRIT]).pad(1f).left()
                        mainWeaponTable.isVisible = true
                    }
                    ItemModel.EItemType.TWO_HAND_MELEE -> {
                        mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_DAM]).pad(1f).left().row()
                        mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_ACC]).pad(1f).left().row()
                        mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_CRIT]).pad(1f).left()
                        mainWeaponTable.isVisible = true
                    }
                    ItemModel.EItemType.ONE_HAND_RANGED -> {
                        mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_RANGED_DAM]).pad(1f).left().row()
                        mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_RANGED_ACC]).pad(1f).left().row()
                        mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_CRIT]).pad(1f).left()
                        mainWeaponTable.isVisible = true
                    }
                    ItemModel.EItemType.TWO_HAND_RANGED -> {
                        mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_RANGED_DAM]).pad(1f).left().row()
                        mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_RANGED_ACC]).pad(1f).left().row()
                        mainWeaponTable.add(statPresenters[EStat.MAIN_HAND_CRIT]).pad(1f).left()
                        mainWeaponTable.isVisible = true
                    }
                    else -> {
                        mainWeaponTable.isVisible = false
                    }
                }
                // Cleared only when the inventory exists, unlike `mainWeaponTable`, which is
                // cleared as soon as a unit is present.
                offWeaponTable.clearChildren()
                when (inventory.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.itemType) {
                    ItemModel.EItemType.ONE_HAND_MELEE -> {
                        offWeaponTable.add(statPresenters[EStat.OFF_HAND_DAM]).pad(1f).left().row()
                        offWeaponTable.add(statPresenters[EStat.OFF_HAND_ACC]).pad(1f).left().row()
                        offWeaponTable.add(statPresenters[EStat.OFF_HAND_CRIT]).pad(1f).left()
                        offWeaponTable.isVisible = true
                    }
                    ItemModel.EItemType.TWO_HAND_MELEE -> {
                        offWeaponTable.add(statPresenters[EStat.OFF_HAND_DAM]).pad(1f).left().row()
                        offWeaponTable.add(statPresenters[EStat.OFF_HAND_ACC]).pad(1f).left().row()
                        offWeaponTable.add(statPresenters[EStat.OFF_HAND_CRIT]).pad(1f).left()
                        offWeaponTable.isVisible = true
                    }
                    ItemModel.EItemType.ONE_HAND_RANGED -> {
                        offWeaponTable.add(statPresenters[EStat.OFF_HAND_RANGED_DAM]).pad(1f).left().row()
                        offWeaponTable.add(statPresenters[EStat.OFF_HAND_RANGED_ACC]).pad(1f).left().row()
                        offWeaponTable.add(statPresenters[EStat.OFF_HAND_CRIT]).pad(1f).left()
                        offWeaponTable.isVisible = true
                    }
                    ItemModel.EItemType.TWO_HAND_RANGED -> {
                        offWeaponTable.add(statPresenters[EStat.OFF_HAND_RANGED_DAM]).pad(1f).left().row()
                        offWeaponTable.add(statPresenters[EStat.OFF_HAND_RANGED_ACC]).pad(1f).left().row()
                        offWeaponTable.add(statPresenters[EStat.OFF_HAND_CRIT]).pad(1f).left()
                        offWeaponTable.isVisible = true
                    }
                    else -> {
                        offWeaponTable.isVisible = false
                    }
                }
                // Shows the main-hand gear table when the main hand holds a typed item. Otherwise
                // it shows the off-hand table if that slot has one, and otherwise nothing.
                primaryWeaponTable.clear()
                if (inventory.get(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)?.itemType != null) {
                    primaryWeaponTable.add(mainGearTable)
                } else if (inventory.get(UnitInventory.EInventorySlots.GEAR_OFF_HAND)?.itemType != null) {
                    primaryWeaponTable.add(offGearTable)
                }
            }
        }
    }
    /**
     * Rebuilds everything that depends on the unit. The left table is cleared first so repeated
     * calls do not stack rows. Stats are then copied into presenters by `statType` before any
     * table reads them, which is why this comes first.
     */
    override fun update() {
        super.update()
        leftTable.clear()
        leftTable.add().height(20f).row()
        leftTable.add(charChangeTable).width(270f).padBottom(5f).padLeft(5f).top().left().row()
        leftTable.add(armorDiscretePane).size(244f, 32f).row()
        leftTable.add(equipmentLabel).height(18f).padTop(10f).padLeft(5f).left().row()
        leftTable.add(equipSlotsPresenter).row()
        leftTable.add(traitsLabel).height(18f).padTop(10f).padLeft(5f).left().row()
        leftTable.add(traitsDiscretePane).size(244f, 45f).top().row()
        leftTable.add().grow()
        unit?.also { cUnit ->
            var tableId = 0
            cUnit.stats.stats.also { stats ->
                stats.values.forEach { stat ->
                    statPresenters[stat.statType]?.stat = stat
                }
            }
            knowledgeTable.clearChildren()
            EStat.knowledgeStats.forEach {
                // Any nonzero value is shown, negatives included.
                if (cUnit.get(it) != 0){
                    knowledgeTable.add(statPresenters[it]).pad(1f).left()
                }
            }
            knowledgeTable.add(Table()).expandX()

            masteryTable.clearChildren()
            var nMasteries = 0
            // `nMasteries` counts the shown masteries so an empty result can be replaced by the
            // localized "none" text.
            EStat.masteryStats.forEach {
                if (cUnit.get(it) != 0) {
                    masteryTable.add(statPresenters[it]).pad(1f).left()
                    nMasteries++
                }
            }
            if (nMasteries > 0) {
                masteryTable.add(Table()).expandX()
            } else {
                masteryTable.add(I18NManager.getBundle("none"))
            }

            var defStatId = 0

            armorDiscretePane.clearElts()
            Global.isTouchOnlyHUD()
            // Collects the nonzero knowledge, mastery and defence stats into the armor pane. A
            // stat without a presenter is skipped even if its value is nonzero.
            val statFilter = EStat.knowledgeStats + EStat.masteryStats + EStat.defStats
            statFilter.forEach{ stat ->
                val value = cUnit.get(stat)
                statPresenters[stat]?.also{ sp ->
                    if (value != 0) {
                            armorDiscretePane.addElt(sp)
                            defStatId++
                    }
                }
            }

            // Called after the stat copy above so the weapon presenters already hold current
            // values.
            setWeaponTable()

            cUnit.inventory?.also {
                statusSlots[0].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_MAIN_HAND)
                statusSlots[1].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_OFF_HAND)
                statusSlots[2].slot = it.getSlot(UnitInventory.EInventorySlots.GEAR_BODY)
                statusSlots[3].slot = it.getSlot(UnitInventory.EInventorySlots.ACC)

            }
            // set abilities
            abilityDiscretePane.clearElts()
            abilityDiscretePane.eltWidth = 35f
            abilityDiscretePane.eltHeight = 35f
            abilityDiscretePane.eltPadBottom = 12f
            var buttonId = 0
            // Each known ability takes the next pooled button. Fields a learnable entry may have
            // set on that button in an earlier `update` are reset first.
            cUnit.abilities.forEach{ ability ->
                abilityButtons[buttonId].also { button ->
                    button.skillInfo = null
                    button.statType = null
                    button.level = 1
                    button.ability = ability
                    button.showMinLevel = false
                    abilityDiscretePane.addElt(button)
                    buttonId++
                    tableId++
                }
            }
            // set potential skills
            cUnit.learnableAbilities.also { potentialAbilities ->
                potentialAbilities.sortBy {
                    it.parseInfo().skillInfo?.name
                }
                // For a constraint with `contents`, builds a sub-table headed "lvl N : among",
                // where N is `max(1, minLevel)`; a `minLevel` of 0 shows as 1. One button per
                // choice follows, each parsed with `parseSkillInfo`. Only when `contents` is null
                // does the single `content` path run, adding one button that shows its minimum
                // level. A constraint with neither adds nothing.
                val setLearnableSkill = { discretePane: DiscretePane, constraint: AbilityConstraint->
                    val eltHeight = 35f
                    constraint.contents?.also { contents ->
                        Table().also { table ->
                            table.add(UnderlinedLabel(bundle("lvl") + " " +
                                max(1, constraint.minLevel) + " : " + I18NManager.getBundle("among"))).growX().height(16f).colspan(10).row()
                            // Row breaks before and after make the choice group sit on a row of
                            // its own in the pane.
                            discretePane.rowTable()
                            discretePane.addElt(table, eltHeight = 45f)
                            discretePane.rowTable()
                            contents.forEach { content ->
                                abilityButtons[buttonId].also { button ->
                                    button.abConstraint = constraint
                                    button.showMinLevel = false
                                    button.ability = null
                                    button.icon = null
                                    content.parseSkillInfo().also { skillInfo ->
                                        button.skillInfo = skillInfo.skillInfo
                                        button.level = skillInfo.level
                                        button.statType = skillInfo.stat
                                    }
                                    // These buttons go into the group table rather than directly
                                    // into the pane.
                                    table.add(button).left().size(eltHeight).pad(3f).padBottom(12f)
                                    buttonId++
                                }
                            }
                            tableId = 0
                        }
                    } ?: constraint.content?.also { content ->
                        abilityButtons[buttonId].also { button ->
                            button.ability = null
                            button.icon = null
                            constraint.parseInfo().also {
                                button.abConstraint = constraint
                                button.showMinLevel = true
                                button.skillInfo = it.skillInfo
                                button.level = it.level
                                button.statType = it.stat
                            }
                            discretePane.addElt(button, eltHeight, eltHeight)
                            buttonId++
                            tableId++
                        }
                    }
                }
                // Class-level constraints fill one pane and the rest fill the other. Both continue
                // the same `buttonId` count that the known abilities started.
                learnableClassDiscretePane.clearElts()
                tableId = 0
                potentialAbilities.filter{
                    it.needClassLevel
                }.forEach { setLearnableSkill(learnableClassDiscretePane, it) }
                learnableDiscretePane.clearElts()
                tableId = 0
                potentialAbilities.filter{
                    !it.needClassLevel
                }.forEach { setLearnableSkill(learnableDiscretePane, it) }
            }


            // Only perks that report `displayOnInfoWindow` get a button. A skipped index leaves
            // its button unused rather than shifting later perks down.
            traitsDiscretePane.clearElts()
            cUnit.perks?.also { perks ->
                traitsButtons.forEachIndexed{ i, button ->
                    if (perks.size > i) {
                        perks[i].also{ perk ->
                            if (perk.displayOnInfoWindow()) {
                                button.perk = perks[i]
                                traitsDiscretePane.addElt(button)
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Registers the actors that keyboard or controller focus can reach. Stat presenter images and
     * ability buttons are added only while shown, which covers buttons nested inside learnable
     * choice groups. All four status slots are added unconditionally. Focus starts on the first
     * equipment slot, so `equipSlotsPresenter.slots` must not be empty.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        charChangeTable.addFocusableActors(this)
        statPresenters.values.forEach{
            if (it.isShown()) {
                Global.ui_stage.addFocusableActor(it.image)
            }
        }
        statusSlots.forEach {
            Global.ui_stage.addFocusableActor(it)
        }
        abilityButtons.forEach{
            if (it.isShown()) {
                Global.ui_stage.addFocusableActor(it)
            }
        }
        armorDiscretePane.addFocusableActors()
        abilityDiscretePane.addFocusableActors()
        learnableDiscretePane.addFocusableActors()
        learnableClassDiscretePane.addFocusableActors()
        traitsDiscretePane.addFocusableActors()
        equipSlotsPresenter.slots.forEach {
            addFocusableActor(it)
        }
        if (removeButton.isVisible()) {
            addFocusableActor(removeButton)
        }
        setFirstFocuseActor(equipSlotsPresenter.slots[0])
    }
}
