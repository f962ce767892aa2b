/*
 * Lets the player trade gold for a stat, one fixed step at a time, through an up/down button pair
 * and a numeric text field. inc and dec look up the step size and gold price for the stat's type
 * in the maps and check caps, floors and the party's gold. They then adjust the stat's base value
 * and the party's gold together and refresh the presenter and parent window. updateTextField turns
 * a typed target into repeated inc or dec calls, so every typed change passes the same checks. The
 * Gold stat itself is changed without any price.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.myControllerUtils.ControllerTextField
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addFocusableActor
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Party
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.stats.Stat
import kotlin.math.abs

open class StatController(bigButton: Boolean = false) : Table() {
    /**
     * Updated after each inc or dec.
     */
    var presenter: StatPresenter? = null
    var controlTable = Table()

    /**
     * Step added or removed per press, keyed by stat type; a type missing here steps by 0, so
     * presses leave its value unchanged.
     */
    var statAmount: Map<EStat, Int> = mapOf(
            EStat.Gold to 10, EStat.MaxRage to 100, EStat.MaxMana to 1,
            EStat.Soul to 1,
            EStat.ManaCharge to 1, EStat.MaxHire to 1, EStat.Portal to 1
    )

    /**
     * Gold charged by inc and refunded by dec for each step; Gold and any unlisted type cost 0.
     * For example a MaxRage press costs 50 gold for 100 rage, and a Soul press costs 20 gold for
     * 1.
     */
    var goldRatio: Map<EStat, Int> = mapOf(
            EStat.MaxRage to 50, EStat.MaxMana to 50, EStat.Soul to 20,
            EStat.ManaCharge to 50, EStat.MaxHire to 50, EStat.Portal to 50
    )

    /**
     * When set, inc ignores the party's gold, neither inc nor dec moves gold, and the hover
     * tooltips are not shown.
     */
    var debugMode: Boolean = false
    /**
     * Source of the gold balance; when null the balance reads as 0, so paid increments fail unless
     * debugMode is on or the price is 0.
     */
    var party: Party? = null

    var incButton: UnitButton = UnitButton(if (bigButton) "button_arrow_up" else "button_up_small", "simple", GameInput.NONE)
    var decButton: UnitButton = UnitButton(if (bigButton) "button_arrow_down" else "button_down_small", "simple", GameInput.NONE)

    /**
     * Upper caps checked by inc unless Global.ignoreStatLimit is set, and used as the upper bound
     * of typed values; unlisted types have no cap.
     */
    var statLimits: Map<EStat, Int> = mapOf(
              EStat.MaxHire to 17, EStat.Portal to 10
    )

    /**
     * Floors for dec and the lower bound of typed values; types listed here go through the
     * floor-checking branch of dec, so a step is removed only if the floor still holds afterwards.
     */
    var statMins: Map<EStat, Int> = mapOf(
              EStat.Portal to 3, EStat.MaxHire to 1
    )

    var stat: Stat? = null

    var textField = ControllerTextField("", Global.assets.uiSkin)

    open fun onChanged() {

    }

    init {
        // Enter or newline drops keyboard focus, which fires the focus listener below and applies
        // the typed value.
        textField.setTextFieldListener { textField, c -> if (c == '\r' || c == '\n') textField.stage.keyboardFocus = null }
        textField.addListener(object: FocusListener() {
            override fun keyboardFocusChanged(event: FocusEvent?, actor: Actor?, focused: Boolean) {
                if (!focused)
                    updateTextField()
            }
        })
        // Big buttons sit side by side; small ones are stacked by row().
        if (bigButton) {
            add(incButton).size(35f, 25f).space(5f)
            add(decButton).size(35f, 25f)
        } else {
            add(incButton).size(16f, 12f).row()
            add(decButton).size(16f, 12f)

        }
        incButton.onTouchDown {
            inc()
            true
        }
        incButton.addListener(object : InputListener() {
            override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }

            override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                // The inc tooltip passes gold and price first, then the stat name and step; the
                // dec tooltip below passes them in the opposite order.
                stat?.let {
                    val ratio = goldRatio[it.statType] ?: 0
                    val amount = statAmount[it.statType] ?: 0
                    if (it.statType != EStat.Gold && !debugMode) {
                        TooltipManager.setTooltip(incButton, null, null, "change_resource".bundle("gold".bundle(), ratio.toString(), it.getNameToShow(), amount.toString()), 120f)
                    }
                    // Runs on every hover while a stat is set, even when no tooltip is shown.
                    Windows.partySelectionWindow.updateResources()
                }

            }
        })
        decButton.onTouchDown {
            dec()
            true
        }
        decButton.addListener(object : InputListener() {
            override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                TooltipManager.releaseTooltip()
            }

            override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                stat?.let {
                    val ratio = goldRatio[it.statType] ?: 0
                    val amount = statAmount[it.statType] ?: 0
                    if (it.statType != EStat.Gold && !debugMode) {
                        TooltipManager.setTooltip(decButton, null, null, "change_resource".bundle(it.getNameToShow(), amount.toString(), "gold".bundle(), ratio.toString()), 120f)
                    }

                    Windows.partySelectionWindow.updateResources()
                }
            }
        })
    }

    /**
     * Removes one step from the stat and, outside debugMode, refunds its gold price to the party.
     */
    fun dec() {
        stat?.let {
            val playerGold = party?.gold ?: 0
            val ratio = goldRatio[it.statType] ?: 0
            val amount = statAmount[it.statType] ?: 0
            val stat = it.value()

            statMins[it.statType]?.let { limit ->
                if (it.statType == EStat.Gold && amount <= playerGold) {
                    it.addBaseStat(-amount)
                } else if (stat >= amount && limit + amount <= stat) {
                    // MaxHire cannot drop while its value is at or below the party's hired count;
                    // returning here skips the refund and the change but still runs the refreshes
                    // below.
                    if (it.statType == EStat.MaxHire && stat <= (party?.hired
                                    ?: 0)) return@let
                    if (!debugMode) {
                        party?.addGold(ratio)
                    }
                    it.addBaseStat(-amount)
                    onChanged()
                }
            } ?: run {
                // Removing Gold only needs the party to hold at least one step of gold, and
                // triggers neither a refund nor onChanged.
                if (it.statType == EStat.Gold && amount <= playerGold) {
                    it.addBaseStat(-amount)
                } else if (stat >= amount) {
                    if (it.statType == EStat.MaxHire && stat <= (party?.hired
                                    ?: 0)) return@run
                    if (!debugMode) {
                        party?.addGold(ratio)
                    }
                    it.addBaseStat(-amount)
                    onChanged()
                }
            }

            // Refreshes run after every call, whether or not the stat changed.
            presenter?.update()
            parentWindow?.updateResources()
        }
    }

    /**
     * Adds one step: Gold is added for free, while any other type needs its price in party gold
     * (or debugMode) and room under its cap.
     */
    fun inc() {
        stat?.let {
            val playerGold = party?.gold ?: 0
            val ratio = goldRatio[it.statType] ?: 0
            val amount = statAmount[it.statType] ?: 0
            val limit = statLimits[it.statType]
            val stat = it.value()

            if (it.statType == EStat.Gold) {
                it.addBaseStat(amount)
            } else if (debugMode || ratio <= playerGold) {
                // Example for MaxHire (cap 17, step 1): at 16, 17 - 1 >= 16 so it rises to 17; at
                // 17 the check fails.
                if (Global.ignoreStatLimit || limit == null || limit - amount >= stat) {
                    if (!debugMode) {
                        party?.addGold(-ratio)
                    }
                    it.addBaseStat(amount)
                    onChanged()
                }
            }
            presenter?.update()
            parentWindow?.updateResources()
        }
    }

    fun updateTextField() {
        // The field is cleared whatever it held; non-numeric text parses to null and changes
        // nothing.
        val text = textField.text.toIntOrNull()
        textField.text = ""
        stat?.let {
            val playerGold = party?.gold ?: 0

            val amount = statAmount[it.statType] ?: 0
            val limit = statLimits[it.statType]
            val limitLow = statMins[it.statType]
            val stat = it.value()

            if (it.statType == EStat.Gold) {
                text?.let { newValue ->
                    if (newValue >= 0) {
                        // Adds the difference between the typed value and the party's gold, e.g.
                        // 100 typed with 30 gold adds 70; negative input is ignored.
                        it.addBaseStat(newValue - playerGold)
                        presenter?.update()
                        parentWindow?.updateResources()
                    }
                }
            } else {
                text?.let { newValue ->
                    val newAmount = newValue.coerceIn(limitLow, limit)
                    if (amount > 0) {
                        // Step toward the entered value one amount at a time
                        val difference = newAmount - stat
                        // Integer division drops any remainder, e.g. MaxRage at 200 with 350 typed
                        // gives 150 / 100 = 1 step. Each inc or dec repeats its own checks, so
                        // steps that cannot be paid or would cross a limit are skipped without
                        // notice.
                        val count = abs(difference) / amount
                        if (difference > 0) {
                            repeat(count) {
                                inc()
                            }
                        } else {
                            repeat(count) {
                                dec()
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Window whose resources are refreshed after each inc or dec.
     */
    var parentWindow: BaseWindow? = null

    /**
     * Registers both buttons through addFocusableActor; the text field is not included.
     */
    fun addFocusableActors() {
        incButton.addFocusableActor()
        decButton.addFocusableActor()
    }
}
