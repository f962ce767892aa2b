/*
 * Edits a unit's appearance in a full-screen window through a separate preview model rather than
 * the unit itself. When the window's unit changes, its appearance and fix flags are copied into
 * the preview, and the front and back portraits are bound to the preview. Each OutfitChangeTable
 * gets the current part name and the list of parts allowed for the unit's race and sex. Stepping a
 * table with its arrows rebuilds the preview from the unit and each table's current selection
 * through updateOutfits, and a head change also re-filters the accessory lists. Only the apply
 * button writes the preview back to the unit, and the applied flag makes hideTable ask for
 * confirmation while changes are pending.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.UnitButton
import com.jalnetor.game.UI.myControllerUtils.ControllerCheckBox
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.objName
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager.getBundle
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.ESex
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.UnitModel.UnitTemplate
import com.jalnetor.game.model.UnitModel.UnitTemplate.Outfit.EOutfitType
import com.jalnetor.game.view.UnitView

class UnitCustomizationWindow : BaseWindow(true, true, BaseWindow.EWindowSize.FillScreen) {
    
    /**
     * Preview unit created from the "Human" template at construction; the !! throws if createUnit
     * returns null. All edits go to this model, and the real `unit` only changes in applyChange.
     */
    var unitModelToDisplay: UnitModel = UnitTemplate.createUnit("Human")!!
    /**
     * True when the preview holds nothing unapplied. An arrow that picks a concrete part sets it
     * to false, open() and applyChange() set it back to true, and hideTable() reads it to decide
     * whether to ask before closing.
     */
    var applied = true
    
    /**
     * Two portraits of the preview model, both drawn with the stand and without the HP bar; the
     * second is drawn from behind (drawBack).
     */
    lateinit var potraitTable:PotraitTable
    lateinit var potraitBackTable:PotraitTable
    
    /**
     * Toggle the preview inventory's fixHead, fixUpper and fixLower flags. onUnitChanged and
     * updateOutfits set their boxChecked from the models, so they show model state.
     */
    lateinit var fixHeadCheckBox: ControllerCheckBox
    lateinit var fixUpperCheckBox: ControllerCheckBox
    lateinit var fixLowerCheckBox: ControllerCheckBox
    
    /**
     * One selector per outfit slot. Each holds a part name (content) and the list it cycles
     * (contents), and calls back into this window when stepped.
     */
    lateinit var acc1Table: OutfitChangeTable
    lateinit var acc2Table: OutfitChangeTable
    lateinit var skinTable: OutfitChangeTable
    lateinit var headOutfitTable: OutfitChangeTable
    lateinit var topWareTable: OutfitChangeTable
    lateinit var bottomWareTable: OutfitChangeTable
    
    lateinit var applyChangeButton: TextButton
    
    lateinit var outfitsTable:Table
    lateinit var outfitPane: MyControllerScrollPane
    
    init{
        
        potraitTable = PotraitTable().also{
            it.drawStand = true
            it.drawHp = false
        }
        potraitBackTable = PotraitTable().also{
            it.drawStand = true
            it.drawBack = true
            it.drawHp = false
        }
        
        // The listener flips boxChecked itself on touch down and writes the new value straight
        // into the preview inventory, so the real unit only gets it through applyChange. Hovering
        // shows a 200-wide tooltip on the right, and leaving releases it.
        fixHeadCheckBox = ControllerCheckBox(" " + getBundle("fix_head")).also{cbox->
            cbox.addListener(object : InputListener() {
                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    cbox.boxChecked = !cbox.boxChecked
                    unitModelToDisplay.inventory?.fixHead = cbox.boxChecked
                    Global.ui_stage.focusedActor = cbox
                    return true
                }
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    TooltipManager.setTooltip(cbox, getBundle("fix_head"), null, getBundle("fix_head_desc"), 200f, TooltipManager.EPosition.Right)
                }
                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }
            })
        }
        fixUpperCheckBox = ControllerCheckBox(" " + getBundle("fix_upper")).also{cbox->
            cbox.addListener(object : InputListener() {
                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    cbox.boxChecked = !cbox.boxChecked
                    unitModelToDisplay.inventory?.fixUpper = cbox.boxChecked
                    Global.ui_stage.focusedActor = cbox
                    return true
                }
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    TooltipManager.setTooltip(cbox, getBundle("fix_upper"), null, getBundle("fix_upper_desc"), 200f, TooltipManager.EPosition.Right)
                }
                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }
            })
        }
        fixLowerCheckBox = ControllerCheckBox(" " + getBundle("fix_lower")).also{cbox->
            cbox.addListener(object : InputListener() {
                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    cbox.boxChecked = !cbox.boxChecked
                    unitModelToDisplay.inventory?.fixLower = cbox.boxChecked
                    Global.ui_stage.focusedActor = cbox
                    return true
                }
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    TooltipManager.setTooltip(cbox, getBundle("fix_lower"), null, getBundle("fix_lower_desc"), 200f, TooltipManager.EPosition.Right)
                }
                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    TooltipManager.releaseTooltip()
                }
            })
        }
        
        acc1Table = OutfitChangeTable(EOutfitType.HEAD_ACC1, this)
        acc2Table = OutfitChangeTable(EOutfitType.HEAD_ACC2, this)
        skinTable = OutfitChangeTable(EOutfitType.SKIN, this)
        // Only the head selector has isHead set, so only stepping it re-checks accessory
        // wearability.
        headOutfitTable = OutfitChangeTable(EOutfitType.HEAD, this).also{it.isHead = true}
        topWareTable = OutfitChangeTable(EOutfitType.TOP, this)
        bottomWareTable = OutfitChangeTable(EOutfitType.BOTTOM, this)
    
        // The label is made untouchable so hits resolve to the button itself, where the
        // onTouchDown handler below is attached.
        applyChangeButton = TextButton(getBundle("apply"), Global.assets.uiSkin).also{a->
            a.label.touchable = Touchable.disabled
        }
        outfitsTable = Table()
        // The outfit list scrolls vertically only; setScrollingDisabled(true, false) turns off the
        // horizontal axis.
        outfitPane = outfitsTable.createScrollPane("no-background").also{
            it.setScrollingDisabled(true, false)
        }
        
        tintBackground = true
        val ptb = TintedTable()
        val ptb2 = TintedTable()
        // The tinted frames with the front and back portraits sit in a 75-high row above a dark
        // outlined box that holds the 580-wide scroll pane.
        val tb = Table(Global.assets.uiSkin).also {
            table.add(it).space(10f).grow().row()
            nameLabel.setText("Customization")
            ptb.setBackground(Global.assets.getBackGround("outer_frame0_10patch"))
            ptb.add(potraitTable).size(50f, 70f)
            ptb2.setBackground(Global.assets.getBackGround("outer_frame0_10patch"))
            ptb2.add(potraitBackTable).size(50f, 70f)
            val mtb = Table()
            mtb.add(ptb).pad(10f)
            mtb.add(ptb2).pad(10f)
            it.add(mtb).height(75f).pad(10f).row()
            val b = Table(Global.assets.uiSkin).also {
                it.setBackground("outlined_button_dark_up_10")
                it.add(outfitPane).pad(5f).width(580f).growY()
            }
            it.add(b).pad(5f).grow()
        }
        
        val ot = Table()
        val bt = TintedTable()
        
        // The left column stacks the six selectors in the order skin, acc1, acc2, head, top,
        // bottom, each with its localized label; the 150-wide right column holds the three fix
        // checkboxes.
        with(outfitsTable){
            add(ot).grow()
            add(bt).expandY().pad(10f).width(150f).left()
            ot.apply{
                add().height(5f).row()
                add(skinTable).space(5f).row()
                skinTable.nameLabel.setText(getBundle("skin"))
                add(acc1Table).space(5f).row()
                acc1Table.nameLabel.setText(getBundle("acc1"))
                add(acc2Table).space(5f).row()
                acc2Table.nameLabel.setText(getBundle("acc2"))
                add(headOutfitTable).space(5f).row()
                headOutfitTable.nameLabel.setText(getBundle("head"))
                add(topWareTable).space(5f).row()
                topWareTable.nameLabel.setText(getBundle("top"))
                add(bottomWareTable).space(5f).row()
                bottomWareTable.nameLabel.setText(getBundle("bottom"))
            }
            bt.apply{
                add(fixHeadCheckBox).left().row()
                add(fixUpperCheckBox).left().row()
                add(fixLowerCheckBox).left().row()
            }
        }
        
        // Apply writes the preview back, plays a sound, then calls hideTable(). Since applyChange
        // has just set applied to true, the window closes without the confirmation prompt.
        applyChangeButton.onTouchDown{
            applyChange()
            SoundManager.playSound("positive_blip.wav")
            hideTable()
            true
        }
        // The apply button sits in its own 30-high row under the main content.
        val lb = Table().also{
            table.add(it).expandX().height(30f).space(5f).row()
            it.add(applyChangeButton).size(70f, 25f).space(5f).row()
        }
    
    }
    
    /**
     * With unapplied changes, closing opens the confirm window instead. Its callback calls
     * super.hideTable() directly, which closes the window without copying the preview to the unit.
     */
    override fun hideTable() {
        if (applied) super.hideTable()
        else Windows.confirmWindow.setAndOpenWindow(bundle("need_apply_title_message"), bundle("appearance_not_applied_message"), { super.hideTable() })
    }
    
    /**
     * Resyncs the window to the current unit, with logging paused around the work; a null unit
     * leaves everything as it was.
     */
    override fun onUnitChanged() {
        super.onUnitChanged()
        unit?.also{unit->
            LogManager.stopLogging()
            // The preview takes the unit's appearance and fix flags, with a missing inventory
            // counting as false, and the checkboxes mirror the same values.
            unitModelToDisplay.copyAppearance(unit)
            unitModelToDisplay.inventory?.fixHead = unit.inventory?.fixHead ?: false
            unitModelToDisplay.inventory?.fixUpper = unit.inventory?.fixUpper ?: false
            unitModelToDisplay.inventory?.fixLower = unit.inventory?.fixLower ?: false
    
            fixHeadCheckBox.boxChecked = unit.inventory?.fixHead ?: false
            fixUpperCheckBox.boxChecked = unit.inventory?.fixUpper ?: false
            fixLowerCheckBox.boxChecked = unit.inventory?.fixLower ?: false
            
            // matchView and updateViewUnits bring the preview's view in line before both portraits
            // are pointed at the preview model.
            unitModelToDisplay.matchView()
            (unitModelToDisplay.view as? UnitView)?.updateViewUnits()
            potraitTable.unitModel = unitModelToDisplay
            potraitBackTable.unitModel = unitModelToDisplay
            // Part lists come from outfitsMap under the race name, with "Female" appended for
            // female units. A unit without a race skips all table updates.
            unit.unitRace?.also { race ->
                val outfits = Global.assets.outfitsMap?.getOrNull(if(unit.sex == ESex.Female) race.name + "Female" else race.name)
                if (outfits != null) {
                    // In each pair, content is assigned before contents because the contents
                    // setter uses the current content to find the index or to prepend it. The
                    // other order would match against the previous unit's part.
                    skinTable.content = unit.inventory?.outfits?.get(EOutfitType.SKIN)?.name
                    skinTable.contents = (if(unit.sex == ESex.Female) race.femaleSkins else race.skins)?.map{it.name}?.toTypedArray()
                    headOutfitTable.content = unit.inventory?.outfits?.get(EOutfitType.HEAD)?.name
                    headOutfitTable.contents = outfits.head
                    topWareTable.content = unit.inventory?.outfits?.get(EOutfitType.TOP)?.name
                    topWareTable.contents = outfits.top
                    bottomWareTable.content = unit.inventory?.outfits?.get(EOutfitType.BOTTOM)?.name
                    bottomWareTable.contents = outfits.bottom
                    // If a worn accessory is no longer wearable, updateAccTables has already
                    // removed it from the preview and cleared its table. updateOutfits then
                    // rebuilds the preview from the unit and the tables' new selections.
                    if(updateAccTables(unitModelToDisplay)) updateOutfits()
                }else {
                    // Without a part map the tables still show the current names but get null
                    // lists, so their arrows do nothing. updateAccTables is given the real unit
                    // here; its lookup also finds no map, so it only sets the accessory names and
                    // removes nothing.
                    skinTable.content = unit.inventory?.outfits?.get(EOutfitType.SKIN)?.name
                    skinTable.contents = null
                    headOutfitTable.content = unit.inventory?.outfits?.get(EOutfitType.HEAD)?.name
                    headOutfitTable.contents = null
                    topWareTable.content = unit.inventory?.outfits?.get(EOutfitType.TOP)?.name
                    topWareTable.contents = null
                    bottomWareTable.content = unit.inventory?.outfits?.get(EOutfitType.BOTTOM)?.name
                    bottomWareTable.contents = null
                    updateAccTables(unit)
                }
            }
            LogManager.resumeLogging()
        }
    }
    
    /**
     * Each opening starts in the applied state before the base class opens the window.
     */
    override fun open(): Boolean {
        applied = true
        return super.open()
    }
    
    /** Refreshes the accessory tables; returns true if an accessory that is no longer wearable was removed. */
    fun updateAccTables(unit:UnitModel?):Boolean{
        // Becomes true when either accessory slot held a part that fails isWearable for this unit.
        var absentOutfit = false
        val outfits = unit?.unitRace?.let { race ->
            if (unit.sex == ESex.Female) Global.assets.outfitsMap?.getOrNull(race.name + "Female") else Global.assets.outfitsMap?.getOrNull(race.name)
        }
        // Accessories are checked only when there is both a unit and a part map. For example, a
        // unit wearing an acc1 part that isWearable rejects has it removed, acc1Table shows not
        // assigned, and the method returns true.
        if(unit != null && outfits != null){
            val outfit1 = unit.get(EOutfitType.HEAD_ACC1)
            val outfit2 = unit.get(EOutfitType.HEAD_ACC2)
            if(outfit1 != null){
                if(!outfit1.isWearable(unit)){
                    outfit1.removeOutfit(unit)
                    acc1Table.content = null
                    absentOutfit = true
                }else{
                    acc1Table.content = outfit1.name
                }
            }else{
                acc1Table.content = null
            }
            if(outfit2 != null){
                if(!outfit2.isWearable(unit)){
                    outfit2.removeOutfit(unit)
                    acc2Table.content = null
                    absentOutfit = true
                }else{
                    acc2Table.content = outfit2.name
                }
            }else{
                acc2Table.content = null
            }
            // The accessory lists keep only the names found in headWaresMap whose isWearable
            // accepts this unit; a name missing from the map is dropped.
            acc1Table.contents = outfits.acc1?.filter{Global.assets.headWaresMap?.getOrNull(it)?.isWearable(unit) == true}?.toTypedArray()
            acc2Table.contents = outfits.acc2?.filter{Global.assets.headWaresMap?.getOrNull(it)?.isWearable(unit) == true}?.toTypedArray()
        }else {
            // With no unit or no map, the tables show whatever is worn and the lists are cleared,
            // which makes both accessory selectors inert.
            val outfit1 = unit?.get(EOutfitType.HEAD_ACC1)
            val outfit2 = unit?.get(EOutfitType.HEAD_ACC2)
            acc1Table.content = outfit1?.name
            acc2Table.content = outfit2?.name
            acc1Table.contents = null
            acc2Table.contents = null
        }
        return absentOutfit
    }
    
    /**
     * Copies the preview back onto the window's unit, including the fix flags with false for a
     * missing inventory, then refreshes the unit's view. A null unit leaves only applied set to
     * true.
     */
    fun applyChange(){
        applied = true
        unit?.copyAppearance(unitModelToDisplay)
        unit?.inventory?.fixHead = unitModelToDisplay.inventory?.fixHead ?: false
        unit?.inventory?.fixUpper = unitModelToDisplay.inventory?.fixUpper ?: false
        unit?.inventory?.fixLower = unitModelToDisplay.inventory?.fixLower ?: false
        (unit?.view as? UnitView)?.updateViewUnits()
    }
    
    /**
     * Rebuilds the preview from scratch on each step: it recopies the real unit's appearance and
     * then lays each selector's choice over it, so choices are not stacked on earlier preview
     * states. The skin is picked by skinTable.index from the race's skin list for the unit's sex,
     * and an index of -1 leaves the copied skin.
     */
    fun updateOutfits(){
        LogManager.stopLogging()
        unit?.also{
            it.unitRace?.also{race->
                unitModelToDisplay.copyAppearance(it)
                
                (if(it.sex == ESex.Female) race.femaleSkins else race.skins)?.getOrNull(skinTable.index)?.setOutfit(unitModelToDisplay)
                
                // For each slot, a non-null content puts that named part on the preview, and null
                // removes whatever part of that type the preview wears. A name not found in its
                // map changes nothing.
                val bottomName = bottomWareTable.content
                if(bottomName != null){
                    Global.assets.bottomWaresMap.getOrNull(bottomName)?.setOutfit(unitModelToDisplay)
                }else{
                    unitModelToDisplay.inventory?.outfits?.getOrNull(EOutfitType.BOTTOM)?.removeOutfit(unitModelToDisplay)
                }
                val topName = topWareTable.content
                if(topName != null){
                    Global.assets.topWaresMap.getOrNull(topName)?.setOutfit(unitModelToDisplay)
                }else{
                    unitModelToDisplay.inventory?.outfits?.getOrNull(EOutfitType.TOP)?.removeOutfit(unitModelToDisplay)
                }
                val headOutfitName = headOutfitTable.content
                if(headOutfitName != null){
                    Global.assets.headWaresMap.getOrNull(headOutfitName)?.setOutfit(unitModelToDisplay)
                }else{
                    unitModelToDisplay.inventory?.outfits?.getOrNull(EOutfitType.HEAD)?.removeOutfit(unitModelToDisplay)
                }
    
                // Accessories are applied after the head outfit, with acc2 before acc1.
                val acc2Name = acc2Table.content
                if(acc2Name != null){
                    Global.assets.headWaresMap.getOrNull(acc2Name)?.setOutfit(unitModelToDisplay)
                }else{
                    unitModelToDisplay.inventory?.outfits?.getOrNull(EOutfitType.HEAD_ACC2)?.removeOutfit(unitModelToDisplay)
                }
                val acc1Name = acc1Table.content
                if(acc1Name != null){
                    Global.assets.headWaresMap.getOrNull(acc1Name)?.setOutfit(unitModelToDisplay)
                }else{
                    unitModelToDisplay.inventory?.outfits?.getOrNull(EOutfitType.HEAD_ACC1)?.removeOutfit(unitModelToDisplay)
                }
                (unitModelToDisplay.view as? UnitView)?.updateViewUnits()
                // Reassigning the unit model refreshes both portraits to the rebuilt preview.
                potraitTable.unitModel = unitModelToDisplay
                potraitBackTable.unitModel = unitModelToDisplay
            }
        }
        // The checkboxes are resynced from the preview even when the unit or its race is null.
        fixHeadCheckBox.boxChecked = unitModelToDisplay.inventory?.fixHead ?: false
        fixUpperCheckBox.boxChecked = unitModelToDisplay.inventory?.fixUpper ?: false
        fixLowerCheckBox.boxChecked = unitModelToDisplay.inventory?.fixLower ?: false
        LogManager.resumeLogging()
    }
    
    /**
     * Registers each selector's two arrows, the three checkboxes and the apply button for focus
     * navigation, and gives the apply button first focus.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        acc1Table.addFocusableActors()
        acc2Table.addFocusableActors()
        skinTable.addFocusableActors()
        headOutfitTable.addFocusableActors()
        topWareTable.addFocusableActors()
        bottomWareTable.addFocusableActors()
        addFocusableActor(fixHeadCheckBox)
        addFocusableActor(fixUpperCheckBox)
        addFocusableActor(fixLowerCheckBox)
        addFocusableActor(applyChangeButton)
        firstFocuseActor = applyChangeButton
    }
    
    /**
     * A row with a label, left and right arrows, and the chosen part's name for one outfit type.
     * The arrows step through the contents list and trigger the parent window's preview rebuild.
     */
    class OutfitChangeTable(var outfitType: EOutfitType, var parentWindow:UnitCustomizationWindow): TintedTable(){
        lateinit var nameLabel: Label
        lateinit var prevButton: UnitButton
        lateinit var nextButton: UnitButton
        lateinit var partNameLabel: Label
        /**
         * Position in contents. It is -1 when nothing in the list is selected, and equal to
         * contents.size while stepping through the not-assigned slot.
         */
        var index = -1
        /**
         * Setting content only updates the shown name, using objName for a part; it does not move
         * index.
         */
        var content:String? = null
            set(value) {
                field = value
                if(value != null){
                    // A null content shows the localized "not assigned" text.
                    partNameLabel.setText(value.objName())
                }else{
                    partNameLabel.setText(bundle("not_assigned"))
                }
            }
        // The current content is kept selectable by prepending it when it is not among the new contents.
        var contents:Array<String>? = null
            set(value) {
                // A null or empty list is stored as null with index -1, which makes next() and
                // prev() do nothing.
                if(value == null || value.isEmpty()) { field = null; index = -1 }
                else{
                    val cnt = content
                    if(cnt != null){
                        // Example: content "Cap" with the new list ["Hat","Cap"] keeps the list
                        // and sets index 1. With ["Hat","Hood"], the list becomes
                        // ["Cap","Hat","Hood"] and index 0.
                        val i = value.indexOf(cnt)
                        if(i >= 0){
                            index = i
                            field = value
                        }else{
                            field = arrayOf(cnt, *value)
                            index = 0
                        }
                    }else{
                        // With no current part the index starts at -1, so the first next() lands
                        // on entry 0.
                        index = -1
                        field = value
                    }
                }
        }
        /**
         * Set only on the head selector; it makes stepping also refresh the accessory tables.
         */
        var isHead = false
        
        init{
            nameLabel = Label("", Global.assets.uiSkin)
            prevButton = UnitButton("button_arrow_left", "small", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
            nextButton = UnitButton("button_arrow_right", "small", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
            // The "??" placeholder is replaced as soon as content is assigned, and long names are
            // cut with "..".
            partNameLabel = Label("??", Global.assets.uiSkin).also{
                it.setEllipsis("..")
            }
            index = -1
            add(nameLabel).width(70f).spaceRight(10f).spaceLeft(10f).padLeft(5f)
            add(prevButton).size(26f)
            add(partNameLabel).width(120f).also{
                partNameLabel.setAlignment(Align.center)
            }
            add(nextButton).size(26f)
    
            prevButton.onTouchDown{
                prev()
                true
            }
            nextButton.onTouchDown{
                next()
                true
            }
        }
    
        /**
         * Called from the window's addFocusableActors so the arrows join the window's focus
         * navigation.
         */
        fun addFocusableActors(){
            parentWindow.addFocusableActor(prevButton)
            parentWindow.addFocusableActor(nextButton)
        }
        
        // Cycles through the contents plus one extra "not assigned" slot.
        fun next(){
            val contentsR = contents
            // outfitType.fix runs on the preview before the contents check, so it runs even when
            // the list is empty.
            outfitType.fix(parentWindow.unitModelToDisplay)
            if(contentsR != null && contentsR.isNotEmpty()) {
                // With n entries there are n+1 positions, the last one meaning not assigned.
                // Example with n = 3: index 2 steps to 3 and clears content, 3 steps to 0, and -1
                // steps to 0.
                index = (index + 1) % (contentsR.size + 1)
                // Only picking a real entry marks the window as unapplied.
                if(index >= contentsR.size || index < 0) {
                    content = null
                }else {
                    content = contentsR[index]
                    parentWindow.applied = false
                }
                
                // The preview is rebuilt after content changes, since updateOutfits reads every
                // selector's content.
                parentWindow.updateOutfits()
                
                // A head change can make accessories unwearable. If updateAccTables removes one,
                // the preview is rebuilt a second time without it.
                if(isHead){
                    if(parentWindow.updateAccTables(parentWindow.unitModelToDisplay)){
                        parentWindow.updateOutfits()
                    }
                }
            }
        }
        
        fun prev(){
            val contentsR = contents
            outfitType.fix(parentWindow.unitModelToDisplay)
            if(contentsR != null && contentsR.isNotEmpty()) {
                // Adding contents.size steps back by one modulo n+1 while keeping the value
                // non-negative. Example with n = 3: 0 goes to 3 (not assigned), 3 goes to 2, and
                // -1 goes to 2.
                index = (index + contentsR.size) % (contentsR.size + 1)
                if(index >= contentsR.size || index < 0) {
                    content = null
                }else {
                    content = contentsR[index]
                    parentWindow.applied = false
                }
    
                parentWindow.updateOutfits()
    
                if(isHead){
                    if(parentWindow.updateAccTables(parentWindow.unitModelToDisplay)){
                        parentWindow.updateOutfits()
                    }
                }
            }
        }
        
    }

}
