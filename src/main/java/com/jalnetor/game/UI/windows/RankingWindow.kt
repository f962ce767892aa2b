/*
 * Shows ranking entries taken from Global.rankings, switchable between the Dungeon, Quest and
 * Recent lists. The arrow buttons and the MENU_PREV/MENU_NEXT hot keys cycle rankingType and then
 * call update, which reloads the rankings through SaveManager and gives one list element to each
 * RankingButton by position. Pressing a button that holds an element passes it to
 * Windows.rankingUnitsWindow and opens that window. CharPanel is a separate Table that draws a
 * portrait frame, a unit's view facing down-left and its level text.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.RankingButton
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.UnitButton
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView

class RankingWindow : BaseWindow(true, true, EWindowSize.Normal, centeredTitle = true){
    lateinit var leftTable : TintedTable
    lateinit var saveButtonTable : Table
    /**
     * Number of ranking buttons built. It is read only inside init, so changing it after
     * construction adds or removes no buttons.
     */
    var NSave = 5
    lateinit var saveButtonPane : MyControllerScrollPane
    lateinit var rankingType: RankingType
    lateinit var typeLabel : Label
    lateinit var prevButton : UnitButton
    lateinit var nextButton : UnitButton
    lateinit var typeTable : Table
    /**
     * Zero-based position of the last pressed button. It is -1 when no button has been pressed
     * since the last update.
     */
    var saveIndex = -1
    lateinit var rankingButtons : ArrayList<RankingButton>
    override fun addFocusableActors() {
        super.addFocusableActors()
        rankingButtons.forEach { addFocusableActor(it) }
        // Indexing the first button needs at least one button, so NSave must be at least one.
        setFirstFocuseActor(rankingButtons[0])
    }
    init{
        leftTable = TintedTable()
        leftTable.setBackground("outlined_button_dark_up_10")
        saveButtonTable = Table()
        saveButtonPane = saveButtonTable.createScrollPane(style ="no-background")
        // Horizontal scrolling is off and vertical scrolling stays on, so a long list of buttons
        // scrolls vertically only.
        saveButtonPane.setScrollingDisabled(true, false)
        rankingType = RankingType.Dungeon
        typeLabel = Label(rankingType.getName(), Global.assets.uiSkin)
        prevButton = UnitButton("button_arrow_left", "simple", GameInput.NONE, HotKeyActor.EKeyPosition.TOP_LEFT_OUT).apply {
            onTouchDown {
                // prev and next wrap around the enum, so the arrows cycle through all three types
                // endlessly.
                this@RankingWindow.rankingType = this@RankingWindow.rankingType.prev()
                this@RankingWindow.update()
                return@onTouchDown true
            }
        }
        nextButton = UnitButton("button_arrow_right", "simple", GameInput.NONE, HotKeyActor.EKeyPosition.TOP_LEFT_OUT).apply {
            onTouchDown {
                this@RankingWindow.rankingType = this@RankingWindow.rankingType.next()
                this@RankingWindow.update()
                return@onTouchDown true
            }
        }
        typeTable = Table().apply{
            add(prevButton).size(24f).space(2f)
            val labelBackground = TintedTable()
            add(labelBackground).apply{
                labelBackground.add(typeLabel).size(100f, 24f).space(2f)
                typeLabel.setAlignment(Align.center)
            }
            add(nextButton).size(24f).space(2f)
        }
        setTintBackground(true)
        // The menu hot keys are bound to the same arrow buttons, so they work through those
        // buttons' handlers.
        enrollHotKey(GameInput.MENU_PREV, prevButton)
        enrollHotKey(GameInput.MENU_NEXT, nextButton)

        saveIndex = -1
        // One button is built per slot. Each button's listener captures its own loop value i.
        rankingButtons = ArrayList<RankingButton>().apply{
            for(i in 0 until NSave){
                val thisButton = RankingButton()
                thisButton.addListener(
                    object:InputListener(){
                        // Plays a sound when the pointer enters the button, separate from the
                        // press sound below.
                        override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                            SoundManager.playSound("button_click.wav")
                        }

                        override fun touchDown(
                            event: InputEvent?,
                            x: Float,
                            y: Float,
                            pointer: Int,
                            button: Int
                        ): Boolean {
                            // An empty slot still records its position and plays the click sound,
                            // but the check below keeps it from opening anything.
                            saveIndex = i
                            if(thisButton.elt != null){
                                Windows.rankingUnitsWindow.rankingElts = thisButton.elt
                                Windows.rankingUnitsWindow.open()
                            }
                            SoundManager.playSound("button_click2.wav")
                            return true
                        }
                    }
                )
                add(thisButton)
            }
        }

        nameLabel.setText(I18NManager.getBundle("menu_rankings"))
        val headerTable = Table()
        val contentTable = Table()
        // Layout: a 35-pixel header holding the type selector sits above a 620-pixel-wide content
        // area that holds the scrolling button list.
        table.add(headerTable).height(35f).padLeft(10f).padRight(10f).growX().row()
        table.add(contentTable).width(620f).padLeft(5f).padRight(5f).growY().row()
        contentTable.add(leftTable).growX().pad(5f).grow().row()
        leftTable.add(saveButtonPane).grow()
        headerTable.add(typeTable)
        // Spacer rows frame the list only when there are more than five buttons. With the default
        // of five, neither spacer is added.
        if(NSave > 5){
            saveButtonTable.add().height(5f).row()
        }
        rankingButtons.forEach {
            saveButtonTable.add(it).growX().height(45f).space(5f).padLeft(10f).padRight(10f).row()
        }
        if(NSave > 5){
            saveButtonTable.add().height(5f).row()
        }
        val bottomRightTable = Table()
        // The empty growing table pushes bottomRightTable to the far right of the header.
        headerTable.add(Table()).grow()
        headerTable.add(bottomRightTable).expand().right().bottom()
        bottomRightTable.apply{
            add().width(120f)
        }
        // Filling the buttons here means the window shows data before its first open.
        update()
    }
    override fun open(): Boolean {
        return super.open()
    }
    override fun update() {
        typeLabel.setText(rankingType.getName())
        // Rankings are made to exist before being read. The safe calls below still cover a null
        // Global.rankings, in which case every button gets a null element.
        SaveManager.loadOrCreateRankingsIfNotExist()
        saveIndex = -1
        val modeElts = when(rankingType){
            RankingType.Dungeon -> Global.rankings?.dungeonModeElts
            RankingType.Quest -> Global.rankings?.questModeElts
            RankingType.Recent -> Global.rankings?.recentElts
        }
        // getOrNull leaves the extra buttons empty when a list is short. For example, with three
        // entries, buttons 4 and 5 get null.
        rankingButtons.forEachIndexed { i, thisButton ->
            val thisElt = modeElts?.getOrNull(i)
            // The displayed rank is one-based, while saveIndex stays zero-based.
            thisButton.index = i+1
            thisButton.elt = thisElt
        }
    }
    override fun onWindowClosed() {
        // Closing this window refreshes the unit info window.
        Windows.unitInfoWindow.update()
    }

    enum class RankingType{
        Dungeon, Quest, Recent;
        fun getName() : String {
            return bundle("RankingType.$this")
        }
        fun next() : RankingType{
            // Adding one and taking the remainder wraps the last entry to the first: Recent (2)
            // gives (2+1)%3 = 0, Dungeon.
            return RankingType.entries[(this@RankingType.ordinal + 1) % RankingType.entries.size]
        }
        fun prev() : RankingType {
            // Adding size-1 instead of subtracting one keeps the value non-negative: Dungeon (0)
            // gives (0+2)%3 = 2, Recent.
            return RankingType.entries[
                (this@RankingType.ordinal + RankingType.entries.size-1) % RankingType.entries.size
            ]
        }
    }

    class CharPanel : Table(){
        var elapsedTime = 0f
        var unit : UnitModel? = null
            set(value){
                field = value
                viewUnits = null
                // A null unit clears viewUnits but leaves the earlier name and level text in
                // place.
                value?:return
                indexLabel.setText("0")
                // The name falls back in order: the unit's own name, then the localized class
                // name, then the localized race name.
                nameToDisplay = (value.unitName ?: (if(value.className != null) I18NManager.getObjName(value.className) else I18NManager.getObjName(value.raceName))).toString()
                classToDisplay = "Lvl " + value.get(EStat.LVL)
                field = value
                // A unit without a view has onRoom set to false and its perks cleared before
                // Global.vc creates the view.
                if(value.view == null){
                    value.onRoom = false
                    value.perks = null
                    Global.vc.createView(value)
                }
                viewUnits = (value.view as? UnitView)?.viewUnits
            }
        var viewUnits: Array<ViewUnit?>? = null
        /**
         * The non-null assertions throw during construction if either asset is missing from
         * viewUnitsMap.
         */
        var hp_region = (Global.assets.viewUnitsMap.get("hp_region")!! as TextureRegionViewUnit).region!!
        val death_door_region = (Global.assets.viewUnitsMap.get("deaths_door")!! as TextureRegionViewUnit).region!!
        var ally_hp_color = Color(0f, 0.7f,0f, 1f)
        var hpPositionX = 3f
        var hpPositionY = 2f
        var vu : ViewUnit? = Global.assets.viewUnitsMap["potrait_dl"]
        var grayColor = Color(0.3f, 0.3f, 0.3f, 1f)
        var nameToDisplay = "WTF"
        var classToDisplay = "TF"
        var indexLabel = Label("", Global.assets.uiSkin)
        var nameLabel = Label("", Global.assets.uiSkin)
        var classLabel = Label("", Global.assets.uiSkin)
        init{
            touchable = Touchable.enabled
        }
        override fun act(delta: Float) {
            super.act(delta)
            // Accumulates the global frame time on each act call.
            elapsedTime += Gdx.graphics.deltaTime
        }
        /**
         * Both regions have no initializer here and are assigned in the init block at the end of
         * the class.
         */
        var selectedRegion : TextureRegion?
        var normalRegion : TextureRegion?
        override fun draw(batch: Batch, parentAlpha: Float) {
            batch.color =  Color.WHITE
            super.draw(batch, parentAlpha)
            // The frame region is drawn at the panel's lower-left corner at its own size.
            batch.draw(normalRegion, x, y)
            val targetUnit = unit
            val gdxFont = Global.assets.font
            if(targetUnit != null){
                gdxFont.color = Color.WHITE
                // The portrait is centered horizontally and drawn 11 pixels above the bottom. For
                // example, a width of 40 puts it at x+20.
                vu?.draw(batch, 0f, Dir.DL, 0, x + width /2, y+11, 0f, viewUnits, (targetUnit.view as? UnitView)?.colors)
                gdxFont.draw(batch, classToDisplay, x+3f, y)
                gdxFont.color=  Color.WHITE
            }
            batch.color = Color.WHITE
        }
        init{
            selectedRegion = Global.assets.getRegion("potrait_frame_bdry", spriteName = "ui.atlas")
            normalRegion = Global.assets.getRegion("potrait_frame", spriteName = "ui.atlas")
        }
    }
}
