/*
 * Shows a window listing the traps a trap setter can build, with details for the chosen trap and a
 * construct button. Assigning trapSetter rebuilds the TrapSetterButton list, and update() then
 * places those buttons in a scrolling grid, clears the selection and registers focus targets.
 * Touching a button makes it the window's buttonSelected, which copies its price into the
 * construct button's stat table and fills the info table. The construct button fires through an
 * 800 ms delayed touch-down listener or a long-press hotkey.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.ObstacleInfoTable
import com.jalnetor.game.UI.PotraitTable
import com.jalnetor.game.UI.StatTable
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.setHotKey
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.createScrollPane
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.devices.TrapSetter
import com.jalnetor.game.stats.EStat

class TrapSetterWindow : BaseWindow(true, true, EWindowSize.Normal, EWindowPosition.Center){
    var trapSetter: TrapSetter? = null
        set(value) {
         field = value
         // This only rebuilds the list. The new buttons are not added to buildingTable until
         // update() runs.
         updateButtons()
        }
    var leftTable: Table = Table()
    var rightTable: Table = Table()
    var buildingTable: Table = Table()
    var obstacleInfoTable: ObstacleInfoTable = ObstacleInfoTable()
    var statTable: StatTable = StatTable(EStat.Gold, 0)
    var buildingPane: MyControllerScrollPane
    var abilityInfoPane: MyControllerScrollPane
    var buttonSelected:TrapSetterButton? = null
        set(value) {
            field = value
            // Clearing the selection shows 0 here.
            statTable.setDigit(value?.price ?: 0)
        }
    var floor: FloorModel? = null
    var trapSetterButtons = arrayListOf<TrapSetterButton>()
    var constructButton = TextButton(I18NManager.getBundle("construct"), Global.assets.uiSkin, "text_large").apply {
        label.touchable = Touchable.disabled
        setHotKey(GameInput.END)
    }

    init {
        buildingPane = createScrollPane(buildingTable).apply {
            // Scrolls the button grid by a fixed 150 units per step instead of a relative amount.
            this.setAbsScrollAmount(150f)
            this.setAbsoluteScroll(true)
        }
        abilityInfoPane = createScrollPane(obstacleInfoTable, "no-background").apply {
            setScrollingDisabled(true, false)
        }
        setHotKeyInfoTableY(20f)
        primaryScrollPane = buildingPane
        addNameTableCenter()
        with(Table()){
            table.add(this).grow()
            with(nameLabel) {
                setText(I18NManager.getBundle("trap_setter_title"))
            }
            with(descLabel) {
                setText(I18NManager.getBundle("trap_setter_desc"))
            }

            this.add(leftTable).width(320f).grow()
            this.add(rightTable).grow().row()
            TintedTable().apply {
                add(buildingPane).grow()
                leftTable.add(this).grow().pad(5f).row()
            }
            TintedTable().apply {
                background = Global.assets.innerFrameBackground
                rightTable.add(this).width(290f).pad(5f).grow().row()
                add(abilityInfoPane).grow()
            }
            rightTable.add(constructButton).height(40f).pad(5f).growX()
            constructButton.add(statTable).height(20f)
            // Sets longPress on the HotKeyActor child, if setHotKey added one, so the END key has
            // to be held. The as? cast leaves other children alone.
            constructButton.children.find { it is HotKeyActor }?.apply { (this as? HotKeyActor)?.longPress = true }
            constructButton.addListener(DelayedTouchDownListener(constructButton, 800L, this@TrapSetterWindow))
            // MENU_PROCEED is also registered as a long-press trigger for the same button.
            enrollLongPressHotKey(GameInput.MENU_PROCEED, constructButton)
        }
    }

    fun updateButtons(){
        // Each call builds new buttons, and each button creates a new unit and view. A null
        // trapSetter or null trapNames leaves the list empty.
        trapSetterButtons.clear()
        trapSetter?.trapNames?.forEach {
            trapSetterButtons.add(TrapSetterButton(it, window = this))
        }
    }

    override fun update() {
        // Setting the selection to null first sets the stat table to 0. The next lines overwrite
        // that with 3 in Quest mode or once the town has a built building, and with 0 otherwise.
        buttonSelected = null
        obstacleInfoTable.clear()
        val priceDiscountRatio = if(Global.gameMode == Environment.EGameMode.Quest || Global.mc.town.builtBuilding) 3 else 0
        statTable.setDigit(priceDiscountRatio)
        buildingTable.clearChildren()
        var index = 0
        // Lay the trap buttons out three per row
        trapSetterButtons.forEach {
            buildingTable.add(it).size(90f, 100f).pad(2f)
            // The counter closes a row after every third button, so seven buttons fill rows of 3,
            // 3 and 1.
            index++
            if (index % 3 == 0) {
                buildingTable.row()
            }
        }
        addFocusableActors()
        // Registers focus and scrolls back to the top only after the grid is rebuilt.
        buildingPane.resetScroll()
    }
    override fun addFocusableActors(){
        super.addFocusableActors()
        trapSetterButtons.forEach {
            addFocusableActor(it)
        }
        addFocusableActor(constructButton)
        // getOrNull gives a null first focus when there are no buttons.
        setFirstFocuseActor(trapSetterButtons.getOrNull(0))
    }

    override fun clearWindow() {
        super.clearWindow()
        buildingTable.clearChildren()
        // After this, update() shows an empty grid until trapSetter is assigned again.
        trapSetterButtons.clear()
    }

    /**
     * Builds one trap unit from trapName, creates its view and shows its portrait above its
     * localized name. Touching it selects it in the owning window.
     */
    class TrapSetterButton(var trapName:String, style: String = "middle", var window: TrapSetterWindow?) : Button(Global.assets.uiSkin, style) {
        var potraitTable: PotraitTable = PotraitTable()
        lateinit var buildingNameLabel : Label
        var trap: UnitModel? = null
        var price = 0
        init {
            buildingNameLabel = Label("", Global.assets.uiSkin,"little_large", "base_font_color").apply {
                this.touchable = Touchable.disabled
                this.setWrap(true)
                this.setAlignment(Align.center)
            }
            trap =  UnitGenerator.createUnit(trapName)
            trap?.let{Global.vc.createView(it)}
            // A trap that fails to generate keeps a price of 0 and a null trap.
            price = trap?.price ?: 0
            potraitTable.unitModel = trap
            add(potraitTable).size(70f,50f).padBottom(10f).row()
            add(buildingNameLabel).width(70f)
            buildingNameLabel.setText(I18NManager.getObjName(trapName))
            onTouchDown {
                // A touch selects nothing while trap is null. Returning true still consumes the
                // event.
                trap?.also {
                    // Assigning buttonSelected runs the window's setter, which updates the
                    // displayed price.
                    window?.apply { buttonSelected = this@TrapSetterButton }
                    window?.obstacleInfoTable?.setInfo(it)
                }
                true
            }
        }
    }
}
