/*
 * Runs the shop window where a unit buys skill books from a skill shop building. setAbilities
 * turns each slot of skillShop into a SkillInfoButton in a five-column grid. Touching a button
 * stores it in skillToLearn, sets the text and enabled state of learnButton, and fills infoTable.
 * Pressing learnButton, either at once or after an 800 ms hold depending on Settings, makes the
 * unit use the book, takes the price from the party's gold, removes the book from its slot and
 * calls update() to rebuild the grid. onUnitChanged clears the selection, and the next update()
 * enables the button again.
 */
package com.jalnetor.game.UI.building_windows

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
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SkillInfoButton
import com.jalnetor.game.UI.SkillInfoTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.BookModel
import com.jalnetor.game.model.shops_dungeon.SkillShopModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class SkillShopWindow : BuildingWindow(true,true,BaseWindow.EWindowSize.Normal) {
    /**
     * Holds the slots shown in the grid; while null, setAbilities leaves the grid empty.
     */
    var skillShop: SkillShopModel? = null
    /**
     * Set only by a book button's touchDown and cleared by onUnitChanged; the learn handlers read
     * the chosen slot's price and book from it.
     */
    var skillToLearn:SkillInfoButton?=null
    lateinit var abilitiesTable: TintedTable
    lateinit var leftTable: Table
    lateinit var rightTable: Table
    lateinit var infoTable: SkillInfoTable
    lateinit var scrollPane: MyControllerScrollPane
    lateinit var learnButton: TextButton

    var minLevel=0

    /**
     * Holds only the buttons whose slot holds a book with an ability; addFocusableActors registers
     * these for controller focus, and update() empties the list before the grid is rebuilt.
     */
    lateinit var levelUpRewardList:ArrayList<SkillInfoButton>
    lateinit var title: Label

    init {
        abilitiesTable=TintedTable()
        leftTable=Table(Global.assets.uiSkin)
        rightTable= Table().apply { background=Global.assets.concaveBackground }
        infoTable= SkillInfoTable()
        scrollPane = createScrollPane(infoTable,"no-background")
        scrollPane.setScrollingDisabled(false,false)
        // The label ignores touches, so presses land on the button itself, where the learn
        // listener is attached.
        learnButton= TextButton(I18NManager.getBundle("learn"), Global.assets.uiSkin,"text_large").apply { label.touchable=Touchable.disabled }

        minLevel=-1
        levelUpRewardList=ArrayList()
        title=Label("", Global.assets.uiSkin)

        // The shared character panel is set up before the layout below adds it to the left column.
        charChangeTable.setKnowledgeInfo()
        charChangeTable.addNextPrevButton()
        primaryScrollPane=scrollPane
        addNameTableCenter()

        val table2=Table()
        table.add(table2).grow()

        leftTable.add(charChangeTable).width(275f).pad(5f).row()
        // Holds the book grid; at 35 px buttons with 15 px padding, about five fit per row, which
        // matches the row break in setAbilities.
        leftTable.add(abilitiesTable).expand().size(270f,100f).pad(5f).row()
        abilitiesTable.background = Global.assets.innerFrameBackground
        table2.add(leftTable).width(290f).grow().pad(10f).grow()
        table2.add(rightTable).width(290f).grow().pad(10f).grow().row()

        val scrollTintedTable=TintedTable()
        rightTable.add(scrollTintedTable).expand().fill().pad(5f)
        scrollTintedTable.add(scrollPane).grow()

        leftTable.add(learnButton).colspan(2).fill().expand().pad(10f).height(40f).row()
        learnButton.apply {
            // The button's HotKeyActor, if it has one, is switched to long-press mode; the hold
            // loop below drives its progress value.
            val longPressHotkey=getChildren().firstOrNull {
                it is HotKeyActor } as HotKeyActor?
            longPressHotkey?.longPress=true
            addListener(object : InputListener() {

                // Shared by touchDown, touchUp, exit and the hold coroutine; clearing it on
                // release or on leaving the button cancels a hold in progress.
                var buttonPressed=false
                var soundPlayed=false
                // How long (ms) the button must be held before the skill is learned
                val learnDelay=800L

                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    // Plays the hover sound once per entry; exit resets the flag so the next entry
                    // plays it again.
                    if(!soundPlayed){
                        soundPlayed=true
                        SoundManager.playSound("button_click.wav")
                    }
                }
                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    buttonPressed=false
                    soundPlayed=false
                }
                override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, buttonIndex: Int) {
                    buttonPressed=false
                    super.touchUp(event, x, y, pointer, buttonIndex)
                }

                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, buttonIndex: Int): Boolean {
                    // In info mode the press is consumed without buying anything.
                    if(Global.infoMode)
                        return true
                    if(this@apply is Button&&isDisabled)
                        return true
                    val setting= Settings.setting
                    // The immediate path runs only when settings exist and long press is off; if
                    // Settings.setting is null, the hold path below is used.
                    if(setting!=null&&!setting.longPress){
                        SoundManager.playSound("button_click2.wav")
                        if (skillToLearn?.bookSlot != null) {
                            // A missing price or a unit with no party counts as 0, so a price-0
                            // book passes even without a party.
                            if ((skillToLearn?.bookSlot?.price ?: 0) <= (unit?.party?.gold ?: 0)) {
                                val price = skillToLearn?.bookSlot?.price ?: 0
                                val party = unit?.party
                                unit?.let { learner ->
                                    val bookModel = skillToLearn?.bookSlot?.itemModel as? BookModel
                                    // The learn steps run only when the book can be learned and
                                    // useItem reports success; otherwise no gold is taken and the
                                    // slot keeps its book.
                                    if (bookModel != null && bookModel.isLearnable(learner, true)) {
                                        val book = skillToLearn?.bookSlot?.itemModel as? BookModel
                                        if (book != null && book.useItem(learner, null)) {
                                            if (party != null) {
                                                // Gold is taken only when there is a party, but the
                                                // book is removed from the slot in any case.
                                                party.gold = party.gold - price
                                                building?.useBuilding()
                                            }
                                            skillToLearn?.bookSlot?.removeItem()
                                            infoTable.clearChildren()
                                            // Rebuilds the grid so the sold slot shows empty and
                                            // the button gets its default text back.
                                            update()
                                        }
                                    }
                                }
                            } else {
                                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"))
                            }
                        }
                    }
                    else {
                        if (skillToLearn?.bookSlot != null) {
                            if ((skillToLearn?.bookSlot?.price ?: 0) <= (unit?.party?.gold ?: 0)) {
                                // Marks the hold as started; touchUp or exit clears the flag, and
                                // the loop then stops.
                                buttonPressed=true
                                val longPressHotkey=getChildren().firstOrNull {
                                    it is HotKeyActor } as HotKeyActor?
                                val startTime=System.currentTimeMillis()
                                var timeElapsed=0L
                                var canceled=false
                                // Checks the hold every 25 ms without blocking input; touchDown
                                // returns as soon as the coroutine is started.
                                KtxAsync.launch(handler) {
                                    if(timeElapsed<learnDelay){
                                        delay(25)
                                        while (true){
                                            // The hold is cancelled if the button stops being
                                            // clickable or is released, and the progress bar is
                                            // reset.
                                            if(!this@apply.isClickable()||!buttonPressed){
                                                canceled=true
                                                longPressHotkey?.progress = 0f
                                                break
                                            }
                                            timeElapsed=System.currentTimeMillis()-startTime
                                            // Progress is the share of the delay already held, for
                                            // example 400 ms of 800 gives 0.5.
                                            longPressHotkey?.progress = (timeElapsed.toFloat()/ learnDelay)
                                            if(timeElapsed>= learnDelay)
                                                break
                                            delay(25)
                                        }
                                    }
                                    // The price is checked again after the hold because gold may
                                    // have changed while the button was held.
                                    if(!canceled&&(skillToLearn?.bookSlot?.price ?: 0) <= (unit?.party?.gold ?: 0)){
                                        longPressHotkey?.progress = 0f
                                        SoundManager.playSound("button_click2.wav")
                                        val price = skillToLearn?.bookSlot?.price ?: 0
                                        val party = unit?.party
                                        unit?.let { learner ->
                                            val bookModel = skillToLearn?.bookSlot?.itemModel as? BookModel
                                            if (bookModel != null && bookModel.isLearnable(learner, true)) {
                                                val book = skillToLearn?.bookSlot?.itemModel as? BookModel
                                                if (book != null && book.useItem(learner, null)) {
                                                    if (party != null) {
                                                        party.gold = party.gold - price
                                                        building?.useBuilding()
                                                    }
                                                    skillToLearn?.bookSlot?.removeItem()
                                                    infoTable.clearChildren()
                                                    update()
                                                }
                                            }
                                        }
                                    }
                                }
                                // Returning true makes scene2d send this listener the matching
                                // touchUp, which ends the hold.
                                return true
                            }
                            // Reached only when the price is above the party's gold; a press with
                            // nothing selected does nothing.
                            MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"))
                        }
                    }
                    return true
                }
            })
        }
        // Links the proceed input to learnButton as a long-press hotkey.
        enrollLongPressHotKey(GameInput.MENU_PROCEED,learnButton)

    }
    /**
     * Clears the selection and disables learning, because the chosen book and the info panel
     * belong to the previous unit.
     */
    override fun onUnitChanged() {
        super.onUnitChanged()
        infoTable.clearChildren()
        skillToLearn=null
        learnButton.isDisabled=true
    }

    /**
     * Rebuilds the grid for the current unit, then enables learnButton with the default text
     * whether or not a book is selected.
     */
    override fun update(){
        super.update()
        levelUpRewardList.clear()
        unit?.apply { setAbilities(this) }
        learnButton.apply {
            isDisabled = false
            setText(I18NManager.getBundle("learn"))
        }
        addFocusableActors()
    }

    /**
     * Builds one button per shop slot, so empty slots also take a grid cell and keep later books
     * in the same positions.
     */
    fun setAbilities(unit: UnitModel) {
        abilitiesTable.clearChildren()
        skillShop?.apply {
            itemSlots.forEachIndexed { index, slot ->
                val model=slot.itemModel as? BookModel
                val info=model?.ability?.info
                val button=SkillInfoButton().apply {
                    sellButton=true
                    if(model!=null&&model.ability!=null){
                        // Books whose school requirement the unit does not meet are shown dimmed
                        // but can still be selected.
                        if(unit.satisfiesSchoolRequirement(model.ability!!.info))
                            dimmed=false
                        else
                            dimmed=true
                        bookSlot=slot
                        addListener(object : InputListener(){
                            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                                info?.let{
                                    TooltipManager.setSkillTooltip(this@apply,it)
                                }
                            }
                            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                                TooltipManager.releaseTooltip()
                            }
                            // Each selection sets the learn button from scratch: a known
                            // upgradable skill offers a cheaper upgrade, an unlearnable book
                            // disables it with a reason, and any other affordable book enables
                            // plain learning.
                            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, buttonIndex: Int): Boolean {
                                skillToLearn=this@apply
                                // The gold check and the branches below use the unit from
                                // Windows.skillShopWindow, while the info panel further down uses
                                // the unit passed to setAbilities.
                                if ((skillToLearn?.bookSlot?.price ?: 0) <= (Windows.skillShopWindow.unit?.party?.gold ?: 0)) {
                                    Windows.skillShopWindow.unit?.let{ shopUnit ->
                                        val bookModel=skillToLearn?.bookSlot?.itemModel as? BookModel
                                        val ability=if(bookModel?.ability!=null)shopUnit.abilities.find { it.name== bookModel.ability?.name} else null
                                        if(ability!=null&&ability.isUpgradable()){
                                            learnButton.isDisabled=false
                                            learnButton.setText(I18NManager.getBundle("decrease_upgrade_cost"))
                                        }
                                        else if (bookModel == null || !bookModel.isLearnable(shopUnit)) {
                                            learnButton.isDisabled = true
                                            val abil=shopUnit.abilities.find {it.name==bookModel?.ability?.name }
                                            if(abil!=null&&!abil.isUpgradable())
                                                learnButton.setText(I18NManager.getBundle("not_upgradable_button"))
                                            else
                                                learnButton.setText(I18NManager.getBundle("not_enough_knowledge_button"))
                                        }
                                        else {
                                            learnButton.isDisabled = false
                                            learnButton.setText(I18NManager.getBundle("learn"))
                                        }
                                    }
                                }
                                else {
                                    // Lack of gold is tested first, so an unaffordable book always
                                    // shows the gold text, whatever its other state.
                                    learnButton.isDisabled = true
                                    learnButton.setText(I18NManager.getBundle("not_enough_gold_button"))
                                }
                                // If the unit already has this skill and can upgrade it, the panel
                                // shows the unit's own ability instead of the book's copy.
                                val ability = unit.findSkill(model.ability!!.name)
                                if(ability!=null&&ability.isUpgradable())
                                    // The two calls differ only in the sixth argument, which is
                                    // true for the known upgradable ability and false for a new
                                    // skill.
                                    infoTable.setInitialInfo(ability,
                                    null,
                                    null,
                                    skillToLearn!!.icon,
                                    true,
                                    true,
                                    false,
                                    null,
                                    false,
                                    false)
                                else
                                    infoTable.setInitialInfo(model.ability,
                                        null,
                                        null, skillToLearn!!.icon,
                                        true,
                                        false,
                                        false,
                                        null,
                                        false,
                                        false)
                                return true
                            }
                        })
                        // Only buttons that got a listener are added, so empty slots never take
                        // focus.
                        levelUpRewardList.add(this)
                    }
                }

                abilitiesTable.add(button).size(35f).pad(15f)
                // Starts a new row after every fifth slot, for example after index 4, since
                // (4+1)%5 is 0.
                if((index+1)%5==0){
                    abilitiesTable.row()
                }
            }
        }
    }

    /**
     * learnButton is registered first and takes first focus, so the proceed input acts on it
     * straight away.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        Global.ui_stage.addFocusableActor(learnButton)
        firstFocuseActor=learnButton
        levelUpRewardList.forEach{
            Global.ui_stage.addFocusableActor(it)
        }
    }

    /**
     * Refreshes the unit info window so it shows skills and gold changed by purchases made here.
     */
    override fun onWindowClosed() {
        Windows.unitInfoWindow.update()
    }
}
