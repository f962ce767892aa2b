/*
 * Lists the head entries of TutorialManager as numbered buttons in two columns and lets the player
 * jump to one of them. update rebuilds the whole layout and the buttons list, and
 * addFocusableActors reuses that list for focus. The first entry at or past the current tutorial
 * position is shown in green.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.TutorialManager

class TutorialEntrySelectionWindow: BaseWindow(true, true, BaseWindow.EWindowSize.Small, BaseWindow.EWindowPosition.Center, null, false, false) {
    override var ignoreLock = true
    var buttons = arrayListOf<Button>()

    override fun update() {
        buttons.clear()
        table.clearChildren()

        val contentTable = Table()
        val title = UnderlinedLabel(bundle("choose_a_tutorial_entry_title"), EFontSize.Medium)
        table.add(title).height(20f).pad(20f).padBottom(12f).row()
        table.add(contentTable).pad(20f).padTop(0f)
        var leftTable = Table()
        var rightTable = Table()
        contentTable.add(leftTable).space(10f)
        contentTable.add(rightTable).space(10f)
        // index counts every entry in the list, while entryIndex counts only head entries and
        // gives the 1-based number shown on each button.
        var index = 0
        var entryIndex = 0
        var currentSet = false
        TutorialManager.entries.forEach {
            if (it.headEntry) {
                entryIndex += 1

                var button = TextButton("     " + entryIndex + " " + bundle(it.name), Global.assets.uiSkin, "text_middle")
                button.label.touchable = Touchable.disabled
                button.label.setAlignment(Align.left)
                buttons.add(button)
                // For example, with entries [head, a, b, head] and TutorialManager.entryIndex 2,
                // the first head (index 0) stays plain and the second (index 3) turns green.
                if (!currentSet && index >= TutorialManager.entryIndex) {
                    button.label.setColor(Color.GREEN)
                    currentSet = true
                }
                button.onTouchDown {
                    hideTable()
                    // Picking the current entry repeats it through reDo, while any other entry
                    // goes through skipTo.
                    if (it == TutorialManager.currentEntry)
                        TutorialManager.reDo()
                    else TutorialManager.skipTo(it)
                    true
                }
                // From the seventh head entry on, the buttons go into the right column.
                if (entryIndex > 6)
                    leftTable = rightTable
                leftTable.add(button).width(160f).space(5f).row()
            }
            index += 1
        }

    }

    override fun addFocusableActors() {
        buttons.forEach {
            addFocusableActor(it)
        }
        // With no head entries, getOrNull passes null as the first focus actor.
        setFirstFocuseActor(buttons.getOrNull(0))
    }
}
