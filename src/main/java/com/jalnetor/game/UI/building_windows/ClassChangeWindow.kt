/*
 * A building window where the selected unit changes its main class or race, picks or replaces a
 * sub class, or is reborn into a starting class. Three tab buttons, or the MENU_NEXT and MENU_PREV
 * inputs, set classChangeType and call update(), which rebuilds the row of ClassInfoButton
 * portraits from a list of ClassConstraint entries. Touching an unlocked portrait stores its
 * template name in nameToChange and fills classInfoTable. The change button checks that name
 * against the unit, then either waits for an 800 ms hold or applies the change at once, and
 * afterwards uses the building and calls update(). update() clears nameToChange, so every rebuild
 * needs a fresh pick.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.ClassInfoButton
import com.jalnetor.game.UI.ClassInfoTable
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.setHotKey
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.isChangeableClass
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.UnitModel.Race
import com.jalnetor.game.model.UnitModel.UnitClass
import com.jalnetor.game.model.UnitModel.UnitTemplate.ClassConstraint
import com.jalnetor.game.stats.EStat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class ClassChangeWindow() : BuildingWindow(true, true , BaseWindow.EWindowSize.Normal, BaseWindow.EWindowPosition.Center){
    /**
     * Template name taken from the last touched unlocked portrait. While it is null the change
     * button only shows the "select a class first" message. Both update() and the hold coroutine
     * read or reset it.
     */
    var nameToChange : String? = null
    /**
     * Holds classInnerTable and sits inside classPane. update() empties and refills both tables on
     * every rebuild.
     */
    var classTable = Table()
    var classInnerTable = Table()
    var leftTable = Table(Global.assets.uiSkin)
    var classInfoTable = ClassInfoTable()

    /**
     * Mirrors the portraits added to classInnerTable, in the same order. addFocusableActors walks
     * it for controller focus, and its first entry gets the first focus.
     */
    var classButtons = arrayListOf<ClassInfoButton>()

    lateinit var classPane: MyControllerScrollPane
    /**
     * The active tab. It picks the constraint list, the change button text and which unit check
     * guards the change. open() resets it to MAIN_CLASS.
     */
    lateinit var classChangeType: ClassChangeType
    lateinit var classInfoPane: MyControllerScrollPane
    lateinit var classChangeButton: TextButton
    lateinit var rightTable: TintedTable
    lateinit var classInnerLabel: Label
    lateinit var infoTitle: BaseWindow.UnderlinedLabel
    lateinit var infoLabel: Label

    lateinit var mainClassButton : ClassTypeButton
    lateinit var subClassButton : ClassTypeButton
    lateinit var rebirthButton : ClassTypeButton
    lateinit var buttonInnerTable : Table

    /**
     * Declaration order matters because shiftType cycles tabs by ordinal: MAIN_CLASS is 0,
     * SUB_CLASS is 1, REBIRTH is 2.
     */
    enum class ClassChangeType{ MAIN_CLASS, SUB_CLASS, REBIRTH}
    init{
        // How long the change button must be held. The progress shown is elapsed time divided by
        // this value, so after 400 ms it reads 0.5 and at 800 ms the change fires.
        val delayMillis = 800L

        classPane = createScrollPane(classTable, "no-background")
        // Horizontal scrolling stays on and vertical scrolling is off, so a long list of portraits
        // scrolls sideways in the 90 px high strip.
        classPane.setScrollingDisabled(false, true)
        classChangeType = ClassChangeType.MAIN_CLASS

        classInfoPane = createScrollPane(classInfoTable, "no-background")
        // The info pane is the reverse: it scrolls only vertically, so long class descriptions
        // wrap within the 290 px column.
        classInfoPane.setScrollingDisabled(true, false)

        classChangeButton = TextButton(I18NManager.getBundle("change_class_button"), Global.assets.uiSkin, "text_large")
        // The label ignores touches, so a hit on the text falls through to the TextButton and
        // reaches the press listener added below.
        classChangeButton.label.touchable = Touchable.disabled
        classChangeButton.setHotKey(GameInput.END)

        rightTable = TintedTable()
        classInnerLabel = Label("", Global.assets.uiSkin)
        classInnerLabel.setWrap(true)
        infoTitle = BaseWindow.UnderlinedLabel("", BaseWindow.EFontSize.Medium)
        infoLabel = Label("", Global.assets.uiSkin)
        infoLabel.setWrap(true)

        mainClassButton = ClassTypeButton(ClassChangeType.MAIN_CLASS, this)
        // Each tab listens on its label, not on the whole button. The handler switches the type
        // and rebuilds, and returning true consumes the touch.
        mainClassButton.label.onTouchDown {
            classChangeType = ClassChangeType.MAIN_CLASS
            update()
            true
        }
        subClassButton = ClassTypeButton(ClassChangeType.SUB_CLASS, this)
        subClassButton.label.onTouchDown {
            classChangeType = ClassChangeType.SUB_CLASS
            update()
            true
        }

        rebirthButton = ClassTypeButton(ClassChangeType.REBIRTH, this)
        rebirthButton.label.onTouchDown {
            classChangeType = ClassChangeType.REBIRTH
            update()
            true
        }

        buttonInnerTable = Table()


        this.hotKeyInfoTableY = 20f
        charChangeTable.addNextPrevButton()
        setPrimaryScrollPane(classInfoPane)
        nameLabel.setText(I18NManager.getBundle("altar_of_promotion"))
        descLabel.setText(I18NManager.getObjDesc("altar_of_promotion"))
        addNameTableCenter()

        val innerTable = Table()
        table.add(innerTable).grow()
        // Left column: character switcher, tab strip, portrait strip and change button. Right
        // column: a fixed 290x280 info pane.
        innerTable.add(leftTable).width(290f).grow().pad(10f).grow()
        innerTable.add(rightTable).size(290f, 280f).pad(10f).row()

        leftTable.add(charChangeTable).pad(2f).width(275f).height(65f).row()
        val classTableCell = TintedTable(); classTableCell.add(classPane).height(90f).growX()
        val buttonCell = Table(Global.assets.uiSkin); buttonCell.background = Global.assets.underlineBackGround; buttonCell.add().growX(); buttonCell.add(buttonInnerTable)
        buttonInnerTable.add(mainClassButton).size(45f).pad(3f).padTop(0f)
        buttonInnerTable.add(subClassButton).size(45f).pad(3f).padTop(0f)
        buttonInnerTable.add(rebirthButton).size(45f).pad(3f).padTop(0f)
        // prevLabel and nextLabel are added as free actors rather than table cells, so the table
        // does not lay them out; validate() places them beside the tabs.
        buttonInnerTable.addActor(prevLabel)
        buttonInnerTable.addActor(nextLabel)

        leftTable.add(buttonCell).height(45f).pad(5f).growX().row()
        leftTable.add(classTableCell).size(280f, 95f).pad(2f).padTop(0f).expand().top().row()
        rightTable.add(classInfoPane).grow().pad(5f).row();

        classTableCell.background = Global.assets.innerFrameBackground
        rightTable.background = Global.assets.concaveBackground
        val bottomTable = Table()
        table.add(bottomTable).colspan(2)
        leftTable.add(classChangeButton).pad(5f).growX().height(40f).row()

        var buttonHotKeyActor: HotKeyActor? = null
        // Finds the first HotKeyActor child of the change button and marks it for long press.
        for (actor in classChangeButton.children){
            if(actor is HotKeyActor){
                buttonHotKeyActor = actor
                break
            }
        }
        buttonHotKeyActor?.longPress = true
        // Captured state shared by the listener and the hold coroutine. soundPlayed limits the
        // hover sound to once per entry. buttonPressed is the flag the coroutine polls; exit and
        // touchUp clear it, which cancels a hold in progress.
        var soundPlayed = false
        var buttonPressed = false
        val listener3: InputListener = object : InputListener() {

            override fun enter(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                fromActor: Actor?
            ) {
                // The hover sound plays once per entry and is rearmed only by exit.
                if (!soundPlayed) {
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
                // In info mode the touch is consumed and nothing changes.
                if (Global.infoMode) {
                    return true
                } else {
                    // the change has to be held down unless long press is turned off in the settings
                    val longPressAble = Settings.setting?.longPress ?: true
                    if (classChangeButton !is Button || !classChangeButton.isDisabled()) {
                        if (longPressAble) {
                            // Pre-check before any hold starts. No name, or a unit that fails the
                            // type-specific check, ends the touch without starting the coroutine.
                            // A null unit also fails, because the safe call yields null, which is
                            // not true.
                            val name = nameToChange
                            if(name == null) {
                                MessageManager.showBigMessage(bundle("select_a_class_first_message"), 2f)
                                return true
                            }
                            when(classChangeType){
                                ClassChangeType.REBIRTH ->{
                                    if(unit?.isRebirthableTo(name, true) != true) return true

                                }
                                ClassChangeType.SUB_CLASS ->{
                                    if(unit?.isSubClassChangeable(name, true) != true) return true
                                }
                                else ->{
                                    if(unit?.isUnitClassChangeable(name, true) != true) return true
                                }
                            }
                            // The flag is set only after the checks pass, so the coroutine's loop
                            // only keeps running for a valid pick that is still held.
                            buttonPressed = true
                            // The HotKeyActor is looked up again on every press, and the coroutine
                            // drives its progress bar.
                            var hotKeyActor: HotKeyActor? = null
                            for (actor in classChangeButton.children){
                                if(actor is HotKeyActor){
                                    hotKeyActor = actor
                                    break
                                }
                            }
                            // The hold is measured from this single timestamp, not by adding up
                            // the 25 ms delays, so a slow frame cannot stretch the hold.
                            val currentTime = System.currentTimeMillis()
                            // Polls every 25 ms. While the button stays clickable and pressed it
                            // updates progress and exits the loop once 800 ms have passed. A
                            // release, an exit or the button turning unclickable sets cancel and
                            // zeroes progress. For example, a release at 300 ms leaves progress
                            // near 0.375, and the next tick cancels.
                            KtxAsync.launch(handler) {
                                var elapsedTime = 0L
                                var cancel = false
                                delay(25)
                                while (true) {
                                    if (classChangeButton.isClickable() && buttonPressed) {
                                        elapsedTime =
                                            System.currentTimeMillis() - currentTime
                                        hotKeyActor?.progress = elapsedTime.toFloat() / delayMillis
                                        if (elapsedTime < delayMillis) delay(25)
                                        else break
                                    } else {
                                        cancel = true
                                        hotKeyActor?.progress = 0.0f
                                        break
                                    }
                                }
                                // Only a completed hold reaches this block. Progress resets and
                                // the confirm sound plays before the change is applied.
                                if (!cancel) {
                                    hotKeyActor?.progress = 0.0f
                                    SoundManager.playSound("button_click2.wav")
                                    // nameToChange is read again because an update() during the
                                    // hold can clear it. In that case the coroutine ends with no
                                    // change and no message.
                                    val changeName = nameToChange ?: return@launch
                                    // The unit is checked again, without the flag used in the
                                    // pre-check, before anything is applied. A name found in the
                                    // class map changes the class and one found in the race map
                                    // changes the race. useBuilding and the success message run
                                    // whenever the check passes, even if the name is in neither
                                    // map.
                                    when(classChangeType){
                                        ClassChangeType.MAIN_CLASS ->{
                                            if(unit?.isUnitClassChangeable(changeName) == true){
                                                if(Global.assets.unitClassMap.containsKey(changeName)) {
                                                    unit?.changeClass(changeName)
                                                    unit?.matchView()
                                                }
                                                else if(Global.assets.unitRaceMap.containsKey(changeName)) {
                                                    unit?.changeRace(changeName)
                                                    unit?.matchView()
                                                }
                                                building?.useBuilding()
                                                MessageManager.showBigMessage(I18NManager.getBundle("class_changed_to_message", I18NManager.getObjName(changeName)), type = MessageManager.EMessageType.Positive)
                                                update()
                                            }
                                        }
                                        // The sub class is set only when the name is a known
                                        // class. The building is still used once the check passes.
                                        ClassChangeType.SUB_CLASS ->{
                                            if(unit?.isSubClassChangeable(changeName) == true){
                                                if(Global.assets.unitClassMap.containsKey(changeName)) {
                                                    unit?.changeSubClass(changeName)
                                                    unit?.matchView()
                                                }
                                                building?.useBuilding()
                                                MessageManager.showBigMessage(I18NManager.getBundle("class_changed_to_message", I18NManager.getObjName(changeName)), type = MessageManager.EMessageType.Positive)
                                                update()
                                            }
                                        }
                                        // Rebirth here is gated on CLASSLVL being at least 5, not
                                        // on isRebirthableTo. For example, CLASSLVL 4 shows the
                                        // negative "not enough class level" message and changes
                                        // nothing, while 5 or more rebirths the unit, uses the
                                        // building and refreshes the view.
                                        ClassChangeType.REBIRTH ->{
                                            if((unit?.get(EStat.CLASSLVL) ?: 0) >= 5) {
                                                unit?.rebirthClass(changeName)
                                                building?.useBuilding()
                                                unit?.matchView()
                                                MessageManager.showBigMessage(
                                                    I18NManager.getBundle(
                                                        "class_changed_to_message",
                                                        I18NManager.getObjName(changeName)
                                                    ), type = MessageManager.EMessageType.Positive
                                                )
                                                update()
                                            }
                                            else{
                                                MessageManager.showBigMessage(bundle("not_enough_class_level_msg"), type = MessageManager.EMessageType.Negative)
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // With long press turned off, the confirm sound plays before
                            // validation. The same checks and the same apply logic as the
                            // coroutine then run at once.
                            SoundManager.playSound("button_click2.wav")
                            val name = nameToChange
                            if(name == null) {
                                MessageManager.showBigMessage(bundle("select_a_class_first_message"), 2f)
                                return true
                            }
                            when(classChangeType){
                                ClassChangeType.REBIRTH ->{
                                    if(unit?.isRebirthableTo(name, true) != true) return true
                                }
                                ClassChangeType.SUB_CLASS ->{
                                    if(unit?.isSubClassChangeable(name, true) != true) return true
                                }
                                else ->{
                                    if(unit?.isUnitClassChangeable(name, true) != true) return true
                                }
                            }
                            // Mirrors the coroutine's apply branches step for step, so any change
                            // to one path must be copied to the other.
                            when(classChangeType){
                                ClassChangeType.MAIN_CLASS ->{
                                    if(unit?.isUnitClassChangeable(name) == true){
                                        if(Global.assets.unitClassMap.containsKey(name)) {
                                            unit?.changeClass(name)
                                            unit?.matchView()
                                        }
                                        else if(Global.assets.unitRaceMap.containsKey(name)) {
                                            unit?.changeRace(name)
                                            unit?.matchView()
                                        }
                                        building?.useBuilding()
                                        MessageManager.showBigMessage(I18NManager.getBundle("class_changed_to_message", I18NManager.getObjName(name)), type = MessageManager.EMessageType.Positive)
                                        update()
                                    }
                                }
                                ClassChangeType.SUB_CLASS ->{
                                    if(unit?.isSubClassChangeable(name) == true){
                                        if(Global.assets.unitClassMap.containsKey(name)) {
                                            unit?.changeSubClass(name)
                                            unit?.matchView()
                                        }
                                        building?.useBuilding()
                                        MessageManager.showBigMessage(I18NManager.getBundle("class_changed_to_message", I18NManager.getObjName(name)), type = MessageManager.EMessageType.Positive)
                                        update()
                                    }
                                }
                                ClassChangeType.REBIRTH ->{
                                    if((unit?.get(EStat.CLASSLVL) ?: 0) >= 5) {
                                        unit?.rebirthClass(name)
                                        building?.useBuilding()
                                        unit?.matchView()
                                        MessageManager.showBigMessage(I18NManager.getBundle("class_changed_to_message", I18NManager.getObjName(name)), type = MessageManager.EMessageType.Positive)
                                        update()
                                    }
                                    else{
                                        MessageManager.showBigMessage(bundle("not_enough_class_level_msg"), type = MessageManager.EMessageType.Negative)
                                    }
                                }
                            }
                        }
                    }
                }
                // Every touch on the change button is consumed, whether or not a change happened.
                return true
            }
        }
        classChangeButton.addListener(listener3)
        enrollLongPressHotKey(GameInput.MENU_PROCEED, classChangeButton)
    }

    /**
     * All three tabs are unpressed first, then the active one is highlighted. unPress recomputes
     * each tab's colour from the unit's current eligibility, so this also refreshes the grey state
     * after a class change.
     */
    fun setType(type : ClassChangeType){
        mainClassButton.unPress()
        subClassButton.unPress()
        rebirthButton.unPress()
        when(type){
            ClassChangeType.MAIN_CLASS ->{
                mainClassButton.press()
            }
            ClassChangeType.SUB_CLASS ->{
                subClassButton.press()
            }
            ClassChangeType.REBIRTH ->{
                rebirthButton.press()
            }
        }
    }

    /**
     * Returns the 15 fixed starting classes, each needing level 5. The unit's original class,
     * taken as the first key its classHistory yields, is put at the front if it is not already
     * listed. For example, a history starting with "Squire" leaves the list unchanged, while one
     * starting with a class outside the list gives 16 entries with that class first.
     */
    fun getRebirthClasses(unit : UnitModel?): ArrayList<ClassConstraint> {
        val rebirthClasses = arrayListOf(
            ClassConstraint().apply {
                className = "NoviceWarrior"
                minLevel = 5
            },
            ClassConstraint().apply {
                className = "Squire"
                minLevel = 5
            },
            ClassConstraint().apply {
                className = "Brawler"
                minLevel = 5
            },
            ClassConstraint().apply {
                className = "NoviceArcher"
                minLevel = 5
            },
            ClassConstraint().apply {
                className = "Thief"
                minLevel = 5
            },
            ClassConstraint().apply {
                className = "Apprentice"
                minLevel = 5
            },
            ClassConstraint().apply {
                className = "ApprenticeOfFire"
                minLevel = 5
            },
            ClassConstraint().apply {
                className = "ApprenticeOfIce"
                minLevel = 5
            },
            ClassConstraint().apply {
                className = "ApprenticeOfLightning"
                minLevel = 5
            },
            ClassConstraint().apply {
                className = "Acolyte"
                minLevel = 5
            },
            ClassConstraint().apply {
                className = "DarkAcolyte"
                minLevel = 5
            },
            ClassConstraint().apply {
                className = "AcolyteOfDeath"
                minLevel = 5
            },
            ClassConstraint().apply {
                className = "NaturesDisciple"
                minLevel = 5
            },
            ClassConstraint().apply {
                className = "ApprenticeOfNature"
                minLevel = 5
            },
            ClassConstraint().apply {
                className = "Mechanic"
                minLevel = 5
            }
        )

        // With no unit or no history this is null, and the fixed list is returned as it is.
        val originalClass = unit?.classHistory?.keys?.first()
        var constraintExists = false
        if(originalClass != null) {
            for (classConstraint in rebirthClasses) {
                if (classConstraint.className == originalClass) {
                    constraintExists = true
                }
            }
            if (!constraintExists) {
                rebirthClasses.add(0, ClassConstraint().apply {
                    className = originalClass
                    minLevel = 5
                })
            }
        }
        return rebirthClasses
    }

    /**
     * The same 15 starting classes with no level requirement, minus whichever one matches the
     * window unit's current main class. For example, a Thief unit gets 14 entries. With no unit,
     * every name differs from null and all 15 are kept.
     */
    fun getSubClasses(): List<ClassConstraint> {
        val changeableSubClasses = arrayOf(
            ClassConstraint().apply {
                className = "NoviceWarrior"
                minLevel = 0
            },
            ClassConstraint().apply {
                className = "Squire"
                minLevel = 0
            },
            ClassConstraint().apply {
                className = "Brawler"
                minLevel = 0
            },
            ClassConstraint().apply {
                className = "NoviceArcher"
                minLevel = 0
            },
            ClassConstraint().apply {
                className = "Thief"
                minLevel = 0
            },
            ClassConstraint().apply {
                className = "Apprentice"
                minLevel = 0
            },
            ClassConstraint().apply {
                className = "ApprenticeOfFire"
                minLevel = 0
            },
            ClassConstraint().apply {
                className = "ApprenticeOfIce"
                minLevel = 0
            },
            ClassConstraint().apply {
                className = "ApprenticeOfLightning"
                minLevel = 0
            },
            ClassConstraint().apply {
                className = "Acolyte"
                minLevel = 0
            },
            ClassConstraint().apply {
                className = "DarkAcolyte"
                minLevel = 0
            },
            ClassConstraint().apply {
                className = "AcolyteOfDeath"
                minLevel = 0
            },
            ClassConstraint().apply {
                className = "NaturesDisciple"
                minLevel = 0
            },
            ClassConstraint().apply {
                className = "ApprenticeOfNature"
                minLevel = 0
            },
            ClassConstraint().apply {
                className = "Mechanic"
                minLevel = 0
            }
        )
        val actualSubClass : ArrayList<ClassConstraint> = arrayListOf()
        for(classConstraint in changeableSubClasses){
            if(classConstraint.className != unit?.className){
                actualSubClass.add(classConstraint)
            }
        }
        return actualSubClass.toMutableList()
    }

    /**
     * Order matters: super.update() runs first, then setType refreshes the tab colours, and only
     * with a unit is the list rebuilt. nameToChange is cleared on every rebuild, including the one
     * that follows a successful change, so the player must pick again.
     */
    override fun update() {
        super.update()
        setType(classChangeType)
        unit?.let { unit ->
            nameToChange = null
            charChangeTable.update()
            classTable.clear()
            classInnerTable.clear()
            classButtons.clear()
            classInfoTable.clearInfo()

            var classConstraintArray: List<ClassConstraint>? = null
            when(classChangeType){
                ClassChangeType.MAIN_CLASS ->{
                    classChangeButton.setText(bundle("change_class_button"))
                    classInfoTable.innerTable.add(infoTitle).row()
                    classInfoTable.innerTable.add(infoLabel).width(200f).pad(10f).row()
                    infoTitle.text = bundle("class_change")
                    infoLabel.setText(bundle("class_change_desc"))
                    // Uses the class's changeable list, or the race's list when the unit has no
                    // class.
                    classConstraintArray = unit.unitClass?.changeableClasses
                        ?: unit.unitRace?.changeableClasses
                }
                ClassChangeType.SUB_CLASS ->{
                    // Adds the SUB_CLASSLVL stat if it is missing, before the portrait tooltips
                    // read it.
                    if (unit.getStat(EStat.SUB_CLASSLVL) == null) unit.addSubClassLVLStat()
                    classChangeButton.setText(bundle("change_sub_class_button"))
                    classInfoTable.innerTable.add(infoTitle).row()
                    classInfoTable.innerTable.add(infoLabel).width(200f).pad(10f).row()
                    infoTitle.text = bundle("sub_class")
                    infoLabel.setText(bundle("sub_class_desc"))
                    // An eligible unit with a sub class gets that sub class's changeable list, and
                    // one without gets the full starter list from getSubClasses. An ineligible
                    // unit gets a requirements message and a null list, so no portraits are built.
                    classConstraintArray = if(unit.canHaveSubClass()) {
                        if (unit.subClass != null)
                            unit.subClass?.changeableClasses
                        else
                            getSubClasses()
                    }
                    else {
                        classInnerLabel.setText(bundle("subclass_requirements_message"))
                        classInnerTable.add(classInnerLabel).width(200f)
                        null
                    }
                }
                ClassChangeType.REBIRTH ->{
                    classChangeButton.setText(bundle("rebirth"))
                    classInfoTable.innerTable.add(infoTitle).row()
                    classInfoTable.innerTable.add(infoLabel).width(200f).pad(10f).row()
                    infoTitle.text = bundle("rebirth")
                    infoLabel.setText(bundle("rebirth_desc"))
                    // Rebirth also shows a requirements message with no portraits when the unit is
                    // not rebirthable.
                    classConstraintArray = if(unit.isRebirthable()) {
                        getRebirthClasses(unit)
                    } else {
                        classInnerLabel.setText(bundle("rebirth_requirements_message"))
                        classInnerTable.add(classInnerLabel).width(200f)
                        null
                    }
                }
            }
            // Each constraint is resolved to a template by name, and unknown names are skipped.
            // Races are always shown. Classes are shown only if isChangeableClass accepts them for
            // the unit's race and sex. The portrait mixes the template with the unit's current
            // identity: a class template is paired with the unit's race, and a race template with
            // the unit's class.
            if(classConstraintArray != null) {
                for (classConstraint in classConstraintArray) {
                    val classTemplate = Global.assets.getUnitTemplate(classConstraint.className)
                    val classIsNamed = classTemplate is UnitClass
                    val unitClassName: String? =
                        if (classIsNamed) (classTemplate as UnitClass).name else unit.className
                    val raceIsNamed = classTemplate is Race
                    val unitRaceName: String? =
                        if (raceIsNamed) (classTemplate as Race).name else unit.raceName
                    val minLevel = classConstraint.minLevel
                    if (classTemplate != null) {
                        if (raceIsNamed || (classIsNamed &&
                                    isChangeableClass(
                                        unit.unitRace,
                                        classTemplate as UnitClass,
                                        unit.sex
                                    ))
                        ) {
                            // Races always count as unlocked. A class counts as unlocked only when
                            // Global.mpm reports it so, and a null mpm means locked. Locked
                            // portraits are still shown.
                            val isUnlocked =
                                if (classIsNamed) Global.mpm?.isClassUnlocked(classConstraint.className) ?: false else true
                            // This only dims the portrait. A dimmed but unlocked portrait can
                            // still be selected, and the change button's check then rejects it.
                            val isChangeable = when(classChangeType){
                                ClassChangeType.SUB_CLASS -> unit.isSubClassChangeable(classTemplate.name, false)
                                ClassChangeType.REBIRTH -> unit.isRebirthableTo(classTemplate.name, false)
                                else -> unit.isUnitClassChangeable(classTemplate.name, false)
                            }
                            var newClattr = ClassInfoButton();
                            newClattr.potrait.dimmed = !isChangeable
                            newClattr.setUnit(
                                minLevel,
                                Global.assets.getClassArcheoType(
                                    null,
                                    unitRaceName,
                                    unitClassName,
                                    unit.sex
                                ),
                                isUnlocked,
                                null,
                                !raceIsNamed
                            )

                            newClattr.addListener(object : ClickListener() {

                                override fun enter(
                                    event: InputEvent?,
                                    x: Float,
                                    y: Float,
                                    pointer: Int,
                                    fromActor: Actor?
                                ) {
                                    // The tooltip shows the required level beside the unit's
                                    // current level. That level comes from SUB_CLASSLVL on the sub
                                    // class tab and from CLASSLVL otherwise. Race templates use
                                    // the plain level wording, classes use the class level
                                    // wording, and locked entries show only the not-unlocked
                                    // message.
                                    super.enter(event, x, y, pointer, fromActor)
                                    if (isUnlocked) {
                                        if (classTemplate is Race) {
                                            TooltipManager.setTooltip(
                                                newClattr, null, null,
                                                I18NManager.getBundle("required_level") + ": " + minLevel + " \n" + I18NManager.getBundle(
                                                    "current_level"
                                                ) + ": " + unit.get(if(classChangeType == ClassChangeType.SUB_CLASS) EStat.SUB_CLASSLVL else EStat.CLASSLVL),
                                                100f,
                                                TooltipManager.EPosition.Down
                                            )
                                        }
                                        else
                                            TooltipManager.setTooltip(
                                                newClattr, null, null,
                                                I18NManager.getBundle("required_class_level") + ": " + minLevel + " \n" + I18NManager.getBundle(
                                                    "current_class_level"
                                                ) + ": " + unit.get(if(classChangeType == ClassChangeType.SUB_CLASS) EStat.SUB_CLASSLVL else EStat.CLASSLVL),
                                                100f,
                                                TooltipManager.EPosition.Down
                                            )
                                    }
                                    else TooltipManager.setTooltip(newClattr, null, null, I18NManager.getBundle("class_not_unlocked_message"), 100f, TooltipManager.EPosition.Down)
                                }

                                override fun exit(
                                    event: InputEvent?,
                                    x: Float,
                                    y: Float,
                                    pointer: Int,
                                    toActor: Actor?
                                ) {
                                    super.exit(event, x, y, pointer, toActor)
                                    // Removes the tooltip set on enter, so it does not stay on
                                    // screen after the pointer leaves.
                                    TooltipManager.releaseTooltip()
                                }

                                override fun touchDown(
                                    event: InputEvent?,
                                    x: Float,
                                    y: Float,
                                    pointer: Int,
                                    button: Int
                                ): Boolean {
                                    // Selecting an unlocked portrait records its template name and
                                    // shows its details. Focus is then rebuilt and moved onto this
                                    // portrait. A locked portrait only shows a message and leaves
                                    // any earlier selection in place.
                                    if (isUnlocked) {
                                        nameToChange = classTemplate.name
                                        classInfoTable.setInfo(newClattr.classUnit)
                                        addFocusableActors()
                                        Global.ui_stage.focusedActor = newClattr
                                    } else {
                                        MessageManager.showBigMessage(I18NManager.getBundle("class_not_unlocked_message"))
                                    }
                                    return true
                                }
                            })
                            classButtons.add(newClattr)
                            classInnerTable.add(newClattr).size(40f, 60f).pad(10f).top()
                        }
                    }
                }
            }
            // The inner table is put back even when it is empty or holds only the requirements
            // label. Focus is then rebuilt for the new set of portraits.
            classTable.add(classInnerTable).growX()
            addFocusableActors()
        }
    }

    override fun onInputReceived(input: GameInput) {
        super.onInputReceived(input)
        // Next and previous inputs cycle the three tabs right and left.
        if(input == GameInput.MENU_NEXT){
            shiftType()
        }
        else if (input == GameInput.MENU_PREV){
            shiftType(false)
        }
    }

    fun shiftType(right : Boolean = true){
        // Ignored while the player information window locks UI shifting or input.
        if(!Windows.playerInformationWindow.lockUIShift && !Windows.playerInformationWindow.lockInput) {
            SoundManager.playSound("button_click2.wav")
            var orderIndex = classChangeType.ordinal + if(right) 1 else -1
            // Adding 3 keeps the index non-negative, since Kotlin's % keeps the sign of the left
            // operand. For example, MAIN_CLASS (0) going left gives -1, then 2, which is REBIRTH,
            // and REBIRTH going right gives 3, then 0.
            orderIndex = (orderIndex + 3) % 3
            classChangeType = ClassChangeType.values()[orderIndex]
            setType(classChangeType)
            update()
        }
    }

    override fun open(): Boolean {
        // Every opening starts on the main class tab, whichever tab was last used.
        classChangeType = ClassChangeType.MAIN_CLASS
        return super.open()
    }

    /**
     * Focus order is the base window's actors, then the portraits in list order, the info table's
     * actors and finally the change button. The first portrait gets first focus, and with no
     * portraits none is set.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()

        for(classButton in classButtons){
            addFocusableActor(classButton)
        }
        classInfoTable.addFocusableActors()
        addFocusableActor(classChangeButton)
        setFirstFocuseActor(if(classButtons.size > 0) classButtons[0] else null)
    }

    override fun validate() {
        super.validate()
        // Runs after layout so the arrows use the final width of the tab strip. The previous arrow
        // sits 6 px left of the strip and the next arrow 6 px past its right edge.
        prevLabel.setPosition(-6f, 12f)
        nextLabel.setPosition(buttonInnerTable.width + 6f, 12f)
    }

    override fun clearWindow() {
        // Clears the class strip, the button list and the info panel. nameToChange is left as it
        // is until the next update().
        super.clearWindow()
        classTable.clear()
        classInnerTable.clear()
        classButtons.clear()
        classInfoTable.clearInfo()
    }

    /**
     * Tab button: a 45x45 background image added as a free actor, with a wrapped, centred label at
     * the bottom. It reports the change type it stands for and reads the owner window's unit to
     * decide its colour.
     */
    class ClassTypeButton(var type : ClassChangeType, var ownerWindow : BaseWindow) : Table(){
        var downImg = TextureRegionDrawable(Global.assets.getIcon("class_back_not_selected"))
        var upImg = TextureRegionDrawable(Global.assets.getIcon("class_back_selected"))
        var label = Label("", Global.assets.uiSkin)
        var image = Image()
        init {
            image.drawable = upImg
            addActor(image)
            image.setSize(45f, 45f)

            add(label).width(40f).height(25f).bottom().expand().padBottom(4f)
            label.setWrap(true)
            label.setAlignment(Align.center)
            label.setText(when(type){
                ClassChangeType.MAIN_CLASS ->{
                    bundle("main_class_short")
                }
                ClassChangeType.SUB_CLASS ->{
                    bundle("sub_class_short")
                }
                ClassChangeType.REBIRTH ->{
                    bundle("rebirth_short")
                }
            })
        }
        /**
         * The active tab gets a yellow label and the upImg background.
         */
        fun press(){
            label.color = Color.YELLOW
            image.drawable = upImg
        }
        /**
         * Inactive tabs use downImg. The main class label is always white. The sub class and
         * rebirth labels turn grey (0.4) when the owner's unit is null or not eligible, since a
         * null result is not true.
         */
        fun unPress(){
            label.color = when(type){
                ClassChangeType.MAIN_CLASS ->{
                    Color.WHITE
                }
                ClassChangeType.SUB_CLASS ->{
                    if(ownerWindow.unit?.canHaveSubClass() == true) Color.WHITE
                    else Color(0.4f, 0.4f, 0.4f, 1f)
                }
                ClassChangeType.REBIRTH ->{
                    if(ownerWindow.unit?.isRebirthable() == true) Color.WHITE
                    else Color(0.4f, 0.4f, 0.4f, 1f)
                }
            }
            image.drawable = downImg
        }
    }
}
