/*
 * Lists fifteen save slots as buttons and lets the player pick one to supply a skirmish party for
 * one of two sides. Construction builds one button per slot inside a vertically scrolling pane.
 * update() reloads every slot from its env file, rebuilding corrupted ones from the matching
 * dungeon file, and start() acts only on buttons whose env update() has filled in. A touch on a
 * slot records saveIndex and calls start(), which hands that save's player party to
 * selectUnitFromEnvWindow. CharPanel is a nested table that draws one unit's portrait and level.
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
import com.jalnetor.game.Global
import com.jalnetor.game.UI.EnvButton
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.MessageManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.MenuScreen
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.Dir
import com.jalnetor.game.view.UnitView

class SkirmishSaveFileSelectionWindow() : BaseWindow(
    true, true, EWindowSize.Normal
) {
    private var partyIndex = 0 //模拟遭遇战的 两只party

    var menuScreen: MenuScreen? = null

    var startButtonPressed = false

    fun getPartyIndex(): Int {
        return partyIndex
    }


    /**
     * Index 0 selects the green side and the first input info, while any other value selects red
     * and the second; getOrNull means a missing list or entry passes null to setIM.
     */
    fun setPartyIndex(v: Int) {
        partyIndex = v
        if (partyIndex == 0) {
            nameLabel.setText("[GREEN]" + bundle("green_team") + "[]")
            InputManager.setIM(Windows.skirmishWindow.inputInfos?.getOrNull(0))
        } else {
            nameLabel.setText("[RED]" + bundle("red_team") + "[]")
            InputManager.setIM(Windows.skirmishWindow.inputInfos?.getOrNull(1))
        }
    }



    lateinit var leftTable: TintedTable
    lateinit var saveButtonTable: Table
    /**
     * Read only during init, so changing it afterwards adds or removes no buttons; slot i maps to
     * the files env{i}.sav and dungeon{i}.sav.
     */
    var NSave = 15

    lateinit var saveButtonPane: MyControllerScrollPane
    /**
     * A value of -1 means no slot is chosen; start() refuses while it is negative, and update()
     * resets it.
     */
    var saveIndex = -1
    lateinit var saveButtons: ArrayList<EnvButton>

    /**
     * Clears the input mapping that setPartyIndex installed and refreshes the unit info window.
     */
    override fun onWindowClosed() {
        Windows.unitInfoWindow.update()
        InputManager.setIM(null)
    }

    init {
        leftTable = TintedTable()
        leftTable.setBackground("outlined_button_dark_up_10")


        saveButtonTable = Table()
        saveButtonPane = createScrollPane(saveButtonTable, "no-background")
        saveButtonPane.setScrollingDisabled(true, false)

        setTintBackground(true)

        saveIndex = -1
        saveButtons = ArrayList<EnvButton>()
        // Each listener captures its own loop index, so button 4 always writes saveIndex = 4.
        for (index in 0 until NSave) {
            val button = EnvButton()
            button.addListener(object : InputListener() {
                override fun enter(event: InputEvent?, x1: Float, y1: Float, pointer: Int, fromActor: Actor?) {

                    SoundManager.playSound("button_click.wav")
                }

                // A single touch both selects the slot and starts loading it; the second click
                // sound plays only after start() returns.
                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    saveIndex = index
                    start()
                    SoundManager.playSound("button_click2.wav")
                    return true
                }
            })
            saveButtons.add(button)


        }
        nameLabel.setText("[GREEN]" + bundle("green_team") + "[]")


        val topTable = Table()
        val centerTable = Table()

        table.add(topTable).height(35f).padLeft(10f).padRight(10f).growX().row()

        table.add(centerTable).width(620f).padLeft(5f).padRight(5f).growY().row()

        centerTable.add(leftTable).growX().pad(5f).grow().row()
        leftTable.add(saveButtonPane).grow()

        // Spacer rows above and below the list are added only when there are more than five slots.
        if (NSave > 5)  saveButtonTable.add().height(5f).row()
        for (button in saveButtons) saveButtonTable.add(button).growX().height(45f).space(5f)
            .padLeft(10f).padRight(10f).row()
        if (NSave > 5)  saveButtonTable.add().height(5f).row()






        val rightTableCenter = Table()
        val rightTableBottom = Table()
        topTable.add(rightTableCenter).grow()
        topTable.add(rightTableBottom).expand().right().bottom()






        rightTableBottom.add().width(120f)

    }

    fun start() {
        if (saveIndex < 0) {
            MessageManager.showBigMessage(I18NManager.getBundle("msg_select_a_data_first"))
            return
        }

        // getOrNull returns quietly if saveIndex is past the end of the list.
        val button = saveButtons.getOrNull(saveIndex) ?: return
        // The corrupted flag is checked first; a slot that is neither corrupted nor holding an env
        // does nothing and shows no message.
        if (button.corruptedEnv)  MessageManager.showBigMessage(I18NManager.getBundle("corrupted_save"), 3f)
        else if (button.env != null) {
            // Reads the file again instead of reusing button.env; if that load returns null, the
            // party handed on is null as well.
            val env = SaveManager.loadEnv("env" + saveIndex + ".sav", showMessage = false)
            // The team size limit comes from the skirmish window's current max hire stat.
            Windows.selectUnitFromEnvWindow.memberSize = Windows.skirmishWindow.maxHireStat.value()
            Windows.selectUnitFromEnvWindow.party = env?.playerParty
            Windows.selectUnitFromEnvWindow.open()
        }
    }


    override fun addFocusableActors() {
        super.addFocusableActors()
        for (b in saveButtons) addFocusableActor(b)
        // Throws if saveButtons is empty, so NSave must be at least one.
        setFirstFocuseActor(saveButtons[0])
    }

    /**
     * Since button is passed to loadEnv and corruptedEnv is reset just before and read just after,
     * a null result is told apart as either corrupted or absent. For example, if env3.sav is
     * corrupted but dungeon3.sav loads, env3.sav is rewritten from it and slot 3 shows as a normal
     * save.
     */
    override fun update() {
        saveIndex = -1
        for ((i, button) in saveButtons.withIndex()) {
            button.corruptedEnv = false
            button.index = i
            val env = SaveManager.loadEnv("env$i.sav", showMessage = false, button = button)
            if (env != null) {
                button.hasSave = true
                button.env = env
            } else if (button.corruptedEnv) {
                // a corrupted env save is rebuilt from the matching dungeon save
                val e = SaveManager.loadEnvFromGame("dungeon$i.sav")
                if (e != null) {
                    button.hasSave = true
                    // Overwriting the corrupted file means the next update() loads it directly,
                    // without rebuilding it again.
                    SaveManager.saveEnv(e, "env$i.sav")
                    button.env = e
                    button.corruptedEnv = false
                } else {
                    button.hasSave = false
                    button.env = null
                }
            } else {
                button.hasSave = false
                button.env = null
            }
        }
    }

    /**
     * Setting unit fills in the display strings, makes sure the unit has a view, and caches that
     * view's parts for draw().
     */
    class CharPanel : Table() {
        var elapsedTime: Float = 0.toFloat()
        var unit: UnitModel? = null
            set(u) {
                field = u
                // Cleared first, so a null unit or one whose view is not a UnitView leaves no
                // parts from the previous unit.
                viewUnits = null
                if (u != null) {
                    indexLabel.setText(0.toString() + "")
                    // The name falls back in order: unitName, then the localized className, then
                    // the localized raceName.
                    nameToDisplay = (u.unitName ?:
                        if (u.className != null) I18NManager.getObjName(u.className)
                        else I18NManager.getObjName(u.raceName)).toString()
                    classToDisplay = "Lvl " + u.get(EStat.LVL)
                    field = u
                    // A view is built only when none exists; onRoom and perks are cleared before
                    // createView runs.
                    if (u.view == null) {
                        u.onRoom = false
                        u.perks = null
                        Global.vc.createView(u)
                    }

                    viewUnits = (u.view as? UnitView)?.viewUnits
                }
            }
        var viewUnits: Array<ViewUnit?>? = null
        var hp_region = (Global.assets.viewUnitsMap["hp_region"] as TextureRegionViewUnit).region!!
        val death_door_region = (Global.assets.viewUnitsMap["deaths_door"] as TextureRegionViewUnit).region!!
        var ally_hp_color = Color(0f, 0.7f, 0f, 1f)
        var hpPositionX = 3f
        var hpPositionY = 2f
        var vu: ViewUnit? = Global.assets.viewUnitsMap["potrait_dl"]
        var grayColor = Color(0.3f, 0.3f, 0.3f, 1f)

        var nameToDisplay = "WTF"
        var classToDisplay = "TF"
        lateinit var indexLabel: Label
        lateinit var nameLabel: Label
        lateinit var classLabel: Label
        var selectedRegion: TextureRegion? = null
        var normalRegion: TextureRegion? = null

        init {
            indexLabel = Label("", Global.assets.uiSkin)
            nameLabel = Label("", Global.assets.uiSkin)
            classLabel = Label("", Global.assets.uiSkin)


            touchable = Touchable.enabled
            selectedRegion =
                Global.assets.getRegion("potrait_frame_bdry", "ui.atlas")
            normalRegion = Global.assets.getRegion("potrait_frame", "ui.atlas")
        }

        override fun act(delta: Float) {
            super.act(delta)
            // Accumulates the global frame delta rather than the delta argument passed to act.
            elapsedTime += Gdx.graphics.getDeltaTime()
        }

        /**
         * Draws the frame at the panel origin, then the portrait facing DL, centred horizontally
         * and 11 units above the bottom edge, then the level text 3 units in from the left edge;
         * the batch colour is reset to white before and after.
         */
        override fun draw(batch: Batch, parentAlpha: Float) {
            batch.color = Color.WHITE
            super.draw(batch, parentAlpha)
            batch.draw(normalRegion, getX(), getY())

            val unit = this.unit
            val font = Global.assets.font
            if (unit != null) {
                font.color= Color.WHITE
                val vu = this.vu
                if (vu != null) vu.draw(
                    batch, 0f, Dir.DL, 0,
                    x + width / 2, y + 11f, 0f, viewUnits, (unit.view as? UnitView)?.colors
                )
                font.draw(batch, classToDisplay, x + 3, y)
                font.color= Color.WHITE
            }
            batch.color = Color.WHITE
        }
    }

}
