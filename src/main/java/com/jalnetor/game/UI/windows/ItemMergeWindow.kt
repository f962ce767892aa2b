/*
 * Shows a target item and a second item side by side, and merges them when the merge button is
 * pressed or held. Assigning slot or slot2 fills itemModel or itemModel2, and those setters
 * refresh the matching ItemInfoTable, so slots should be set before the window is shown. With the
 * long-press setting on, a press starts a coroutine that fills the HotKeyActor's progress over 800
 * ms and merges only if the press is still held at the end. With the setting off, the merge runs
 * at once. A merge calls attach, removes the second slot's item, refreshes
 * Windows.itemUpgradeWindow, hides this window and opens a success or failure confirmation.
 */
package com.jalnetor.game.UI.windows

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
import com.jalnetor.game.UI.ItemInfoTable
import com.jalnetor.game.UI.isClickable
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Slot
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.CustomPerk
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class ItemMergeWindow : BaseWindow(true, true, EWindowSize.Normal, EWindowPosition.Center) {

    /**
     * A non-null value refreshes the left table and relabels the button with attachOdds as a
     * percentage to two decimals, e.g. 0.375 gives "(37.50%)"; null keeps the previous table
     * contents and button text.
     */
    var itemModel: ItemModel? = null
        set(value) {
            field = value
            if (value != null) {
                itemInfoTable.setInfo(value, unit, null, showUpgradeInfo, null, 100f)
                mergeButton.setText(I18NManager.getBundle("merge") + " (%.2f".format(value.attachOdds * 100) + "%)")
            }
        }

    /**
     * Unlike itemModel, this only refreshes the right table; the button label always reflects the
     * first item's odds.
     */
    var itemModel2: ItemModel? = null
        set(value) {
            field = value
            if (value != null) {
                itemInfoTable2.setInfo(value, unit, null, showUpgradeInfo, null, 100f)
            }
        }

    /**
     * Read only inside the itemModel setters, so a change takes effect on the next item
     * assignment.
     */
    var showUpgradeInfo = false

    /**
     * A null slot sets itemModel to null, which leaves the displayed info untouched.
     */
    var slot: Slot? = null
        set(value) {
            field = value
            itemModel = value?.itemModel
        }

    var slot2: Slot? = null
        set(value) {
            field = value
            itemModel2 = value?.itemModel
        }

    val itemInfoTable = ItemInfoTable()
    val itemInfoTable2 = ItemInfoTable()
    val descriptionLabel = Label("", Global.assets.uiSkin)

    val buttonTable = Table()
    /**
     * Declared without an initializer and assigned in init, which must run before anything reads
     * it.
     */
    var mergeButton: TextButton

    init {
        mergeButton = TextButton(I18NManager.getBundle("merge"), Global.assets.uiSkin, "text_large").apply {
            // With the label untouchable, hits on the text resolve to the button itself.
            label.touchable = Touchable.disabled
            // Switches the button's HotKeyActor child, if any, to long-press mode; the find result
            // is otherwise unused.
            getChildren().find { it is HotKeyActor }.also {
                (it as? HotKeyActor)?.longPress = true
            }

            // Hold time in milliseconds that a long press must last before the merge fires.
            val turnMs = 800L

            addListener(object : InputListener() {
                // Set on touchDown and cleared on touchUp or exit; the hold coroutine polls it to
                // detect release.
                private var buttonPressed = false
                // Limits the hover sound and tooltip release to once per pointer entry; reset on
                // exit.
                private var soundPlayed = false

                override fun enter(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    fromActor: Actor?
                ) {
                    if (!soundPlayed) {
                        soundPlayed = true
                        SoundManager.playSound("button_click.wav")
                        TooltipManager.releaseTooltip()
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
                    // Presses do nothing while Global.infoMode is on.
                    if (!Global.infoMode && (this@apply !is Button || !this@apply.isDisabled)) {
                        // A null setting also counts as long press enabled, since only an explicit
                        // false skips the hold.
                        if (Settings.setting?.longPress != false) {
                            buttonPressed = true

                            var hki = (this@apply.children.find { it is HotKeyActor } as? HotKeyActor)
                            var canceled = false
                            val startTime = System.currentTimeMillis()
                            var timeElapsed = 0L

                            //wait for given time
                            KtxAsync.launch(handler) {
                                while (timeElapsed < turnMs) {
                                    delay(25)
                                    if (!this@apply.isClickable() || !buttonPressed) {
                                        canceled = true
                                        hki?.progress = 0f
                                        break
                                    }
                                    timeElapsed = System.currentTimeMillis() - startTime
                                    hki?.progress = timeElapsed / turnMs.toFloat()
                                }
                                if (!canceled) {
                                    hki?.progress = 0f
                                    SoundManager.playSound("button_click2.wav")
                                    // A second item that is not a CoreModel is passed as null.
                                    // merged is true only when attach returns true, and is false
                                    // if itemModel is null.
                                    val merged = itemModel?.attach(itemModel2 as? ItemModel.CoreModel) == true
                                    // The second item is removed whether or not the merge
                                    // succeeded.
                                    slot2?.removeItem()
                                    // Refreshes the upgrade window's slot, marks its building
                                    // used, updates the window, then clears its coreSlot after
                                    // that update.
                                    Windows.itemUpgradeWindow.slot?.update()
                                    Windows.itemUpgradeWindow.building?.useBuilding(true)
                                    Windows.itemUpgradeWindow.update()
                                    Windows.itemUpgradeWindow.coreSlot = null
                                    hideTable()
                                    if (merged) {
                                        SoundManager.playSound("level_up.wav")
                                        Windows.confirmWindow.setAndOpenWindow(
                                            bundle("merge_success_title"),
                                            bundle("merge_success_message"),
                                            null,
                                            null,
                                            false
                                        )
                                    } else if (itemModel2 is ItemModel.CoreModel) {
                                        var additionalInfo = ""
                                        var removedMember: CustomPerk.PerkInfo.PerkItem?
                                        if (Randomizer.static.isInPercent(10, bundle("treat_remove"))) {
                                            removedMember = itemModel?.removeRandomPerkItem()
                                            additionalInfo =
                                                bundle("gear_treat_removed_message") + "\n\n" + removedMember?.getInfo(null, 0, false, null, null)
                                        }
                                        Windows.confirmWindow.setAndOpenWindow(
                                            bundle("merge_failed_title"),
                                            bundle("merge_failed_message") + "\n" + additionalInfo,
                                            null,
                                            null,
                                            false
                                        )
                                    }
                                }
                            }
                        } else {
                            SoundManager.playSound("button_click2.wav")
                            val merged = itemModel?.attach(itemModel2 as? ItemModel.CoreModel) == true
                            slot2?.removeItem()
                            Windows.itemUpgradeWindow.slot?.update()
                            Windows.itemUpgradeWindow.building?.useBuilding(true)
                            Windows.itemUpgradeWindow.update()
                            Windows.itemUpgradeWindow.coreSlot = null
                            hideTable()
                            if (merged) {
                                SoundManager.playSound("level_up.wav")
                                Windows.confirmWindow.setAndOpenWindow(
                                    bundle("merge_success_title"),
                                    bundle("merge_success_message"),
                                    null,
                                    null,
                                    false
                                )
                            } else if (itemModel2 is ItemModel.CoreModel) {
                                var additionalInfo = ""
                                var removedMember: CustomPerk.PerkInfo.PerkItem?
                                if (Randomizer.static.isInPercent(10, bundle("treat_remove"))) {
                                    removedMember = itemModel?.removeRandomPerkItem()
                                    additionalInfo =
                                        bundle("gear_treat_removed_message") + "\n\n" + removedMember?.getInfo(null, 0, false, null, null)
                                }
                                Windows.confirmWindow.setAndOpenWindow(
                                    bundle("merge_failed_title"),
                                    bundle("merge_failed_message") + "\n" + additionalInfo,
                                    null,
                                    null,
                                    false
                                )
                            }
                        }
                    }
                    // Returning true claims the touch, so this listener also receives the matching
                    // touchUp that clears buttonPressed.
                    return true
                }
        })}

        // Two fixed 240-wide columns: the target item on the left, the second item on the right.
        val merge = Table().apply {
            add(itemInfoTable).width(240f).space(5f)
            add(itemInfoTable2).width(240f).space(5f).row()
        }
        table.add(merge).expandX().padTop(5f).row()
        table.add(descriptionLabel).width(500f).pad(5f).row()
        descriptionLabel.setWrap(true)
        // The description is built once here from the "merge_desc" bundle with the argument "20"
        // and is not updated per item.
        descriptionLabel.setText(bundle("merge") + ": " + bundle("merge_desc", "20"))
        // colspan(2) lets the button row span both columns beneath the description.
        table.add(buttonTable).colspan(2).space(5f).grow()

        buttonTable.add(mergeButton).size(200f, 30f)
    }

    /**
     * Resets focus so the first info table's content pane scrolls. Each Button in buttonTable is
     * registered for focus navigation.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()

        firstFocuseActor = null
        primaryScrollPane = itemInfoTable.contentPane

        buttonTable.children.forEach {
            if (it is Button) Global.ui_stage.addFocusableActor(it)
            // The first child becomes the initial focus even if it is not a Button; here that is
            // mergeButton.
            if (firstFocuseActor == null) firstFocuseActor = it
        }

    }

}
