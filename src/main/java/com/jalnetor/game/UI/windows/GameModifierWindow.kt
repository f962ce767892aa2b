/*
 * Builds a full-screen window for editing the elements of a Difficulty.DifficultySetting. Each
 * listed element becomes a check box if it is boolean and a select box otherwise. Every accepted
 * change is written straight into difficultySetting, the abyss point is recomputed and all widgets
 * are refreshed. Assigning difficultySetting also stores a copy as difficultySettingBackup. In
 * incOnly mode changes are checked against that backup, and widgets are trimmed or locked to
 * match. update() must lay out the rows with setElts before updateUIElts pushes values into them.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Difficulty
import com.jalnetor.game.Difficulty.DiffiEltType
import com.jalnetor.game.Difficulty.EDifficultyElt
import com.jalnetor.game.Global
import com.jalnetor.game.UI.ControllerSelectBox
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.UI.myControllerUtils.IControllerActable
import com.jalnetor.game.UI.myControllerUtils.IControllerScrollable
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.TooltipManager

import java.text.DecimalFormat

open class GameModifierWindow : BaseWindow(true, true, EWindowSize.FillScreen){
    /**
     * Each assignment also replaces the backup with value?.copy(), or null. incOnly checks and
     * reverts compare against that backup, not against the live setting.
     */
    var difficultySetting: Difficulty.DifficultySetting? = null
        set(value) {
            field = value
            difficultySettingBackup = value?.copy()
        }
    var difficultySettingBackup: Difficulty.DifficultySetting? = null
    /**
     * When true, a change is kept only if isEasierOrEqualTo on the backup returns true or null. It
     * also makes updateValue trim select box items and updateUIElts lock some check boxes.
     */
    var incOnly = false
    /**
     * Set only while setElts rebuilds the tables, so change events fired during layout skip the
     * incOnly check.
     */
    var modifying = false

    var paneOuterTable: Table
    var contentTable: Table
    var pane: MyControllerScrollPane
    var leftTable: Table
    var rightTable: Table
    var abyssPointLabel: Label
    /**
     * At least one integer digit and exactly three decimals, so 0.125 * 100 prints as "12.500".
     */
    var format = DecimalFormat("#0.000")
    /**
     * One row for a multi-valued element: a label and a dropdown. Shown index plus startIndex
     * gives the index into the element's full value list.
     */
    class DifficultyElementSelectBox(val eltName: String, var parentWindow: GameModifierWindow): Table(),
        IControllerScrollable, IControllerActable {
        var label: Label
        var selectBox: ControllerSelectBox<String>
        // offset between the shown items and the element's full value list
        var startIndex = 0

        // Disabling turns the label grey; setLabelColor leaves the colour alone while the select
        // box is disabled.
        var isDisabled: Boolean = false
            set(value) {
                field = value
                label.color = if(value) Color.GRAY else Color.WHITE
                selectBox.setDisabled(value)
            }
        var infoButton: TextButton

        init{
            label = Label(bundle(eltName), Global.assets.uiSkin)
            selectBox = ControllerSelectBox(Global.assets.uiSkin)
            label.setEllipsis("..")
            // The info button only appears in the layout, and in focus order, on a touch-only HUD.
            // It opens the tooltip window with the element's name and description.
            infoButton = TextButton("(?)", Global.assets.uiSkin, "transparent").apply {
                // Inside apply, label is the button's own label; making it untouchable lets the
                // touch-down reach the button.
                label.touchable = Touchable.disabled
               	onTouchDown {
                    Windows.tooltipWindow.open(bundle(eltName), null, bundle("${eltName}_desc"), true)
                    true
                }
            }
            touchable = Touchable.enabled
            add(label).padLeft(5f).padRight(5f).width(200f).height(20f)
            add(selectBox).width(50f).height(20f)
            val setting = parentWindow.difficultySetting
            // The full value list is loaded here. difficultySetting is still null while the
            // window's own init builds these rows, so the index falls back to 0 until updateUIElts
            // runs. If the element is unknown, the box stays empty.
            Difficulty.getElt(eltName)?.getValueNames()?.toTypedArray()
                ?.let {
                    selectBox.setItems(*it)
                    selectBox.setSelectedIndex(setting?.getIndexOrDefault(eltName) ?: 0)
                }

            selectBox.addListener(object : ChangeListener() {
                override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                    // Example: Penalty element in incOnly mode at full index 2 gives startIndex 2,
                    // so picking shown item 1 means full index 3.
                    val newIndex = selectBox.selectedIndex + startIndex
                    // The check is skipped outside incOnly mode or during layout. A null backup or
                    // a null answer counts as allowed.
                    val ok = if(!parentWindow.modifying && parentWindow.incOnly)
                                parentWindow.difficultySettingBackup
                                    ?.let{it.isEasierOrEqualTo(eltName, newIndex)?: true }
                                    ?: true
                            else true
                    if(ok) {
                        parentWindow.difficultySetting?.set(eltName, Difficulty.getEltValueOf(eltName, newIndex))
                        parentWindow.updateAbyssalPoint()
                    }else {
                        MessageManager.showBigMessage(bundle("cannot_change"))
                        // Reverts to the backup's full index, shifted by startIndex into the shown
                        // list; a null backup reverts to full index 0.
                        selectBox.setSelectedIndex((parentWindow.difficultySettingBackup?.getIndexOrDefault(eltName)?:0) - startIndex)
                    }
                    setLabelColor()
                    // Refreshes every widget in the window, including parent-condition overrides,
                    // locks and the abyss point.
                    parentWindow.updateUIElts()
                }
            })
            this.addTooltip(bundle(eltName), description = bundle("${eltName}_desc"), width = 200f,
                tooltipPos = TooltipManager.EPosition.Upper)
            // Hover enter and exit anywhere on the row are forwarded to the select box's click
            // listener, so the whole row drives its hover state.
            addListener(object : ClickListener(){
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    selectBox.clickListener.enter(event, x, y, pointer, fromActor)
                }
                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    selectBox.clickListener.exit(event, x, y, pointer, toActor)
                }
            })
        }
        // In incOnly mode, a Bonus shows values 0..current and a Penalty shows current..last.
        // Example: five values, current 2: Bonus shows items 0–2 with shown index 2, and Penalty
        // shows items 2–4 with startIndex 2 and shown index 0.
        fun updateValue(){
            val itemIndex = parentWindow.difficultySetting?.getIndexOrDefault(eltName) ?: 0
            val eltType = Difficulty.getElt(eltName)?.type
            if(parentWindow.incOnly) {
                startIndex = 0
                var itemNames = Difficulty.getElt(eltName)?.getValueNames()
                if (itemNames != null) {
                    when (eltType) {
                        DiffiEltType.Bonus -> itemNames = itemNames.slice(0..itemIndex)
                        DiffiEltType.Penalty -> {
                            startIndex = itemIndex
                            itemNames = itemNames.slice(itemIndex until itemNames.size)
                        }
                        else -> {}
                    }
                    selectBox.setItems(*itemNames.toTypedArray())
                }
            }
            // startIndex stays 0 outside incOnly mode, so shown and full indexes match there. In
            // that mode the items set in init are kept. The items are new strings on each call, so
            // reselecting the same index would fire a change that calls this again.
            if (selectBox.selectedIndex != itemIndex - startIndex) selectBox.setSelectedIndex(itemIndex - startIndex)
            setLabelColor()
        }
        // Colours the label by the element's current type from the setting: positive, negative or
        // neutral. Nothing changes while the box is disabled.
        fun setLabelColor(){
            if(!selectBox.isDisabled) {
                label.color = when (parentWindow.difficultySetting?.getEltType(eltName)) {
                    DiffiEltType.Bonus -> Difficulty.posiColor
                    DiffiEltType.Penalty -> Difficulty.negaColor
                    else -> Difficulty.neutralColor
                }
            }
        }
        // Controller scroll and default-key presses on the focused row go to the dropdown.
        override fun onControllerScroll(direction: MyControllerMenuStage.MoveFocusDirection) = selectBox.onControllerScroll(direction)
        override fun onControllerDefaultKeyDown() = selectBox.onControllerDefaultKeyDown()
        override fun onControllerDefaultKeyUp() = selectBox.onControllerDefaultKeyUp()
    }
    /**
     * Check box for a boolean element. Its text is the bundle name after a leading space.
     */
    class DifficultyCheckBox(val eltName: String, var parentWindow: GameModifierWindow): ControllerCheckBox(" " + bundle(eltName)) {
        var infoButton: TextButton

        init {
            infoButton = TextButton("(?)", Global.assets.uiSkin, "transparent").apply {
                label.touchable = Touchable.disabled
                onTouchDown {
                    Windows.tooltipWindow.open(bundle(eltName), null, bundle("${eltName}_desc"), true)
                    true
                }
            }

            // Runs before the change listener is attached, so this first sync cannot trigger a
            // write back or the incOnly check.
            updateValue()

            addListener(object : ChangeListener() {
                override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                    if(!isDisabled) {
                        // The new value is derived from boxChecked and stored only when accepted,
                        // so a rejected toggle leaves boxChecked unchanged.
                        val newValue = !boxChecked
                        val ok = if(!parentWindow.modifying && parentWindow.incOnly)
                            parentWindow.difficultySettingBackup?.let{
                                // The boolean is passed as an index: true as 1, false as 0.
                                it.isEasierOrEqualTo(eltName, if (newValue) 1 else 0)?: true
                            } ?: true
                        else true
                        if(ok) {
                            boxChecked = newValue
                            parentWindow.difficultySetting?.set(eltName, boxChecked)
                            parentWindow.updateAbyssalPoint()
                        }else{
                            MessageManager.showBigMessage(bundle("cannot_change"))
                        }
                        // Focus goes back to this box after every accepted or rejected change.
                        Global.ui_stage.setFocusedActor(this@DifficultyCheckBox)
                        setLabelColor()
                        parentWindow.updateUIElts()
                    }
                }
            })
            this.addTooltip(bundle(eltName), description = bundle("${eltName}_desc"), width = 200f,
                tooltipPos = TooltipManager.EPosition.Upper)
        }
        fun updateValue(){
            boxChecked = parentWindow.difficultySetting?.get(eltName)?:false
            setLabelColor()
        }
        fun setLabelColor(){
            if(!isDisabled) {
                label.color = when (parentWindow.difficultySetting?.getEltType(eltName)) {
                    DiffiEltType.Bonus -> Difficulty.posiColor
                    DiffiEltType.Penalty -> Difficulty.negaColor
                    else -> Difficulty.neutralColor
                }
            }
        }
    }

    /**
     * Fixed element order; it sets both widget order and which column each row lands in.
     */
    var elts: Array<Difficulty.EDifficultyElt>

    var widgets: ArrayList<WidgetGroup>
    init{
        paneOuterTable = Table(Global.assets.uiSkin).apply {
            background = Global.assets.innerFrameBackground
        }
        contentTable = Table()
        pane = contentTable.createScrollPane("no-background", false)
        pane.setScrollingDisabled(true, false)
        
        leftTable = Table()
        rightTable = Table()
        abyssPointLabel = Label("", Global.assets.uiSkin)
        elts = arrayOf(
            EDifficultyElt.XpGainMultiplier,
            EDifficultyElt.EnemyLevelBoundBelowToPlayer,
            EDifficultyElt.EnemyPlayerBoundDiff,
            EDifficultyElt.Corruption,
            EDifficultyElt.QuestSecurity,
            EDifficultyElt.DecreaseSecurityOnlyWhenPassingTurn,
            EDifficultyElt.InvasionStartWeek,
            EDifficultyElt.InvasionTerm,
            EDifficultyElt.BossInvasionDelayingBonus,
            EDifficultyElt.ExplorationInvasionDelayingBonus,
            EDifficultyElt.AllyCorpseVanish,
            EDifficultyElt.CorpseTimeLimit,
            EDifficultyElt.UndeadMaxRevive,
            EDifficultyElt.EnemyTrapUseLevel,
            EDifficultyElt.TrapVariety,
            EDifficultyElt.TrapN,
            EDifficultyElt.ObstacleN,
            EDifficultyElt.LegacyRoomGenRatio,
            EDifficultyElt.AllowHighGroundRoomGen,
            EDifficultyElt.RoomGenSize,
            EDifficultyElt.DungeonFloorSize,
            EDifficultyElt.EnvHazard
        )

        val checkBoxRemained = ArrayList<DifficultyCheckBox>()
        val selectBoxRemained = ArrayList<DifficultyElementSelectBox>()
        widgets = ArrayList()
        // An element that Difficulty.getElt does not know gets no widget; otherwise isBoolean
        // picks the widget kind.
        for (elt in elts) {
            Difficulty.getElt(elt.name)
                ?.let {
                    if (it.isBoolean()) DifficultyCheckBox(elt.name, this).let { box ->
                        checkBoxRemained.add(box)
                        widgets.add(box)
                    }
                    else DifficultyElementSelectBox(elt.name, this).let { box ->
                        selectBoxRemained.add(box)
                        widgets.add(box)
                    }
                }
        }

        // Row positions and sizes for the header, description, scroll pane and button tabs on the
        // base window's table.
        buttonTabTableY = 4f
        setHotKeyInfoTableY(3f)
        tintBackground = true
        table.add(upperTable).height(35f).growX().row()
        table.add(descLabel).height(15f).expandX().left().padLeft(10f).row()

        upperTable.add(nameLabel).padRight(10f).left()
        nameLabel.label.setAlignment(Align.left)
        upperTable.add(nameRightTable).growX()
        nameRightTable.add(abyssPointLabel).growX().left().space(2f)
        table.add(paneOuterTable).pad(5f).grow().row()
        paneOuterTable.add(pane).grow()
        contentTable.add(leftTable).pad(5f).width(285f)
        contentTable.add(rightTable).pad(5f).width(285f)

        table.addActor(buttonTabTable)
        nameLabel.setText(bundle("game_modifier"))
        // Hovering the abyss point label shows item bonus and exp/gold bonus as percentages, e.g.
        // 0.05 shows as "5.000". A null setting shows "0.000".
        abyssPointLabel.addListener (object: InputListener() {
            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                TooltipManager.setTooltip(abyssPointLabel, bundle("abyss_point"), null,
                    bundle("abyss_point_desc", format.format((difficultySetting?.itemBonus()?:0f) * 100f), format.format((difficultySetting?.expGoldBonus()?:0f) * 100f))
                )
            }
        })
        // The label and its tooltip are hidden unless shown elsewhere.
        abyssPointLabel.isVisible = false
    }
    override fun afterFadeIn() {
        super.afterFadeIn()
    }

    /**
     * Clears both columns first, so repeated update() calls do not add duplicate rows. split = (n
     * + 1) / 2 puts the extra row on the left: 22 widgets give 11 and 11, and 5 give 3 and 2.
     */
    fun setElts(){
        leftTable.clear()
        rightTable.clear()
        val split = ((widgets?.size?:0) + 1 )/ 2
        // Touch-only HUDs get taller rows and info buttons: 24 wide on the left, 20 on the right.
        val height = if(Global.isTouchOnlyHUD()) 30f else 24f
        modifying = true
        widgets?.forEachIndexed { id, const->
            if(id < split){
                leftTable.add(TintedTable().apply {
                    add(const).height(height).growX().left()
                    if(Global.isTouchOnlyHUD()){
                        if(const is DifficultyCheckBox){
                            add(const.infoButton).size(24f).space(2f)
                        }else if(const is DifficultyElementSelectBox){
                            add(const.infoButton).size(24f).space(2f)
                        }
                    }
                }).growX().space(5f).row()
            }else{
                rightTable.add(TintedTable().apply {
                    add(const).height(height).growX().left()
                    if(Global.isTouchOnlyHUD()){
                        if(const is DifficultyCheckBox){
                            add(const.infoButton).size(20f).space(2f)
                        }else if(const is DifficultyElementSelectBox){
                            add(const.infoButton).size(20f).space(2f)
                        }
                    }
                }).growX().space(5f).row()
            }
        }
        modifying = false
    }

    /**
     * Re-syncs every widget from difficultySetting and applies the locks. Parent-condition
     * overrides are written into the setting itself, not only shown.
     */
    fun updateUIElts(){
        widgets?.forEach { con ->
            when (con) {
                is DifficultyElementSelectBox ->{
                    val elt = Difficulty.getElt(con.eltName)
                    // When the parent condition fails, the value is forced to its no-condition
                    // value before updateValue, so the widget shows the forced value. The lock is
                    // set first, since isDisabled resets the label to gray or white and updateValue
                    // then gives an unlocked label its value's colour.
                    val occurency = if(elt?.checkParentCondition() == false) {
                        difficultySetting?.set(con.eltName, elt.valueWhenNoCondition)
                        true
                    }else false
                    con.isDisabled =  elt?.gameMode?.let {
                        it != difficultySetting?.gameMode
                    }?:false || occurency
                    con.updateValue()
                }

                is DifficultyCheckBox -> {
                    val elt = Difficulty.getElt(con.eltName)
                    val occurency = if(elt?.checkParentCondition() == false) {
                        difficultySetting?.set(con.eltName, elt.valueWhenNoCondition)
                        true
                    }else false
                    // Unlike the select box branch, the value is synced first and the lock is
                    // applied afterwards.
                    con.updateValue()
                    // && binds tighter than ||, so the box locks on a failed parent condition, a
                    // game mode mismatch, or in incOnly mode when a Bonus is unchecked or a
                    // Penalty is checked.
                    con.setDisabled(
                        occurency
                                || Difficulty.getElt(con.eltName)?.gameMode?.let {
                            it != difficultySetting?.gameMode
                        }?:false
                                || incOnly && Difficulty.getElt(con.eltName)?.type == DiffiEltType.Bonus
                                && difficultySetting?.get(con.eltName) == false
                                || incOnly && Difficulty.getElt(con.eltName)?.type == DiffiEltType.Penalty
                                && difficultySetting?.get(con.eltName) == true
                    )
                }
                else -> {}
            }
        }
        // Recomputed once after all overrides, since they may change the setting.
        updateAbyssalPoint()
    }
    /**
     * Recomputes the point inside the setting, then shows it; a null setting shows 0.
     */
    fun updateAbyssalPoint(){
        difficultySetting?.computeAbyssPoint()
        abyssPointLabel.setText("${bundle("abyss_point")}: ${difficultySetting?.abyssPoint?:0}")
    }

    /**
     * Layout first, then values, so updateUIElts refreshes the rows that setElts has just placed.
     */
    override fun update() {
        super.update()
        setElts()
        updateUIElts()
    }


    /**
     * Registers widgets in list order, each info button right after its row on a touch-only HUD.
     * The first widget becomes the initial focus only when none is set yet.
     */
    override fun addFocusableActors() {
        widgets?.forEach {
            when(it){
                is DifficultyCheckBox -> {
                    addFocusableActor(it)
                    if (Global.isTouchOnlyHUD()){
                        it.infoButton.addFocusableActor()
                    }
                    if(firstFocuseActor == null){
                        firstFocuseActor = it
                    }
                }
                is DifficultyElementSelectBox -> {
                    addFocusableActor(it)
                    if (Global.isTouchOnlyHUD()){
                        it.infoButton.addFocusableActor()
                    }
                    if(firstFocuseActor == null){
                        firstFocuseActor = it
                    }
                }
            }

        }
    }
}
