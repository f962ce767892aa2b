/*
 * Shows a queue of unlocked items one at a time in a centered, half-size modal window. Callers
 * queue keys with addUnlock, then open resets the cursor to the first key and renders it through
 * setItem and setUnlock. Each touch on the next button moves the cursor on and either renders the
 * next key or hides the window. setUnlock rebuilds the inner table from the asset maps as party,
 * unit class or building content, and relabels the button on the last entry. Closing clears the
 * queue and the soul-collected flag, so keys must be added again before each opening.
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
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.jalnetor.game.Global
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import java.io.FileNotFoundException

class UnlockDisplayWindow : BaseWindow(
    true, true,
    EWindowSize.Half, EWindowPosition.Center
) {
    var nextButton: TextButton
    /**
     * Cursor into unlocks. open and onWindowClosed reset it to 0, and only the next button's
     * touchDown advances it.
     */
    var index = 0
    /**
     * Queued keys, rendered in insertion order. Duplicates are kept and shown twice.
     */
    val unlocks = Array<String>()
    var innerTable: TintedTable
    var titleLabel: Label
    var unlockLabel: Label
    var descriptionLabel: Label
    var soulCollectedLabel: Label
    var buttonTable: Table
    /**
     * Read only by open to show or hide soulCollectedLabel. It is reset to false on close, so it
     * must be set before every open that needs it.
     */
    var showSoulCollected = false

    init {
        nextButton = TextButton(I18NManager.getBundle("next_button"), Global.assets.uiSkin)
        // With the text not hittable, touches on it land on the button and reach the listener
        // below.
        nextButton.label.touchable = Touchable.disabled

        innerTable = TintedTable()
        titleLabel = Label("", Global.assets.uiSkin, "title", Color.WHITE)

        unlockLabel = Label("", Global.assets.uiSkin, "large", Color.WHITE)
        unlockLabel.setWrap(true)
        unlockLabel.setAlignment(Align.center)
        // Color markup is switched on in the font data itself, so it affects every label drawn
        // with that font.
        unlockLabel.style.font.data.markupEnabled = true
        descriptionLabel = Label("", Global.assets.uiSkin)
        soulCollectedLabel = Label("", Global.assets.uiSkin)
        buttonTable = Table()

        // Drops whatever the base window put in table, so the rows below form the whole layout.
        table.clearChildren()
        titleLabel.setAlignment(Align.center)
        table.add(titleLabel).growX().width(260f).height(40f).spaceTop(12f).row()
        table.add(soulCollectedLabel).growX().width(260f).height(20f).padTop(0f).spaceBottom(4f).row()
        titleLabel.setWrap(true)
        table.add(innerTable).space(8f).grow().row()
        descriptionLabel.setWrap(true)
        table.add(descriptionLabel).growX().width(250f).space(8f).row()
        table.add(buttonTable).growX().height(40f)

        buttonTable.add(nextButton)


        nextButton.addListener(object : InputListener() {
            override fun enter(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                fromActor: Actor?
            ) {
                super.enter(event, x, y, pointer, fromActor)
                // Plays on pointer hover, not on press.
                SoundManager.playSound("button_click2.wav")
            }

            override fun touchDown(event: InputEvent?,
                                   x: Float,
                                   y: Float,
                                   pointer: Int,
                                   button: Int): Boolean {
                // The index is advanced before the check. With 3 keys, touches move it to 1 and 2
                // and render those; the third touch makes it 3 and hides the window.
                index++

                if (index < unlocks.size) {
                    setItem()
                } else {
                    hideTable()
                }
                // Returning true marks the touch as handled, so this listener also receives the
                // matching touchUp.
                return true
            }
        })
    }

    fun addUnlock(vararg strs: String) {
        for(o in strs) {
            unlocks.add(o)
        }
    }

    fun addUnlock(strArray: Array<String>) {
        unlocks.addAll(strArray)
    }

    fun hasUnlock(): Boolean {
        return unlocks.size > 0
    }

    /**
     * Does nothing when index is out of range, for example on an empty queue.
     */
    fun setItem() {
        if (index < unlocks.size) {
            unlocks.getOrNull(index)?.let {
                setUnlock(it)
            }
        }
    }

    /**
     * Builds the display for one key. The label texts are set from the object name and
     * description, then content is added by the kind of key. The button text and the first-entry
     * sound depend on index.
     */
    fun setUnlock(str: String) {
        // Removes the previous entry's cells, so unlockLabel is added again on every call.
        innerTable.clear()
        titleLabel.setText( bundle( "unlock_title" ) )
        unlockLabel.setText( I18NManager.getBundle( "unlocked_message",
            I18NManager.getObjName( str ) ) )

        innerTable.add(unlockLabel).colspan(3).space(5f).growX().row()
        descriptionLabel.setText( I18NManager.getObjDesc( str ) )

        // QuestMode keeps the unlock message but replaces the title and the description.
        if( str == "QuestMode" ) {
            titleLabel.setText( bundle( "quest_mode" ) )
            descriptionLabel.setText( bundle( "quest_mode_desc" ) )
        }

        // The branches are checked in order and only one runs: party key, then unit class key,
        // then in-game town building. A key that matches none shows only the message and the
        // description.
        if( Global.assets.partyInfoMap.containsKey( str ) ) {
            val info = Global.assets.partyInfoMap.get( str ) as Party.PartyInformation
            info.leader?.let {
                Global.assets.getClassArcheoType( it )?.let { model ->
                    val potrait = PotraitTable()
                    potrait.unitModel =  model 
                    potrait.drawStand =  true 
                    potrait.drawHp =  false 
                    innerTable.add( potrait ).expandX().size( 60f, 60f ).row()
                }
            }

            // A null member list counts as zero, so a party without members gets no empty portrait
            // row.
            if( ( info.members?.size ?: 0 ) > 0 ) {
                val table = Table()
                innerTable.add( table ).height( 60f ).growX().row()
                info.members?.let {
                    for ( str2 in it ) {
                        // Members with no archetype are skipped without leaving a gap.
                        Global.assets.getClassArcheoType( str2 )?.let { model ->
                            val potrait = PotraitTable()
                            potrait.unitModel =  model 
                            potrait.drawStand =  true 
                            potrait.drawHp =  false 
                            table.add( potrait ).size( 60f, 60f )
                        }
                    }
                }
            }
        }
        else if (Global.assets.unitClassMap.containsKey(str)) {
            Global.assets.getClassArcheoType( str )?.let { model ->
                val potrait = PotraitTable()
                potrait.unitModel =  model 
                potrait.drawStand =  true 
                potrait.drawHp =  false 
                innerTable.add(potrait).size(40f, 60f).expandX().space(10f)
            }
        }
        else if (InputManager.inGame && Global.mc.town.unlockedBuildings.contains(str)) {
            titleLabel.setText(bundle("new_building"))
            val potrait = PotraitTable()
            // createView runs only for a non-null model; the portrait is still added when the
            // model is null.
            val model = UnitGenerator.createBuilding( str )
            model?.let {
                Global.vc.createView(it)
            }

            val unitModel: UnitModel? = model
            potrait.unitModel = unitModel
            // [YELLOW] ... [] is libGDX color markup; the closing [] restores the previous color.
            descriptionLabel.setText(I18NManager.getObjDesc(str) + "\n [YELLOW]* " + bundle("building_unlock_desc") + "[]")
            innerTable.add(potrait).expandX().height(90f)
        }

        // With 3 keys, indices 0 and 1 show next and index 2 shows close.
        if (index >= unlocks.size - 1) {
            nextButton.setText(I18NManager.getBundle("close"))
        } else {
            nextButton.setText(I18NManager.getBundle("next_button"))
        }

        // The level-up sound plays only for the first entry, which is the one rendered by open.
        if( index <= 0 ) {
            SoundManager.playSound("level_up.wav")
        }
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor( nextButton )

        setFirstFocuseActor( nextButton )
    }

    /**
     * Renders the first queued key and applies showSoulCollected before the base open, whose
     * result is returned.
     */
    override fun open(): Boolean {
        index = 0
        setItem()

        if( showSoulCollected ) {
            soulCollectedLabel.isVisible = true
        } else {
            soulCollectedLabel.isVisible = false
        }
        return super.open()
    }

    /**
     * Resets the queue, the cursor and the flag so the next batch starts fresh.
     */
    @Throws(FileNotFoundException::class)
    override fun onWindowClosed() {
        super.onWindowClosed()

        showSoulCollected = false

        index = 0
        unlocks.clear()
    }
}
