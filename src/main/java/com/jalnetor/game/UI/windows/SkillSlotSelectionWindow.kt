/*
 * A modal window for choosing which of a unit's abilities fills one skill slot. Assigning
 * abilitySlot titles the window by slot type and rebuilds the grid of ability buttons. Clicking a
 * button sets selectedAbility, and that setter refreshes the info table on the left. Apply writes
 * the selection into the slot and Remove clears the slot; both refresh the player information
 * window's slot presenter and call hideTable. addFocusableActors reads the buttons that
 * addAbilityButtons built, so the grid must exist before focus is gathered.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SkillButton
import com.jalnetor.game.UI.SkillInfoTable
import com.jalnetor.game.UI.SkillSlotPresenter
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.EAbilitySlotType
import com.jalnetor.game.abilities.SkillSlot
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager

import java.util.ArrayList

class SkillSlotSelectionWindow : BaseWindow(
    true,
    true,
    BaseWindow.EWindowSize.Normal,
    BaseWindow.EWindowPosition.Center) {

    /**
     * Assigning null only clears selectedAbility; the title and buttons from the previous slot
     * stay as they were. A non-null slot gets a title from its slot type, then a full rebuild of
     * the button grid.
     */
    var abilitySlot: SkillSlot? = null
        set(value){
            field = value
            selectedAbility = abilitySlot?.ability
            if(abilitySlot != null){
                nameLabel.setText(when(abilitySlot?.slotType){
                    EAbilitySlotType.Main -> I18NManager.getBundle("main_slot")
                    EAbilitySlotType.Support -> I18NManager.getBundle("support_slot")
                    EAbilitySlotType.Reaction -> I18NManager.getBundle("reaction_slot")
                    EAbilitySlotType.Passive -> I18NManager.getBundle("passive_slot")
                    else -> I18NManager.getBundle("")
                })
                addAbilityButtons()
            }
        }

    /**
     * Every assignment, null included, pushes the ability and its icon into skillInfoTable.
     * Because of this, click handlers only need to set this property to update the left pane. The
     * setter does not run for the initial null, so skillInfoTable is not touched during
     * construction.
     */
    var selectedAbility: Ability? = null
        set(value){
            field = value

            skillInfoTable.setInitialInfo(
                value,
                null,
                null,
                Global.assets.getIcon(value?.info?.iconName ?: ""),
                true,
                false,
                skillOwner = unit
            )
        }

    var slotPresenter: SkillSlotPresenter? = null


    var leftTable = Table(Global.assets.uiSkin)
    var rightTable = Table(Global.assets.uiSkin)
    /**
     * Fills the first row when addAbilityButtons creates no button.
     */
    val noSkillLabel = Label(I18NManager.getBundle("no_skill_message"), Global.assets.uiSkin).also { it.setAlignment(Align.center) }
    var skillInfoTable = SkillInfoTable()
    var abilityTable: Table
    var abilityButtons: ArrayList<SkillButton>
    var abilityPane: MyControllerScrollPane
    var abilityInfoPane: MyControllerScrollPane

    lateinit var removeButton: TextButton
    var applyButton: TextButton

    /**
     * Property initializers run in declaration order before this block, so skillInfoTable already
     * exists when abilityInfoPane wraps it.
     */
    init {
        abilityTable = Table()
        abilityButtons = ArrayList()
        // Horizontal scrolling is off and vertical scrolling is on, so a long list of buttons or a
        // long description scrolls only downward.
        abilityPane = createScrollPane(abilityTable).apply {
            this.setScrollingDisabled(true, false)
        }
        abilityInfoPane = createScrollPane(skillInfoTable).apply {
            this.setScrollingDisabled(true, false)
        }

        addNameTableCenter()
        descLabel.setText(I18NManager.getBundle("choose_a_skill_message"))
        Table().apply {

            // The holder table is added to the window's own table and grows to fill it; the left
            // and right panes sit side by side inside it.
            this@SkillSlotSelectionWindow.table.add(this).grow()
            //left top
            add(leftTable).size(300f, 270f).pad(5f)
            //right top

            add(rightTable).size(290f, 280f).pad(5f)

            row()
        }


        leftTable.apply {
            add(abilityInfoPane).grow().padRight(12f)

        }

        rightTable.apply {
            add(abilityPane).size(280f, 225f).row()

        }

        // The label is made untouchable so that hits resolve to the button itself, where the
        // touch-down listener is attached.
        removeButton = TextButton( I18NManager.getBundle("remove"), Global.assets.uiSkin.get("text_middle", TextButtonStyle::class.java)).also {
            it.label.touchable = Touchable.disabled
        }
        removeButton.onTouchDown {
            // Clears the slot whatever button is selected, then hides the window and refreshes the
            // slot presenter so it shows the empty slot.
            abilitySlot?.ability = null
            hideTable()
            Windows.playerInformationWindow.skillSlotsPresenter.update()
            true
        }
        removeButton.addTooltip(null, null, bundle("remove_message"), 180f, TooltipManager.EPosition.Upper)

        applyButton = TextButton(I18NManager.getBundle("equip_button"), Global.assets.uiSkin.get("text_middle", TextButtonStyle::class.java)).also {
            it.label.touchable = Touchable.disabled
        }
        // equipSelectedAbility also refreshes the presenter and rebuilds the grid before hideTable
        // runs. When nothing is selected, the window still hides after the negative sound.
        applyButton.onTouchDown {
            equipSelectedAbility()
            Windows.playerInformationWindow.skillSlotsPresenter.update()
            hideTable()
            true
        }
        rightTable.add(Table().apply {
            add(applyButton).width(120f).height(35f).pad(5f).growX()
            add(removeButton).width(120f).height(35f).pad(5f).growX()

        }).growX()

        // The delete and proceed menu keys fire the same actions as clicking Remove and Apply.
        enrollHotKey(GameInput.MENU_DELETE, removeButton)
        enrollHotKey(GameInput.MENU_PROCEED, applyButton)
    }

    /**
     * When there is no selection, only the negative sound plays and the slot is left unchanged.
     * Otherwise the grid is rebuilt, so the newly equipped ability comes first with the equipped
     * flag and drops out of the candidate list.
     */
    fun equipSelectedAbility(){
        if(selectedAbility != null){
            abilitySlot?.ability = selectedAbility
            Windows.playerInformationWindow.skillSlotsPresenter.update()
            SoundManager.playSound("positive_blip.wav")
            addAbilityButtons()
        }else{
            SoundManager.playSound("negative_blip.wav")
        }
    }

    /**
     * Clears the selected flag on every button in the current grid.
     */
    fun removeSelected(){
        for(button in abilityButtons){
            button.selected = false
        }
    }

    /**
     * Keeps exactly one button marked as selected.
     */
    fun setSelected(button: SkillButton){
        removeSelected()
        button.selected = true
    }

    /**
     * Resets the selection to the slot's current ability, then rebuilds the grid from empty. The
     * equipped ability comes first, followed by every ability of the unit that has this slot's
     * type and is not equipped anywhere. skillCount includes the equipped button, so rows wrap
     * after five buttons. With one equipped ability and six candidates, the first row holds the
     * equipped button plus four candidates and the second row holds two.
     */
    fun addAbilityButtons(){
        val unit = abilitySlot?.unit
        val possibleAbilities = unit?.abilities
        var row = Table()
        var isRowCreated = false
        var skillCount = 0
        val currentSkill: Ability? = abilitySlot?.ability

        selectedAbility = currentSkill
        abilityTable.clear()
        abilityButtons.clear()



        // The equipped button is marked with the equipped flag. Its weapon check and tooltip
        // damage text use the unit and Global.mc.selectedModel respectively.
        if(currentSkill != null){
            val button: SkillButton = SkillButton(currentSkill).also {
                it.equipped = true
                it.weaponTypeAvailable = currentSkill.checkWeaponType(abilitySlot?.unit)
                it.addListener(object : ClickListener(){
                    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                        super.enter(event, x, y, pointer, fromActor)
                        it.highlighted = true

                        currentSkill?.let { ability ->
                            if(Global.ui_stage.height >= 449f)
                                // On stages at least 449 units tall, a full tooltip shows the
                                // name, slot type, weapon need and damage. Shorter stages get the
                                // compact skill tooltip instead.
                                TooltipManager.setTooltip(it, ability.getNameToShow(), "${ability.info.slotType.getName()} ${ability.info.getWeaponTypeNeed()}", ability.getDescAndDmgDesc(Global.mc.selectedModel), 200f)
                            else
                                TooltipManager.setSkillTooltip(it, abilitySlot!!.ability!!, owner = Global.mc.selectedModel)
                        }
                    }

                    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                        super.exit(event, x, y, pointer, toActor)
                        it.highlighted = false
                        TooltipManager.releaseTooltip()
                    }

                    // Selects the equipped ability again, so Apply re-equips it and Remove clears
                    // it.
                    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                        selectedAbility = currentSkill
                        setSelected(it)
                        return true
                    }
                })
            }
            abilityButtons.add(button)
            row.add(button).size(40f).padTop(10f).space(10f)
            skillCount++
            isRowCreated = true
        }
        if(possibleAbilities != null){
            abilityTable.add(row).pad(5f).growX().row()

            for(ability in possibleAbilities){
                if(abilitySlot?.slotType == ability.info.slotType){

                    // The equipped check covers the main, support and passive slot lists and the
                    // single reaction slot. An ability held in any slot is therefore never
                    // offered, including this slot's own ability, which already got its button
                    // above.
                    val mainSkills = unit?.inventory?.mainSkillSlots
                    val supportSkills = unit?.inventory?.supportSkillSlots
                    val passiveSkills = unit?.inventory?.passiveSkillSlots
                    val reactionSkill = unit?.inventory?.reactionSkillSlot

                    //is this ability already equipped
                    if(mainSkills?.firstOrNull { it.ability == ability } != null ||
                        supportSkills?.firstOrNull { it.ability == ability } != null ||
                        passiveSkills?.firstOrNull { it.ability == ability } != null ||
                        reactionSkill?.ability == ability) {
                        //dont draw it
                    }else {
                        val button: SkillButton = SkillButton(ability).also {
                            it.weaponTypeAvailable = ability.checkWeaponType(abilitySlot?.unit)
                            it.addListener(object : ClickListener() {
                                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                                    super.enter(event, x, y, pointer, fromActor)
                                    it.highlighted = true
                                    ability?.let { ability ->
                                        if(Global.ui_stage.height >= 449f)
                                            // Tooltip damage text here is computed for the slot's
                                            // unit. Short stages drop the weapon need and use the
                                            // plain description.
                                            TooltipManager.setTooltip(it, ability.getNameToShow(), "${ability.info.slotType.getName()} ${ability.info.getWeaponTypeNeed()}", ability.getDescAndDmgDesc(unit), 200f)
                                        else
                                            TooltipManager.setTooltip(it, ability.getNameToShow(), ability.info.slotType.getName(), ability.getDesc(unit), 200f)
                                    }
                                }

                                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                                    super.exit(event, x, y, pointer, toActor)
                                    it.highlighted = false
                                    TooltipManager.releaseTooltip()
                                }

                                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                                    selectedAbility = it.ability
                                    setSelected(it)
                                    return true
                                }
                            })
                        }
                        abilityButtons.add(button)
                        row.add(button).size(40f).padTop(10f).space(10f)
                        skillCount++
                        isRowCreated = true

                        // After every fifth button, an empty growing cell pushes the row's buttons
                        // to the left, and a fresh row is started below.
                        if(skillCount%5 == 0){
                            row.add().growX()
                            row = Table()
                            abilityTable.add(row).pad(5f).growX().row()
                        }
                    }
                }
            }
            // Remove is shown only when the slot holds an ability; Apply is shown only when at
            // least one button exists.
            if(abilitySlot?.ability != null) {
                removeButton.isVisible = true
            } else {
                removeButton.isVisible = false
            }
            applyButton.isVisible = isRowCreated
        }

        // The trailing growX cell left-aligns the last row. The growing empty cell below the rows
        // keeps the rows pinned to the top of the pane.
        if(!isRowCreated){
            row.add(noSkillLabel).grow()
        }else{
            row.add().growX()
            abilityTable.add().grow()
        }

    }

    /**
     * Focus order is the ability buttons in grid order, then Apply, then Remove. The first focus
     * goes to the first button, which is the equipped one when present, and to Remove when the
     * grid is empty.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        abilityButtons.forEach {
            Global.ui_stage.addFocusableActor(it)
        }
        addFocusableActor(applyButton)
        addFocusableActor(removeButton)

        firstFocuseActor = if(abilityButtons.size > 0) abilityButtons[0] else removeButton
    }

    /**
     * Empties the grid and the button list, so that stale buttons are neither drawn nor registered
     * for focus afterwards.
     */
    override fun clearWindow() {
        super.clearWindow()
        abilityTable.clear()
        abilityButtons.clear()
    }
}
