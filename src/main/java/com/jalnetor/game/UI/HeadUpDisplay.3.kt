package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.VFXActor
import com.jalnetor.game.view.ViewUnitActor

class HeadUpDisplay : Table() {
    lateinit var screenScroller: ScreenMouseScroller
    lateinit var bottomTable: Table
    lateinit var infos : Label
    private lateinit var bottomLeftTable : Table
    lateinit var smallResourceTable: Table
    lateinit var bigResourceTable: Table
    lateinit var kmTableControlButtons: Table
    lateinit var controlButtons: Table
    lateinit var kmTable : Table
    lateinit var buttonInfos: ButtonInfoTable
    val strategySkills : Array<Ability>
    lateinit var transparentResourceTable: TintedTable
    lateinit var button2Table: Table
    lateinit var bottomCenterTable: Table
    lateinit var worldTurnLabelBig: Label
    lateinit var worldTurnLabelSmall: Label
    lateinit var corruptionCounterBig: Label
    lateinit var corruptionCounterSmall: Label
    val playerManaBar: VerticalManaBarPresenter
    private lateinit var inventoryButton: UnitButton
    private lateinit var pieMenuButton: UnitButton
    private lateinit var nextCharButton : UnitButton
    private lateinit var mobileRotateButton : UnitButton
    private lateinit var flattenButton : UnitButton

    private lateinit var quickSlotButton : UnitButton


    var helpHotkeyLabel: HotKeyLabel

    private lateinit var hideBottomCenterHUDButton : Image
    var resourceTable: Table? = null
    lateinit var quickSlotsTable : Table;

    lateinit var actorCircle: ViewUnitActor

    var lockInput : Boolean = false


    var corruptionCounterLabel: Label

    var worldTurnLabel: Label

    var livesLabel: Label
    var altLabel: HotKeyLabel
    var topBlackBand: TintedTable

    var dimmScreen: TintedTable
    var logTitleLabel: BaseWindow.UnderlinedLabel
    var retryLabel: Label
    var lives: Int? = null
    lateinit var quickSlots: ArrayList<SlotPresenter>
    var QUICK_SLOT_HEIGHT: Float
    var QUICK_SLOT_WIDTH: Float
    var QUICK_SLOT_SIZE: Int
    var manaPresenter: StatPresenter
    internal var topLeftHUD : Image
    internal var topRightHUD : Image
    internal var topRightMapHUD : Image;
    internal var bottomLeftHUD : Image
    internal var bottomRightHUD : Image

    internal var bottomCenterHUD : Image

    var retry: Int? = null
    var logOuterTable: TintedTable

    // Rebuilds the quick slot bar and the control buttons for the current HUD type
    fun initQuickSlotsTable() {
        // Every button is detached first so that one placed by a previous HUD type is not left
        // behind when the new layout leaves it out.
        quickSlotsTable.clearChildren()
        pieMenuButton.remove()
        inventoryButton.remove()
        quickSlotButton.remove()
        nextCharButton.remove()
        mobileRotateButton.remove()
        flattenButton.remove()
        // Missing settings count as skills hidden.
        val showSkills: Boolean = Settings.setting?.showSkills ?: false
        // A null or unlisted HUD type adds nothing, so the quick slot bar stays empty and the
        // buttons stay detached.
        when (Settings.setting?.hudType) {
            SettingsElts.EHUDType.Mobile -> {
                setHideSlotsPosition(true)
                if (showSkills) {
                    controlButtons.addActor(quickSlotButton)
                } else {
                    controlButtons.addActor(pieMenuButton)
                    controlButtons.addActor(flattenButton)
                }
                // The rotate button is only offered when no controller is in use.
                if (!ViewController.useController) {
                    controlButtons.addActor(mobileRotateButton)
                }
                controlButtons.addActor(inventoryButton)
                controlButtons.addActor(nextCharButton)
                // Brought to the front so the bottom-left controls draw above the other HUD
                // tables.
                bottomLeftTable.toFront()
                hideBottomCenterHUDButton.isVisible = false
            }
            SettingsElts.EHUDType.Handheld -> {
                hideBottomCenterHUDButton.isVisible = true
                quickSlotsTable.add(inventoryButton).size(30f)
                // quickSlots must hold at least QUICK_SLOT_SIZE presenters, or this indexing
                // throws.
                for (i in 0 until QUICK_SLOT_SIZE) {
                    quickSlotsTable.add(quickSlots[i]).size(QUICK_SLOT_WIDTH, QUICK_SLOT_HEIGHT)
                }
                quickSlotsTable.add(button2Table).size(30f)
                quickSlotsTable.pack()
            }
            SettingsElts.EHUDType.Tablet -> {
                if (!showSkills) {
                    controlButtons.addActor(pieMenuButton)
                }
                controlButtons.addActor(nextCharButton)
                controlButtons.addActor(flattenButton)
                bottomLeftTable.toFront()
                bottomCenterTable.isVisible = true
                hideBottomCenterHUDButton.isVisible = true
                quickSlotsTable.add(inventoryButton).size(30f).spaceRight(2f)
                for (i in 0 until QUICK_SLOT_SIZE) {
                    quickSlotsTable.add(quickSlots[i]).size(QUICK_SLOT_WIDTH, QUICK_SLOT_HEIGHT).space(1f)
                }
                quickSlotsTable.add(button2Table).size(30f).spaceLeft(2f)
                quickSlotsTable.pack()
            }
            SettingsElts.EHUDType.Desktop -> {
                bottomCenterTable.isVisible = true
                hideBottomCenterHUDButton.isVisible = true
                quickSlotsTable.add(inventoryButton).size(30f).spaceRight(2f)
                for (i in 0 until QUICK_SLOT_SIZE) {
                    quickSlotsTable.add(quickSlots[i]).size(QUICK_SLOT_WIDTH, QUICK_SLOT_HEIGHT).space(1f)
                }
                quickSlotsTable.add(button2Table).size(30f).spaceLeft(2f)
                quickSlotsTable.pack()
            }
            else -> {}
        }
    }

    fun setMarker(unit: UnitModel?) {
        if (unit != null) {
            // Throws if the tutorial circle asset is not loaded.
            val viewUnit = Global.assets.viewUnitsMap["tutorial_circle_once"]!!;
            val va = VFXActor(viewUnit);
            // Restarts the effect from its first frame.
            va.stateTime = 0f;
            val x: Float = ViewController.toX(unit.xx, unit.yy);
            // The marker sits at the unit's top, raised by its height in screen Z and lowered by
            // 5.
            val y: Float = ViewController.toY(unit.xx, unit.yy) + (ViewController.toZ(unit.topHeight)) - 5f;
            // The position is computed in stage space but the actor lives on the HUD, so it is
            // converted to UI coordinates.
            va.setPosition(Global.vc.stageToUICoordX(x, y), Global.vc.stageToUICoordY(x, y));
            va.start();
            addActor(va);
        }
    }

    fun resetHUD() {
        controlButtons.isVisible = true;
        kmTableControlButtons.isVisible = true;
    }
    /**
     * Refills the party's quick slots from its inventory, then refreshes the presenters; a null
     * party just clears them.
     */
    fun setQuickSlots(party: Party?) {
        if (party != null)
        {
            party.inventory?.setQuickSlots()
        }
        updateQuickSlots(party)
    }
    fun updateQuickSlots(party: Party?) {
        for ((index, value) in quickSlots.withIndex())
        {
            // Presenters beyond the party's slot count, or with no party or inventory, get a null
            // slot.
            val s = party?.inventory?.quickSlots?.getOrNull(index)
            value.setSlot(s)
        }
        val width: Float = Global.ui_stage.width
        val height: Float = Global.ui_stage.height
        // Slots are only clickable in the field, outside cutscenes, for a unit whose inventory can be controlled
        if ((Global.mc.metaState == Environment.EMetaState.Town) || (Global.cm.cmRunning || !InputManager.inGame) || (!(Global.mc.selectedModel?.isInventoryControllable ?: false))) {
            // Slots stay visible in both branches; only clickability changes.
            for (s in quickSlots) {
                s.setClickable(false)
                s.isVisible = true
            }
        } else {
            for (s in quickSlots) {
                s.setClickable(true)
                s.isVisible = true
            }
        }
        // Keeps the equip window in step with the quick slots just shown.
        Windows.playerInformationWindow.updateEquipWindow()
    }


}
