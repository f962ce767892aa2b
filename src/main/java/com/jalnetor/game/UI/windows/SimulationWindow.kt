/*
 * Lets the player plan a chain of class changes for each non-summoned party member, then runs a
 * resource simulation a chosen number of times. Setting party builds one portrait button and one
 * ClassChangeSelectBox per member. Each box holds five linked select boxes, where a choice in one
 * refills the next with that class's changeable classes. Pressing Simulate copies every box's
 * selections into the shared classChangeInfo map, keyed by unit, and then calls
 * ResourceSimulator.clearDungeon with the count from the number field, so party must be set first
 * for any class plan to be recorded.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.jalnetor.game.Global
import com.jalnetor.game.UI.ControllerSelectBox
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.PartyMemberButton
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.ResourceSimulator
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import ktx.async.KtxAsync
import kotlinx.coroutines.launch
import ktx.collections.addAll
import java.util.LinkedList

class SimulationWindow : BaseWindow(true, true, BaseWindow.EWindowSize.Normal) {

    /**
     * child links a box to the next one in its ClassChangeSelectBox chain; the last box of a chain
     * keeps null.
     */
    class ChildSelectBox<T> : ControllerSelectBox<T>(Global.assets.uiSkin) {
        var child : ChildSelectBox<T>? = null
    }
    /**
     * Registers the Simulate button as focusable and as the first focus, so controller navigation
     * starts on it.
     */
    override fun addFocusableActors() {
        super.addFocusableActors()
        addFocusableActor(proceedButton)
        setFirstFocuseActor(proceedButton)
    }

    class ClassChangeSelectBox : Table(Global.assets.uiSkin) {

        /**
         * Box 0 is filled from the unit's current class; every later box is filled only from the
         * selection in the box before it.
         */
        var selectBoxes : Array<ChildSelectBox<String>> = Array(5) { ChildSelectBox() }

        init {
            // The loop stops one short of the end because box i writes into box i+1, so the last
            // box gets no listener.
            for(i in 0 until selectBoxes.size -1) {
                val selectBox = selectBoxes[i]
                selectBox.child = selectBoxes[i+1]

                selectBox.addListener(object : ChangeListener() {
                    override fun changed(changeEvent: ChangeEvent, actor: Actor) {
                        val unitTemplate = Global.assets.getUnitTemplate(selectBox.selected)
                        if(unitTemplate != null) {
                            val changeableClasses = unitTemplate.changeableClasses?.map { it.className }
                            // If a template exists but has no changeable classes, the next box
                            // keeps whatever items it already had.
                            if(changeableClasses != null) {
                                selectBoxes[i + 1].clearItems()
                                // Appends "UnDefined" after the real options, e.g. changeable
                                // classes [A, B] give the items [A, B, UnDefined].
                                selectBoxes[i + 1].setItems(com.badlogic.gdx.utils.Array<String>(true, 16, String::class.java).apply { addAll(changeableClasses + "UnDefined") })
                            }
                        }else {
                            // if not defined so clear all other classes
                            for (j in i+1 until selectBoxes.size) {
                                selectBoxes[j].clearItems()
                            }
                        }
                    }
                })
            }
            selectBoxes.forEach {
                add(it).growX().row()
            }
        }

        /**
         * Only the first box is filled here; the others fill in through the listeners as
         * selections change. A unit with no class or no changeable classes leaves box 0 empty.
         */
        var unitModel: UnitModel? = null
            set(value) {
                field = value
                val changeableClasses = field?.unitClass?.changeableClasses?.map { it.className }
                if(changeableClasses != null) {
                    val selectBox = selectBoxes[0]
                    selectBox.setItems(
                        com.badlogic.gdx.utils.Array<String>(true, 16, String::class.java)
                            .apply { addAll(changeableClasses + "UnDefined") }
                    )
                }
            }
        /**
         * Gives one entry per box, in chain order, so the list always has five entries.
         */
        val classList : List<String> get() = selectBoxes.map { it.selected }
    }
    companion object {
        /**
         * Shared by every window instance and keyed by UnitModel; each press overwrites the entry
         * for each listed unit, and nothing here removes entries.
         */
        var classChangeInfo = HashMap<UnitModel, List<String>>()
    }

    val membersButtons = ArrayList<PartyMemberButton>()
    val membersTable = TintedTable()

    val membersPane: MyControllerScrollPane

    var infoLabel : Label
    var contentsTable : Table
    var proceedButton : TextButton
    var infoTable : Table
    var pane : ScrollPane
    var weight0Field : TextField
    var weight1Field : TextField
    var weight2Field : TextField
    var weight3Field : TextField
    var weight4Field : TextField
    var weight5Field : TextField
    var numberTextField : TextField
    var classChangeSelectBoxes = LinkedList<ClassChangeSelectBox>()
    /**
     * Rebuilds the member area from scratch, clearing both lists so boxes from an earlier party do
     * not feed their selections into the next simulation. Summoned members are skipped and get
     * neither a button nor class info.
     */
    var party: Party? = null
        set(value) {
            field = value
            val table = Table()
            membersTable.clear()
            membersTable.add(table).space(4f).growX()

            membersButtons.clear()
            classChangeSelectBoxes.clear()
            field?.members?.forEach {
                if (it.summonedType != ESummonType.Summon) {
                    val it_table = Table()
                    val memberButton = PartyMemberButton()
                    memberButton.potrait.skillUpIconClickable = true
                    memberButton.potrait.showUnitName = true
                    memberButton.potrait.showClassName = false
                    memberButton.potrait.showLevel = false
                    memberButton.setUnit(it)
                    it_table.add(memberButton).size(65f, 70f).row()

                    val classChangeSelectBox = ClassChangeSelectBox()
                    classChangeSelectBox.unitModel = it

                    classChangeSelectBoxes.add(classChangeSelectBox)
                    it_table.add(classChangeSelectBox).growX()
                    table.add(it_table).width(65f).space(2f).left()
                    membersButtons.add(memberButton)
                }
            }
        }

    init {
        // The members area scrolls only vertically, and the vertical bar is always shown.
        membersPane = membersTable.createScrollPane("no-background", false)
        membersPane.setScrollingDisabled(true, false)
        membersPane.setForceScroll(false, true)

        infoLabel = Label("", Label.LabelStyle(Global.assets.littleLargeFont, Global.assets.uiSkin.getColor("base_font_color")))
        contentsTable = Table(Global.assets.uiSkin)
        proceedButton = TextButton("Simulate", Global.assets.uiSkin)
        infoTable = Table()
        pane = ScrollPane(infoTable, Global.assets.uiSkin)
        pane.setOverscroll(false, false)
        pane.setFadeScrollBars(false)
        weight0Field = TextField("1", Global.assets.uiSkin)
        weight1Field = TextField("1", Global.assets.uiSkin)
        weight2Field = TextField("1", Global.assets.uiSkin)
        weight3Field = TextField("-1", Global.assets.uiSkin)
        weight4Field = TextField("-1", Global.assets.uiSkin)
        weight5Field = TextField("-1", Global.assets.uiSkin)
        numberTextField = TextField("5", Global.assets.uiSkin)



        // Empties the base window's table before laying out this window's own rows.
        this.table.clear()

        var table_top = Table()

        table_top.add(proceedButton)
        table_top.add(numberTextField)

        this.table.add(table_top).pad(15f).height(20f).expandX().fillX().row()

        this.table.add(membersPane).grow().row()
        infoTable.add(infoLabel).grow()
        proceedButton.onTouchDown {
            KtxAsync.launch {
                // Records the plan of every current box before the simulation starts, so
                // clearDungeon runs after classChangeInfo is filled.
                classChangeSelectBoxes.forEach {
                    val unit = it.unitModel
                    if (unit != null) {
                        classChangeInfo.put(unit, it.classList)
                    }
                }
                // Empty or non-numeric text falls back to 10, e.g. "abc" gives 10, although the
                // field starts at "5".
                val times = numberTextField.text?.toIntOrNull() ?: 10
                ResourceSimulator.clearDungeon(times)
            }
            // Returning true marks the touch as handled.
            true
        }

    }

    override fun update() {
        super.update()

    }

    override fun onInputReceived(input: GameInput) {
    }
}
