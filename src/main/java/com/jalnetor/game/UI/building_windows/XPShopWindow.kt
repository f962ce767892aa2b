/*
 * A building window that lets the displayed unit buy experience for soul. updateXP, run from every
 * update(), sets the shared SOUL_PRICE and XP_TO_ADD fields, and the button listener reads them
 * when pressed. When the long-press setting is on or missing, a purchase needs the button held for
 * 800 ms while a coroutine fills the hot-key progress bar. Otherwise a press buys at once. Both
 * paths recheck the party's soul, add experience, deduct the price, use the building and call
 * update() so the next price shows.
 */
package com.jalnetor.game.UI.building_windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.stats.EStat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class XPShopWindow : BuildingWindow(true, true, BaseWindow.EWindowSize.Half, BaseWindow.EWindowPosition.Left) {
    /**
     * Read twice per purchase: when the press starts and again when the purchase completes.
     */
    var SOUL_PRICE = 0
    /**
     * Stays 0 until the first update(), so the label built in init shows zero experience.
     */
    var XP_TO_ADD = 0
    var leftTable = Table()
    var statTable = StatTable(EStat.Soul, 1)

    var xpUpButton : TextButton

    init{
        xpUpButton = TextButton(I18NManager.getBundle("increase_xp", XP_TO_ADD.toString()),
            Global.assets.uiSkin, "text_large")
        // The row break puts the price table under the button text, inside the button.
        xpUpButton.row()
        // With its label untouchable, a touch on the text lands on the button group, where the
        // listener below is attached.
        xpUpButton.label.touchable = Touchable.disabled
        xpUpButton.add(statTable)


        charChangeTable.addNextPrevButton()
        addNameTableCenter()
        table.add().height(15f).row()
        table.add(charChangeTable).width(270f).pad(5f).expandX().top().row()
        table.add().height(15f).row()
        table.add(leftTable).width(300f).expand().row()
        leftTable.add(xpUpButton).size(120f, 80f).pad(5f)
        Table().add(closeButton).size(100f, 30f).pad(5f)

        // Viewed as a Group so its children can be searched for the hot-key actor, which is
        // switched to long-press mode.
        val thisButton: Group = xpUpButton
        (thisButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.longPress = true

        // Buying XP needs the button to be held for a while when long press is enabled
        val delayMs = 800L
        thisButton.addListener(object : InputListener() {
            // Cleared by exit and touchUp; the hold coroutine polls it to cancel a purchase that
            // was released early.
            var buttonPressed = false
            // Limits the hover sound to once per enter, until the pointer leaves again.
            var soundPlayed = false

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
                if (Global.infoMode)
                    return true
                if (thisButton is Button && thisButton.isDisabled)
                    return true

                // A null settings object also counts as long press, because only an explicit false
                // takes the instant path.
                if (Settings.setting?.longPress != false) {
                    // Soul is checked before the hold starts, so a party short of soul gets the
                    // message at once instead of after 800 ms.
                    val soul = unit?.party?.soul ?: 0
                    if (soul >= SOUL_PRICE) {
                        buttonPressed = true
                        val hotKeyActor = thisButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor
                        val start = System.currentTimeMillis()
                        var timeElapsed = 0L
                        var canceled = false
                        // The loop wakes every 25 ms and sets progress to elapsed over 800; for
                        // example, after 400 ms the progress is 0.5.
                        KtxAsync.launch(handler) {
                            while (timeElapsed < delayMs) {
                                delay(25L)
                                // Releasing the button or leaving it cancels the purchase
                                if (!thisButton.isClickable() || !buttonPressed) {
                                    canceled = true
                                    hotKeyActor?.progress = 0f
                                    break
                                }
                                timeElapsed = System.currentTimeMillis() - start
                                hotKeyActor?.progress = timeElapsed.toFloat() / delayMs
                            }
                            // Soul is checked again because the party's soul may have changed
                            // during the hold.
                            if (!canceled) {
                                hotKeyActor?.progress = 0f
                                SoundManager.playSound("button_click2.wav")
                                if (unit != null) {
                                    val currentSoul = unit?.party?.soul ?: 0
                                    if (currentSoul >= SOUL_PRICE) {
                                        unit?.getStat(EStat.EXP)?.plus(XP_TO_ADD)
                                        // The price is passed as a negative amount to deduct it.
                                        // While the building's usedOnThisWeek is 0 the price is 0,
                                        // so nothing is taken.
                                        unit?.party?.addSoul(-SOUL_PRICE)
                                        building?.useBuilding()
                                        // Recomputes the price and the experience amount, so the
                                        // next press sees the new cost.
                                        update()
                                    }
                                }
                            }
                        }
                        // Returning true keeps this listener as the touch target, so touchUp
                        // reaches it and can cancel the hold.
                        return true
                    }
                    MessageManager.showBigMessage(
                        I18NManager.getBundle("not_enough_soul_message"),
                        1f
                    )
                    return true
                }

                // On the instant path the confirm sound plays before the soul check, so it is
                // heard even when the purchase is refused.
                SoundManager.playSound("button_click2.wav")
                val soul = unit?.party?.soul ?: 0
                if (soul < SOUL_PRICE) {
                    MessageManager.showBigMessage(
                        I18NManager.getBundle("not_enough_soul_message"),
                        1f
                    )
                    return true
                }
                if (unit != null) {
                    val currentSoul = unit?.party?.soul ?: 0
                    if (currentSoul >= SOUL_PRICE) {
                        unit?.getStat(EStat.EXP)?.plus(XP_TO_ADD)
                        unit?.party?.addSoul(-SOUL_PRICE)
                        building?.useBuilding()
                        update()
                    }
                }
                return true
            }
        })
        enrollLongPressHotKey(GameInput.MENU_PROCEED, xpUpButton)
    }

    override fun update() {
        super.update()
        charChangeTable.unit = unit
        updateXP(unit)
    }

    fun updateXP(unit: UnitModel?){
        // A usedOnThisWeek count above 0 sets the price to 1; a count of 0 or a missing building
        // sets it to 0.
        SOUL_PRICE = if((building?.usedOnThisWeek ?: 0) > 0)
            1
        else 0
        statTable.setDigit(SOUL_PRICE)
        // A fifth of the unit's max experience, capped at 200. For example, 600 gives 120, 1500
        // gives 200, and no unit gives 0.
        XP_TO_ADD = minOf((unit?.get(EStat.MAXEXP) ?: 0) / 5, 200)
        xpUpButton.setText(I18NManager.getBundle("increase_xp", XP_TO_ADD.toString()))
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(xpUpButton)
        // The buy button gets focus first, so keyboard or controller input starts on the purchase.
        setFirstFocuseActor(xpUpButton)
    }

}
