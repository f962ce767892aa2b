/*
 * Shows one unit's portrait, name, level, class, categories and stats in a scene2d table, and
 * offers controls to rename, customize, dismiss or switch that unit. Assigning unit is the single
 * entry point: its setter pushes the unit's stats into the presenters and rebuilds the text column
 * from scratch, and update() reassigns the same unit to refresh it. The owning BaseWindow keeps
 * its own unit. setUnit, setNextUnit and setPrevUnit set the window's unit before this table's,
 * then call the window's update. The add, set and clear methods swap what fills the shared
 * buttonTable, buttonTable2 and rightBottomTable slots, and each clears its slot first.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.Widget
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.Environment.EMetaState
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.UnitView
import ktx.async.KtxAsync
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * parentW is stored as parentWindow in the first init block. A null window makes setNextUnit and
 * setPrevUnit do nothing, and lets every lockInput check pass.
 */
class CharChangeTable(parentW: BaseWindow?) : Table() {
    lateinit var potraitTable: PotraitTable
    lateinit var buttonTable: Table
    /**
     * The property initializer writes the backing field directly, so the setter does not run
     * during construction, before the lateinit widgets exist. Every later assignment, including
     * update's self-assignment, runs the full rebuild.
     */
    var unit: UnitModel? = null
        set(value) {
            // Presenters receive the stat objects, not their values; stat2 pairs HP and AP with
            // their maximums. A null unit sets them all to null.
            potraitTable.unitModel = value
            hpPresenter.stat = value?.getStat(EStat.HP)
            hpPresenter.stat2 = value?.getStat(EStat.MAXHP)
            apPresenter.stat = value?.getStat(EStat.AP)
            apPresenter.stat2 = value?.getStat(EStat.MAXAP)
            mvPresenter.stat = value?.getStat(EStat.MOVE)
            jumpPresenter.stat = value?.getStat(EStat.JUMP)
            fearPresenter.stat = value?.getStat(EStat.FEAR)
            // textTable is emptied and refilled on every assignment, so the rows added below only
            // ever describe the new unit.
            textTable.clearChildren()
            // Name precedence: a non-empty unitName wins; otherwise the localized race and class
            // names joined by a space; otherwise the race name alone; a null unit gives an empty
            // name.
            var name = ""
            if (value == null)
                name = ""
            else if (value.unitName != null && value.unitName != "")
                name = value.unitName!!
            else if (value.className != null)
                name = I18NManager.getObjName(value.raceName) + " " + I18NManager.getObjName(value.className)
            else
                name = I18NManager.getObjName(value.raceName)
            nameLabel.setText(name)
            // A fresh row table is built each time, holding the 100-wide name and the two 17-pixel
            // icon buttons, and it spans textTable's three columns.
            val hTable = Table()
            hTable.add(nameLabel).width(100f).padRight(3f)
            hTable.add(changeNameButton).size(17f)
            hTable.add(customizeButton).size(17f)
            textTable.add(hTable).colspan(3).width(130f).row()
            hTable.add().growX().row()
            // Both icon buttons are hidden when in game and the unit is outside the player party,
            // in battle, or when the unit is a guest, temporal or a summon. A null unit compares
            // its null party against the player party, so in game they are hidden unless that
            // party is also null.
            if ((InputManager.inGame && value?.party != Global.mc.playerParty) || Global.mc.metaState == EMetaState.Battle ||
                    (value != null && value.isGuest) ||
                    (value != null && value.temporal) ||
                            value?.summonedType == ESummonType.Summon) {
                changeNameButton.isVisible = false
                customizeButton.isVisible = false
            }
            else {
                changeNameButton.isVisible = true
                // Customization is offered only to humanoid units; renaming is offered to any unit
                // that passes the check above.
                if (value != null && (value.isInCategory(EUnitCategory.Humanoid))) {
                    customizeButton.isVisible = true
                }
                else {
                    customizeButton.isVisible = false
                }
            }// no name changes in battle
            // no name changes for guests
            if (value == null)
                levelLabel.setText("")
            else{
                // For level 5, class level 3 and sub-class level 2 this builds "5 / 3 / 2". The
                // class and sub-class parts appear only when those names are set.
                var levelStr = "" + value.get(EStat.LVL)
                if (value.className != null)
                    levelStr += " / " + value.get(EStat.CLASSLVL)
                if (value.subClassName != null)
                    levelStr += (" / " + value.get(EStat.SUB_CLASSLVL))

                // The localized lvl and xp texts wrap it, giving a shape like lvl: 5 / 3
                // xp:120/200, with EXP over MAXEXP.
                levelStr = I18NManager.getBundle("lvl") + ": " + levelStr + "   " + I18NManager.getBundle("xp") + ":" + value.get(EStat.EXP) + "/" + value.get(EStat.MAXEXP)
                levelLabel.setText(levelStr)
            }
            textTable.add(levelLabel).height(12f).width(130f).colspan(3).row()

            if (value != null) {
                // Perception and strategy rows appear only for AI-controlled units, and only when
                // the parent window asks for AI info; a null window hides them.
                if (value.controlled == EControlled.AI &&
                        parentWindow?.showAIInfo == true) {
                    perceptionLabel.setText(I18NManager.getBundle("perception") + ": " + value.perception.getName())
                    textTable.add(perceptionLabel).height(12f).width(130f).colspan(3).row()
                    strategyLabel.setText(I18NManager.getBundle("strategy") + ": " + value.strategy.getName())
                    textTable.add(strategyLabel).height(12f).width(130f).colspan(3).row()
                }
                val str2: String
                // Unlike the name, a sub-class replaces the race here, giving class / sub-class. A
                // class alone gives race plus class, and no class gives the race.
                if (value.className != null) {
                    if (value.subClassName != null)
                        str2 = I18NManager.getObjName(value.className) + " / " + I18NManager.getObjName(value.subClassName)
                    else
                        str2 = I18NManager.getObjName(value.raceName) + " " + I18NManager.getObjName(value.className)
                }
                else
                    str2 = I18NManager.getObjName(value.raceName)

                classLabel.setText(str2)
                textTable.add(classLabel).height(12f).width(130f).colspan(3).row()

                // The empty growX cell after the categories keeps them pushed to the left.
                val hTable4 = Table()
                categoryTable.setCategory(value)
                hTable4.add(categoryTable)
                hTable4.add().growX()
                textTable.add(hTable4).padLeft(2f).padTop(1f).growX()
            }

            // The pane is always cleared, so a null unit leaves it empty.
            knowledgePane.clearElts()
            if (value != null) {
                // mapOf keeps insertion order, so skills appear in the order listed in init. A
                // skill shows only when its level is above zero, and each stat reuses its one
                // presenter.
                for (statEntry in statPresenters.entries) {
                    if (value.get(statEntry.key) > 0) {
                        val pres = statEntry.value
                        pres.stat = value.getStat(statEntry.key)
                        knowledgePane.addElt(pres)
                    }
                }
            }

            // field is written last, so while the setter runs, reading unit still returns the
            // previous unit.
            field = value
        }
    lateinit var arrowTable: Table
    lateinit var nameLabel: Label
    lateinit var levelLabel: TextButton
    lateinit var perceptionLabel: TextButton
    lateinit var strategyLabel: TextButton
    val buttonTable2: Table
    var parentWindow: BaseWindow? = null
    lateinit var hpPresenter: StatPresenter
    lateinit var apPresenter: StatPresenter
    lateinit var mvPresenter: StatPresenter
    lateinit var jumpPresenter: StatPresenter
    lateinit var fearPresenter: StatPresenter
    val rightTopTable: Table
    val rightBottomTable: Table
    val textTable: Table
    lateinit var classLabel: TextButton
    lateinit var categoryTable: CategoriesTable
    lateinit var changeNameButton: UnitButton
    lateinit var customizeButton: UnitButton
    lateinit var statPresenters: Map<EStat, StatPresenter>
    lateinit var knowledgePane: DiscretePane
    var onlyActable = true
    lateinit var prevButton: UnitButton
    lateinit var nextButton: UnitButton
    lateinit var newSkillButton: TextButton
    val disbandSmallButton: ImageButton
    val disbandButton: TextButton
    var allowSelectFromPotrait = true
    lateinit var unitListButton: Actor

    /**
     * Picks the unit in PartyPanel slot index. A missing panel list, an out-of-range index, an
     * empty slot, or a unit whose inventory cannot be opened only plays the negative sound.
     * Otherwise the window's unit is set first, then this table's, and then the window is updated.
     */
    fun setUnit(index: Int) {
        val unitModel = PartyPanel.panels?.getOrNull(index)?.unit
        if (unitModel != null && unitModel.isInventoryOpenable()) {
            SoundManager.playSound("select_char.wav")
            parentWindow?.unit = unitModel
            unit = unitModel
            parentWindow?.update()
        } else {
            SoundManager.playSound("negative_blip.wav")
        }
    }

    /**
     * Dismisses the shown unit from the player party. Nothing happens without a unit or while the
     * window locks input. Only a current party member who is not the leader, in the Inspection or
     * Town meta state, can be dismissed, and the confirm window comes first unless showConfirm is
     * false.
     */
    fun disband(showConfirm: Boolean = true) {
        val unitModel = unit
        if (unitModel == null || (parentWindow?.lockInput == true))
            return

        // Does the actual removal; it is called directly or from the confirm window's callback,
        // with this table passed in.
        fun disbandInner(unitModel: UnitModel, table: CharChangeTable) {
            Global.mc.playerParty?.removeMember(unitModel)
            // Selection moves to the party leader, who cannot be dismissed and so is still in the
            // party.
            Global.mc.selectedModel = Global.mc.playerParty?.leader
            // Outside the town state, the game switches to ChooseCharState.
            if (Global.gsm?.currentState != TownState) {
                Global.gsm?.currentState = ChooseCharState
            }
            Windows.playerInformationWindow.update()
            // The message names the unit by its name, else its class name, else its race name,
            // else an empty string.
            MessageManager.showBigMessage(I18NManager.getBundle("dismissed_message", (unitModel.unitName ?: unitModel.unitClass?.name ?: unitModel.unitRace?.name ?: "")), 2f)
            // If the unit's view is attached to a parent, the unit leaves the current room and the
            // table is hidden. Otherwise the table moves to the next member while any remain, or
            // hides once the party is empty.
            if ((unitModel.view as? UnitView)?.parent != null) {
                unitModel.findExitAndLeaveRoom(Global.mc.currentRoom)
                table.parentWindow?.hideTable()
            }
            else if ((Global.mc.playerParty?.members?.size ?: 0) > 0) {
                table.setNextUnit(onlyActable = table.onlyActable)
            }
            else {
                table.parentWindow?.hideTable()
            }
        }

        if (unitModel.isCurrentPartyMember() && unitModel != Global.mc.currentParty?.leader && Global.mc.metaState.equalsAmong(
                        EMetaState.Inspection, EMetaState.Town)) {
            if (showConfirm) {
                Windows.confirmWindow.setAndOpenWindow(bundle("dismiss"), bundle("dismiss_confirm_message", (unitModel.nameToShow ?: "")), {
                    disbandInner(unitModel, this)
                })
            }
            else
                disbandInner(unitModel, this)
        } else {
            MessageManager.showBigMessage(I18NManager.getBundle("cannot_dismiss_message"))
        }
    }

    /**
     * Asks the party for the character after the parent window's unit, moving forward (true), and
     * only among actable ones when onlyActable is set. A null window or party, or no candidate,
     * changes nothing and plays no sound.
     */
    fun setNextUnit(party: Party? = Global.mc.currentParty, onlyActable: Boolean = true) {
        if (parentWindow != null) {
            var newUnit: UnitModel? = null
            if (party != null) {
                newUnit = parentWindow?.unit
                newUnit = party.cycleToNextCharacter(newUnit, true, onlyActable)
            }
            if (newUnit != null) {
                SoundManager.playSound("select_char.wav")
                parentWindow?.unit = newUnit
                unit = newUnit
                parentWindow?.update()
            }
        }
    }

    /**
     * Same as setNextUnit, but cycles in the other direction (false).
     */
    fun setPrevUnit(party: Party? = Global.mc.currentParty, onlyActable: Boolean = true) {
        if (parentWindow != null) {
            var newUnit: UnitModel? = null
            if (party != null) {
                newUnit = parentWindow?.unit
                newUnit = party.cycleToNextCharacter(newUnit, false, onlyActable)
            }
            if (newUnit != null) {
                SoundManager.playSound("select_char.wav")
                parentWindow?.unit = newUnit
                unit = newUnit
                parentWindow?.update()
            }
        }
    }

    /**
     * Reassigning the current unit re-runs the setter, which reloads the stats and rebuilds the
     * text. The arrow buttons' hot keys are then refreshed.
     */
    fun update() {
        unit = unit
        prevButton.updateHotKey()
        nextButton.updateHotKey()
    }

    /**
     * This block runs before the second init block, since Kotlin runs initializers in declaration
     * order. It creates the widgets, and the second block lays them out.
     */
    init {
        // An invisible actor laid over the portrait. When allowSelectFromPotrait is set, touching
        // it opens the member selection window for the player party, pointing back at this table.
        unitListButton = Actor()
        unitListButton.onTouchDown {
            if (allowSelectFromPotrait) {
                Windows.selectMemberWindow.parentCharChangeTable = this
                Windows.selectMemberWindow.party = Global.mc.playerParty
                Windows.selectMemberWindow.open()
            }
            true
        }
        unitListButton
                .addListener(object: InputListener() {
                    // The tooltip is always released on exit, but it is only set on enter while
                    // selection is allowed.
                    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                        TooltipManager.releaseTooltip()
                    }

                    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                        if (allowSelectFromPotrait) {
                            TooltipManager.setTooltip(unitListButton, bundle("char_list_open"), null, bundle("char_list_open_desc"))
                        }
                    }})

        potraitTable = PotraitTable().apply {
            drawHp = true
            skillUpIconClickable = true
            needClip = true
            touchable = Touchable.enabled

            // The actor covers a 40 by 50 area, starting 5 pixels in from the portrait's left
            // edge.
            addActor(unitListButton)
            unitListButton.setPosition(
                5f,
                0f
            )
            unitListButton.setSize(
                40f,
                50f
            )
        }
        buttonTable = Table()
        parentWindow = parentW

        // Made touchable so that input reaches these presenters.
        hpPresenter = StatPresenter().apply { touchable = Touchable.enabled }
        apPresenter = StatPresenter().apply { touchable = Touchable.enabled }
        mvPresenter = StatPresenter().apply { touchable = Touchable.enabled }
        jumpPresenter = StatPresenter().apply { touchable = Touchable.enabled }
        fearPresenter = StatPresenter().apply { touchable = Touchable.enabled }

        arrowTable = Table()
        nameLabel = Label("", Global.assets.uiSkin, "little_large", Color.WHITE).apply {
            setAlignment(Align.left)
            setEllipsis("..")
        }
        // Each info row is a transparent TextButton, so it can carry a tooltip and be registered
        // as focusable. Its label is removed and re-added at a fixed 130 width so the ".."
        // ellipsis can cut long text, and it is made untouchable so events reach the button.
        levelLabel = TextButton("", Global.assets.uiSkin, "transparent").apply {
            label.setEllipsis("..")
            label.remove()
            add(label).width(130f)
            label.touchable = Touchable.disabled
            label.setAlignment(Align.left)
            // The description lambda reads unit when the tooltip is shown, so it reflects the
            // current unit's levels; missing values become empty strings.
            addTooltip(bundle("level"), null, {
                bundle("level_class_level_desc",
                        unit?.get(EStat.LVL)?.toString() ?: "",
                        unit?.get(EStat.CLASSLVL)?.toString() ?: "",
                        unit?.get(EStat.SUB_CLASSLVL)?.toString() ?: "")
            }, TooltipManager.EPosition.Down, 160f, true)
        }
        perceptionLabel = TextButton("", Global.assets.uiSkin, "transparent").apply {
            label.setEllipsis("..")
            label.remove()
            add(label).width(130f)
            label.touchable = Touchable.disabled
            label.setAlignment(Align.left)
            // Both the name and the description are computed at display time from the current
            // unit's perception.
            addTooltip({ unit?.perception?.getName() ?: "" }, { unit?.perception?.getDesc() ?: "" }, TooltipManager.EPosition.Down, 160f, true)
        }
        strategyLabel = TextButton("", Global.assets.uiSkin, "transparent").apply {
            label.setEllipsis("..")
            label.remove()
            add(label).width(130f)
            label.touchable = Touchable.disabled
            label.setAlignment(Align.left)
            addTooltip({ unit?.strategy?.getName() ?: "" }, { unit?.strategy?.getDesc() ?: "" }, TooltipManager.EPosition.Down, 160f, true)
        }
        classLabel = TextButton("", Global.assets.uiSkin, "transparent").apply {
            label.setEllipsis("..")
            label.remove()
            add(label).width(130f)
            label.touchable = Touchable.disabled
            label.setAlignment(Align.left)
            // Builds one section each for the race, class and sub-class that are set. Each section
            // is a #-prefixed heading with the localized name, an indented description and a blank
            // line; a null unit gives empty text.
            addTooltip({
                var text = ""
                if (unit != null) {
                    if (unit?.raceName != null)
                        text += "#" + bundle("race") + ": " + I18NManager.getObjName(unit?.raceName) + "\n  " + I18NManager.getObjDesc(unit?.raceName) + "\n\n"
                    if (unit?.className != null)
                        text += "#" + bundle("class") + ": " + I18NManager.getObjName(unit?.className) + "\n  " + I18NManager.getObjDesc(unit?.className) + "\n\n"
                    if (unit?.subClassName != null)
                        text += "#" + bundle("sub_class") + ": " + I18NManager.getObjName(unit?.subClassName) + "\n  " + I18NManager.getObjDesc(unit?.subClassName) + "\n\n"
                }
                text
            }, TooltipManager.EPosition.Down, 0f, true)
        }
        categoryTable = CategoriesTable()
        // The handler always returns true, so the touch is consumed even when input is locked,
        // when in game the unit belongs to another party, or when a guest or temporal unit opens
        // nothing.
        changeNameButton = UnitButton("change_name_button", "transparent", GameInput.NONE).apply {
            onTouchDown {
                if (parentWindow?.lockInput == true) {
                    return@onTouchDown true
                }
                if (InputManager.inGame && unit?.party != Global.mc.playerParty) {
                    return@onTouchDown true
                }
                if (unit?.isGuest != true && unit?.temporal != true) {
                    // no name changes for guests
                    Windows.nameChangeWindow.unitModel = unit
                    // The name window is given this table as windowToChange.
                    Windows.nameChangeWindow.windowToChange = this@CharChangeTable
                    Windows.nameChangeWindow.open()
                }
                true
            }

            addTooltip(I18NManager.getBundle("change_name_button"), null, I18NManager.getBundle("change_name_button_desc"), TooltipManager.EPosition.Down, 160f, true)
        }
        customizeButton = UnitButton("customize_button", "transparent", GameInput.NONE).apply {
            onTouchDown {
                if (parentWindow?.lockInput == true) {
                    return@onTouchDown true
                }
                if (InputManager.inGame && unit?.party != Global.mc.playerParty) {
                    return@onTouchDown true
                }
                if (unit?.isGuest != true && unit?.temporal != true) {
                    // no customization for guests
                    if (Global.productType == PROD_TYPE.COMMERCIAL) {
                        Windows.unitCustomizationWindow.unit = unit
                        Windows.unitCustomizationWindow.open()
                    }
                    else
                        MessageManager.showBigMessage(bundle("not_available_in_demo_msg"), 2f,
                                MessageManager.EMessagePosition.Middle, MessageManager.EMessageType.Negative)
                }
                true
            }

            addTooltip(I18NManager.getBundle("customize"), null, I18NManager.getBundle("customize_desc"), TooltipManager.EPosition.Down, 160f, true)
        }
        // Skill levels shown in the knowledge pane; the order listed here is the display order.
        statPresenters = mapOf(EStat.MELEE_COMBAT_LVL to StatPresenter(),
                EStat.RANGED_COMBAT_LVL to StatPresenter(),
                EStat.ELT_MAG_LVL to StatPresenter(),
                EStat.WARDING_LVL to StatPresenter(),
                EStat.NATURE_MAG_LVL to StatPresenter(),
                EStat.SURVIVAL_LVL to StatPresenter(),
                EStat.SHADOW_ARTS_LVL to StatPresenter(),
                EStat.DARK_MAG_LVL to StatPresenter(),
                EStat.HOLY_MAG_LVL to StatPresenter(),
                EStat.ENGINEERING_LVL to StatPresenter())
        // Lays out the shown skills four to a row.
        knowledgePane = DiscretePane().apply {
            nPerRow = 4
        }
        // Neither arrow does anything while input is locked, and both pass this table's
        // onlyActable to the cycling. The bound hot key is drawn outside the button, below it.
        prevButton = UnitButton("button_arrow_left", "small", GameInput.MENU_PREV_CHAR, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT).apply {
            onTouchDown {
                if (parentWindow?.lockInput != true) {
                    setNextUnit(onlyActable = onlyActable)
                }
                true
            }
        }
        nextButton = UnitButton("button_arrow_right", "small", GameInput.MENU_NEXT_CHAR, HotKeyActor.EKeyPosition.BOTTOM_RIGHT_OUT).apply {
            onTouchDown {
                if (parentWindow?.lockInput != true) {
                    setPrevUnit(onlyActable = onlyActable)
                }
                true
            }
        }
        // Opens the new skill window for the current unit unless input is locked.
        newSkillButton = TextButton(I18NManager.getBundle("new_skill"), Global.assets.uiSkin).apply {
            label.touchable = Touchable.disabled
            onTouchDown {
                if (parentWindow?.lockInput != true) {
                    Windows.newSkillWindow.unit = unit
                    Windows.newSkillWindow.open()
                }
                true
            }
        }
        // Small dismiss icon that addSmallDisbandButton places on the portrait. Its touch calls
        // disband with the default confirm and returns false, unlike the other handlers here.
        disbandSmallButton = ImageButton(TextureRegionDrawable(Global.assets.getIcon("dismiss_button"))).apply {
            this.setHotKey(GameInput.MENU_DELETE, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
            onTouchDown {
                disband()
                false
            }
            addTooltip(bundle("dismiss"), null, bundle("dismiss_desc"), TooltipManager.EPosition.Upper, 180f, true)
        }
        disbandButton = TextButton(I18NManager.getBundle("dismiss"), Global.assets.uiSkin).apply {
            label.touchable = Touchable.disabled
            // If the button has a hot key badge child, that badge is switched to long press mode.
            val actor = this.children.find { it is HotKeyActor }
            val hotKeyActor = if (actor is HotKeyActor) actor else null
            hotKeyActor?.longPress = true
            addListener(object: InputListener() {
                // soundPlayed limits the hover click to once per enter and exit pair.
                var soundPlayed = false
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    if (!soundPlayed) {
                        soundPlayed = true
                        SoundManager.playSound("button_click.wav")
                    }
                }

                // Leaving the button or releasing it clears buttonPressed, which the hold loop
                // polls to cancel.
                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    buttonPressed = false
                    soundPlayed = false
                }

                override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                    buttonPressed = false
                    super.touchUp(event, x, y, pointer, button)
                }

                var buttonPressed = false
                // Hold time in milliseconds before a long-press dismissal fires.
                val holdDelay = 800L
                // In info mode, or while the button is disabled, the touch is consumed without
                // acting. Only an explicit longPress=false setting dismisses at once; a null
                // settings object falls through to the long-press branch.
                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    if (Global.infoMode)
                        return true
                    else if (this@apply is Button && this@apply.isDisabled) {
                        return true
                    }
                    else if (Settings.setting?.longPress == false) {
                        SoundManager.playSound("button_click2.wav")
                        if (parentWindow?.lockInput != true) {
                            if (unit?.isCurrentPartyMember() == true && unit != Global.mc.currentParty?.leader &&
                                    Global.mc.metaState.equalsAmong(EMetaState.Inspection, EMetaState.Town)) {
                                // longPress is false in this branch, so showConfirm is true and
                                // the confirm window opens.
                                disband(Settings.setting?.longPress != true)
                            }
                            else {
                                MessageManager.showBigMessage(I18NManager.getBundle("cannot_dismiss_message"))
                            }
                        }
                        return true
                    }
                    else {
                        // the button has to be held for the delay before the unit is dismissed
                        if (parentWindow?.lockInput != true) {
                            // Applies the same dismissal rules as disband up front, so a refused
                            // unit gets the message at once instead of after holding.
                            if (unit?.isCurrentPartyMember() == true && unit != Global.mc.currentParty?.leader &&
                                    Global.mc.metaState.equalsAmong(EMetaState.Inspection, EMetaState.Town)) {
                                buttonPressed = true
                                var hotKeyActor = this@apply.children.find { it is HotKeyActor }
                                val hotKey = if (hotKeyActor is HotKeyActor)
                                    hotKeyActor
                                else
                                    null
                                // The coroutine checks every 25 ms and sets the hot key progress
                                // to the elapsed fraction; 400 ms held gives 0.5. It stops, with
                                // progress reset, when the button is released, left or no longer
                                // clickable.
                                val now = System.currentTimeMillis()
                                var timePassed  = 0L
                                var canceled = false
                                KtxAsync.launch(handler) {
                                    while(timePassed < holdDelay) {
                                        delay(25L)
                                        if (!this@apply.isClickable() || !buttonPressed) {
                                            canceled = true
                                            hotKey?.progress = 0f
                                            break
                                        }
                                        timePassed = System.currentTimeMillis() - now
                                        hotKey?.progress = timePassed.toFloat()/holdDelay
                                    }
                                    // After a full 800 ms hold it dismisses. With longPress true,
                                    // showConfirm is false and no confirm window appears; a null
                                    // setting still asks for confirmation.
                                    if (!canceled) {
                                        hotKey?.progress = 0f
                                        SoundManager.playSound("button_click2.wav")
                                        disband(Settings.setting?.longPress != true)
                                    }
                                }
                            }
                            else {
                                MessageManager.showBigMessage(I18NManager.getBundle("cannot_dismiss_message"))
                            }
                        }
                        return true
                    }
                }
            })
            addTooltip(bundle("dismiss"), null, bundle("dismiss_desc"), TooltipManager.EPosition.Upper, 180f, true)
        }
    }

    /**
     * Empties the slot under the portrait.
     */
    fun clearButton1Table() {
        buttonTable.clear()
    }

    /**
     * buttonTable holds one content at a time, either the arrows here or a widget from addWidget;
     * each adder clears it first.
     */
    fun addNextPrevButton() {
        buttonTable.clear()
        buttonTable.add(prevButton).pad(1f).grow().size(25f, 25f)
        buttonTable.add(nextButton).pad(1f).grow().size(25f, 25f).row()
    }

    /**
     * buttonTable2, to the right of the text column, holds either the new skill button or the
     * dismiss button.
     */
    fun addNewSkillButton() {
        buttonTable2.clear()
        buttonTable2.add(newSkillButton).grow()
    }

    fun addWidget(widget: Widget) {
        buttonTable.clear()
        buttonTable.add(widget).size(50f, 25f)
    }

    fun addDisbandButton() {
        buttonTable2.clear()
        buttonTable2.add(disbandButton).size(65f, 40f)
    }

    /**
     * Pins the 18 by 20 dismiss icon at (35, 35) inside the portrait; calling this again re-adds
     * and repositions the same actor.
     */
    fun addSmallDisbandButton() {
        potraitTable.addActor(disbandSmallButton)
        disbandSmallButton.setPosition(
            35f,
            35f
        )
        disbandSmallButton.setSize(
            18f,
            20f
        )
    }

    fun clearSmallDisbandButton() {
        disbandSmallButton.remove()
    }

    fun clearButton2Table() {
        buttonTable2.clear()
    }

    /**
     * Unlike update, this also refreshes both dismiss buttons' hot keys and leaves the unit text
     * alone.
     */
    fun updateHotkeys() {
        prevButton.updateHotKey()
        nextButton.updateHotKey()
        disbandButton.updateHotKey()
        disbandSmallButton.updateHotKey()
    }

    /**
     * Left column: the portrait, 50 by 60 in a tinted frame, above the 25-high buttonTable. Right
     * column: textTable (130 wide) next to buttonTable2 on top, with a 22-high rightBottomTable
     * for stats below.
     */
    init {
        buttonTable2 = Table()
        rightTopTable = Table()
        rightBottomTable = Table()
        textTable = Table()
        val leftTable = Table()
        // leftTop
        val tintedTable = TintedTable()

        tintedTable.add(potraitTable).width(50f).height(60f).row()
        leftTable.add(tintedTable).growY().row()

        leftTable.add(buttonTable).height(25f).growX()
        potraitTable.drawOutline = true
        this.add(leftTable).space(2f).growY().spaceRight(5f)
        val rightTable = Table()
        this.add(rightTable).grow()
        rightTable.add(rightTopTable).growX().row()
        rightTable.add(rightBottomTable).height(22f).growX()
        rightTopTable.add(textTable).width(130f).pad(4f).expandX().left()

        rightTopTable.add(buttonTable2).grow()
    }

    /**
     * rightBottomTable shows either the knowledge pane, the base stats or nothing, and each setter
     * clears it first.
     */
    fun removeStatInfos() {
        rightBottomTable.clear()
    }

    fun setKnowledgeInfo() {
        rightBottomTable.clear()
        rightBottomTable.add(knowledgePane).expandX().fillX().height(35f)
    }

    /**
     * The five base presenters share the row equally through expandX.
     */
    fun setBaseStatInfo() {
        rightBottomTable.clear()
        rightBottomTable.add(hpPresenter).expandX()
        rightBottomTable.add(apPresenter).expandX()
        rightBottomTable.add(mvPresenter).expandX()
        rightBottomTable.add(jumpPresenter).expandX()
        rightBottomTable.add(fearPresenter).expandX()
    }

    /**
     * Registers the table's interactive pieces with window in this order, including each category
     * actor through categoryTable.
     */
    fun addFocusableActors(window: BaseWindow) {
        window.addFocusableActor(changeNameButton)
        window.addFocusableActor(customizeButton)
        window.addFocusableActor(classLabel)
        categoryTable.addFocusableActors(window)
        window.addFocusableActor(levelLabel)
        window.addFocusableActor(strategyLabel)
        window.addFocusableActor(perceptionLabel)
        window.addFocusableActor(hpPresenter)
        window.addFocusableActor(apPresenter)
        window.addFocusableActor(mvPresenter)
        window.addFocusableActor(jumpPresenter)
        window.addFocusableActor(fearPresenter)
    }
}
