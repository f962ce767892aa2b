/*
 * Runs a short slideshow: opening shows an intro message, and each touch on the content or any
 * game input calls setNext. setNext steps index through two parallel arrays, one of screenshot
 * files and one of title keys, and closes the window once index passes the last screenshot. Only
 * one screenshot texture is held at a time in currentTexture, and it is disposed whenever a new
 * one loads or the window reopens.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.OrderedMap
import com.jalnetor.game.Global
import com.jalnetor.game.UI.ClassInfoButton
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.UnitButton
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.Assets
import com.jalnetor.game.managers.I18NManager

class CommersialVersionInfoWindow : BaseWindow(false, false, EWindowSize.Normal) {
    /**
     * Position in screenshotList and bundleNameList; open sets it to -1 so the intro text acts as
     * the slot before the first screenshot.
     */
    var index = 0;
    private var currentTexture: Texture? = null
    val classButtonsMap = OrderedMap<String, ClassInfoButton>()
    /**
     * Read with bundleNameList by the same index, so entry i of each array belongs to the same
     * slide.
     */
    var screenshotList = arrayOf("class_map.png", "skill_map.png", "biomes1.png", "biomes2.png")
    var bundleNameList = arrayOf("various_classes_msg", "various_skills_msg", "various_biomes_msg", "and_town_msg")
    var prevButton: UnitButton;
    lateinit var contentTable: Table
    val titleOuterTable = Table()
    lateinit var titleLabel: Label;
    init {
        prevButton = UnitButton("button_arrow_left", "small", GameInput.NONE, HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT)
        prevButton.onTouchDown {
            setNext()
            true
        }
        contentTable = Table(Global.assets.uiSkin)
        contentTable.setBackground(Global.assets.patternBackGround)

        titleLabel = Label("", Global.assets.uiSkin, "title", Color.WHITE)
        table.setBackground(Global.assets.fancyFrameBackGround)
        table.add(contentTable).size(605f, 325f)

        titleOuterTable.setBackground(null as Drawable?)
        titleOuterTable.add(titleLabel)
        table.addActor(titleOuterTable)
        // Placed by absolute position on top of table rather than in a cell, so the title overlays
        // the frame.
        titleOuterTable.setSize(220f, 40f)
        titleOuterTable.setPosition(210f, 288f)
        titleLabel.setAlignment(Align.center)
        titleLabel.setTouchable(Touchable.disabled)
    }

    // Shows the next screenshot with its title, or closes the window after the last one.
    fun setNext() {
        // The title frame is drawn only once slides begin; open clears it again for the intro
        // text.
        titleOuterTable.setBackground(Global.assets.titleFancyFrameBackGround)
        index += 1

        // getOrNull turns running past the end into null: the fifth call after open gives index 4,
        // so the window hides.
        val texName = screenshotList.getOrNull(index)
        if (texName != null) {

            val bundleName = bundleNameList.getOrNull(index)
            // A missing title key leaves the previous title showing.
            if (bundleName != null) {
                titleLabel.setText(bundle(bundleName))
            }

            val newTexture = Texture(Gdx.files.internal(Assets.DATA_PATH + "demo_tease/" + texName))
            // The new texture is created before the old one is disposed, so currentTexture is
            // always the texture the visible Image draws.
            currentTexture?.dispose()
            currentTexture = newTexture
            val tex = Image(newTexture)

            contentTable.clearChildren()
            contentTable.add(tex).size(605f, 325f)
            // Each new Image needs its own listener, since clearChildren removed the previous
            // Image together with its listener.
            tex.onTouchDown {
                setNext()
                true
            }
        } else {
            this.hideTable()
        }
    }

    override fun open(): Boolean {
        // Starting at -1 makes the first setNext show screenshot 0.
        index = -1
        titleOuterTable.setBackground(null as Drawable?)
        contentTable.clearChildren()
        // Releases any texture left from a previous viewing, so the intro starts with no
        // screenshot held.
        currentTexture?.dispose()
        currentTexture = null
        var pressAnyKeyTable = Table()
        pressAnyKeyTable.add(Label(bundle("commersial_version_info_text"), Global.assets.uiSkin, "large", Color.WHITE))
        pressAnyKeyTable.setTouchable(Touchable.enabled)
        contentTable.add(pressAnyKeyTable).grow()
        pressAnyKeyTable.onTouchDown {
            setNext()
            true
        }
        titleLabel.setText(I18NManager.getBundle("commersial_version_info_title"))
        return super.open()
    }

    override fun addFocusableActors() {
        super.addFocusableActors()
        for (actor in classButtonsMap) {
            this.addFocusableActor(actor.value)
        }
        this.setFirstFocuseActor(classButtonsMap.get("Adventurer"))
    }

    /**
     * Any received input, of whatever kind, advances the slideshow the same way a touch does.
     */
    override fun onInputReceived(input: GameInput) {
        super.onInputReceived(input)
        setNext()
    }
}
