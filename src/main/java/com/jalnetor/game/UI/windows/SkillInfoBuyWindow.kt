/*
 * Shows a skill's details in a scroll pane above a buy button that lists its soul and gold prices,
 * and carries out the purchase when that button is pressed. The skill comes from either a
 * SkillInfo or an Ability, and setting one clears the other before the shared SkillInfoTable is
 * refilled. A touch on the button checks the unit's party against the button's disabled state and
 * both prices, then runs buyAction and takes the prices from the party only if buyAction returns
 * true. With the long-press setting on, a coroutine polls every 25 ms and fills the hot-key
 * actor's progress until the hold reaches 800 ms or is released.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.SkillInfoTable
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.SkillInfo
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.stats.EStat
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class SkillInfoBuyWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Half, BaseWindow.EWindowPosition.Center) {
    lateinit var skillInfoTable: SkillInfoTable
    lateinit var skillInfoPane: MyControllerScrollPane
    lateinit var buyButton: BookBuyButton
    lateinit var buttonTable : Table
    /**
     * Setting a non-null value nulls skill first; that inner setter only stores null, so the two
     * setters do not recurse, and the table is then refilled with no level.
     */
    var skillInfo: SkillInfo? = null
        set(value) {
            field = value
            if(value != null) {
                skill = null
                skillInfoTable.setInitialInfo(null, value,null, Global.assets.getIcon(value.iconName ?: ""), true, false)
            }
        }
    /**
     * Mirrors skillInfo, but also passes the ability's level and takes the icon from its info,
     * falling back to an empty icon name.
     */
    var skill: Ability? = null
        set(value) {
            field = value
            if(value != null) {
                skillInfo = null
                skillInfoTable.setInitialInfo(value, null,value.level, Global.assets.getIcon(value.info?.iconName ?: ""), true, false)
            }
        }
    /**
     * Forwards the price to the button before storing it, so buyButton must exist before any price
     * is set.
     */
    var soulPrice = 0
        set(value) {
            buyButton.soulPrice = value
            field = value
        }
    var goldPrice = 0
        set(value) {
            buyButton.goldPrice = value
            field = value
        }
    var buyAction: (() -> Boolean)? = null

    /**
     * Text button with a StatTable beside its label showing the cost.
     */
    class BookBuyButton() : TextButton(I18NManager.getBundle("buy"), Global.assets.uiSkin, "flat1"){
        var statTable = StatTable()
        var soulPrice = 0
            set(value) {
                field = value
                statTable.setStat(EStat.Soul, value)
            }
        var goldPrice = 0
            set(value) {
                field = value
                statTable.setStat(EStat.Gold, value)
            }
        init {
            // The label and the stat icon ignore touches so that presses land on the button
            // itself.
            label.touchable = Touchable.disabled
            add(statTable).padLeft(2f)
            statTable.image.touchable = Touchable.disabled
        }
        var info : SkillInfo? = null
        /**
         * Shows only one cost: soul if it is above zero, otherwise gold if that is above zero, and
         * leaves the table as it is when both are zero.
         */
        fun update(){
            if(soulPrice > 0)
                statTable.setStat(EStat.Soul, soulPrice)
            else if(goldPrice > 0)
                statTable.setStat(EStat.Gold,goldPrice)
        }
    }
    

    /**
     * The scroll pane gets focus first, and the buy button follows it in focus order.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(skillInfoPane)
        firstFocuseActor = skillInfoPane
        addFocusableActor(buyButton)
    }

    init {
        skillInfoTable = SkillInfoTable()
        skillInfoPane = skillInfoTable.createScrollPane("no-background")
        buyButton = BookBuyButton()
        buttonTable = Table()
        setHotKeyInfoTableY(20f)
        nameLabel.setText(I18NManager.getBundle("skill_info"))
        addNameTableCenter()
        // Two rows: a tinted table with the skill pane that grows to fill the space, and below it
        // the button table.
        table.defaults().space(10f)
        val skillTable = TintedTable()
        table.add(skillTable).pad(5f).grow().row()
        table.add(buttonTable)
        buttonTable.add(buyButton)
        skillTable.add(skillInfoPane).grow()
        (buyButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.longPress = true
        buyButton.addListener(object : InputListener() {
            // soundPlayed keeps the hover sound to once per enter until the pointer exits;
            // buttonPressed is what the long-press loop polls to see whether it should go on.
            var soundPlayed = false
            var buttonPressed = false
            var pressJob: Job? = null
            override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                if (!soundPlayed) {
                    soundPlayed = true
                    SoundManager.playSound("button_click.wav")
                }
            }

            override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                // Leaving the button counts as a release, which cancels a running long press on
                // its next poll.
                buttonPressed = false
                soundPlayed = false
            }

            override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                buttonPressed = false
                super.touchUp(event, x, y, pointer, button)
            }

            // Returns true in all cases so scene2d keeps sending this touch's touchUp here; in
            // info mode the touch is used up without buying.
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                if (Global.infoMode)
                    return true
                if ((buyButton !is Button) || !buyButton.isDisabled) {
                    // A null setting counts as long-press mode, and only an explicit false selects
                    // the instant purchase.
                    if (Settings.setting?.longPress != false) {
                        // The purchase only goes through after the button has been held for the whole delay
                        val longPressDelay = 800L
                        val party = unit?.party
                        // The purchase is checked only when skillInfo is set, so a window showing
                        // just an Ability makes no purchase here.
                        if(party != null && skillInfo != null)
                            // Checks run in order: disabled button, then soul, then gold, and only
                            // the first failure is reported.
                            if(buyButton.isDisabled)
                                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_building_level_message"),type = MessageManager.EMessageType.Negative)
                            else if(party.soul < soulPrice)
                                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"),type = MessageManager.EMessageType.Negative)
                            else if(party.gold < goldPrice)
                                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"),type = MessageManager.EMessageType.Negative)
                            else {
                                buttonPressed = true
                                var longActor = buyButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor
                                val startTime = System.currentTimeMillis()
                                var timeElapsed = 0L
                                var canceled = false
                                // Cancels any earlier hold so only one polling loop updates
                                // progress and can buy.
                                pressJob?.cancel()
                                pressJob = KtxAsync.launch(handler) {
                                    // timeElapsed starts at 0, so this is always true when the
                                    // coroutine starts.
                                    if (timeElapsed < longPressDelay) {
                                        delay(25)
                                        while (true) {
                                            // Stops when the button is no longer clickable or the
                                            // press ended; for example, releasing at 400 ms leaves
                                            // progress at 0.5, then resets it to 0 and cancels the
                                            // buy.
                                            if (!buyButton.isClickable() || !buttonPressed) {
                                                canceled = true
                                                longActor?.progress = 0f
                                                break
                                            }
                                            timeElapsed = System.currentTimeMillis() - startTime
                                            // Progress is elapsed time over the delay, so after
                                            // 200 ms it is 0.25 and it reaches 1 at 800 ms, about
                                            // 32 polls in all.
                                            longActor?.progress = timeElapsed.toFloat() / longPressDelay
                                            if (timeElapsed >= longPressDelay) {
                                                break
                                            }
                                            delay(25)
                                        }
                                    }
                                    // Reached without cancelling only after the full 800 ms hold.
                                    if (!canceled) {
                                        longActor?.progress = 0f
                                        SoundManager.playSound("button_click2.wav")
                                        unit?.party?.let { buyer ->
                                            if (buyAction?.invoke() == true) {
                                                buyer.addSoul(-soulPrice)
                                                buyer.addGold(-goldPrice)
                                                // Outside the game, the party selection window's
                                                // resource display is refreshed.
                                                if (!InputManager.inGame){
                                                    Windows.partySelectionWindow.updateResources()
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                    } else {
                        // Instant mode plays the click sound before the checks, so it also plays
                        // when the purchase is refused.
                        SoundManager.playSound("button_click2.wav")
                        val party = unit?.party
                        if(skillInfo != null && party != null)
                            if(buyButton.isDisabled)
                                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_building_level_message"),type = MessageManager.EMessageType.Negative)
                            else if(party.soul < soulPrice)
                                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_soul_message"),type = MessageManager.EMessageType.Negative)
                            else if(party.gold < goldPrice)
                                MessageManager.showBigMessage(I18NManager.getBundle("not_enough_gold_message"),type = MessageManager.EMessageType.Negative)
                            else unit?.party?.let { buyer ->
                                if (buyAction?.invoke() == true) {
                                    buyer.addSoul(-soulPrice)
                                    buyer.addGold(-goldPrice)
                                    if (!InputManager.inGame){
                                        Windows.partySelectionWindow.updateResources()
                                    }
                                }
                            }
                        
                    }
                }
                return true
            }
        })
        // Binds the MENU_PROCEED input to the buy button as a long-press hot key.
        enrollLongPressHotKey(GameInput.MENU_PROCEED, buyButton)
    }
}
