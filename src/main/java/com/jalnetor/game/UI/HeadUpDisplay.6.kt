package com.jalnetor.game.UI

import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts.EHUDType
import com.jalnetor.game.abilities.Ability

// Heads-up display: end-turn highlight, button accessors, state text, skill button layout and sizing.
class HeadUpDisplay : Table() {
    lateinit var undoButton: UnitButton
    var needEndTurnConfirm = false
    lateinit var pieMenuButton: UnitButton
    lateinit var pieMenuButton2: UnitButton
    lateinit var inventoryButton: UnitButton
    lateinit var smallMapButton: UnitButton
    lateinit var quickSlotAbility: Ability
    lateinit var quickSlotButton: UnitButton
    lateinit var battleStartButton: UnitButton
    lateinit var applyCardButton: UnitButton
    lateinit var useCardButton: UnitButton
    lateinit var interactButton: UnitButton
    lateinit var returnToTownButton: UnitButton
    lateinit var hideBottomLeftHUDButton: Image
    lateinit var giveUpBattleButton: UnitButton
    lateinit var settingsButton: UnitButton
    lateinit var mobileRotateButton: UnitButton
    lateinit var smallResourceTable: Table
    lateinit var ffButton: UnitButton
    lateinit var infoButton: UnitButton

    /**
     * A glowing end-turn button needs no extra confirmation. A non-glowing one sets
     * needEndTurnConfirm, so callers can ask before ending the turn.
     */
    fun setEndturnImage(glow: Boolean){
        if(glow){
            needEndTurnConfirm = false
            endTurnButton.setFlicker(true)

        }else{
            needEndTurnConfirm = true
            endTurnButton.setFlicker(false)
        }
        // Bring the first hotkey hint on the button to the front
        var hka:HotKeyActor? = null
        endTurnButton.children.forEach{ if(hka == null && it is HotKeyActor){
            hka = it
        }}
        hka?.toFront()
    }

    fun showState(str: String, color: Color? = null){
        // A null color resets the label to white, so a color from an earlier call never carries
        // over.
        if(color != null) stateInfoLabel.setColor(color)
        else stateInfoLabel.setColor(Color.WHITE)
        stateInfoTable.isVisible = true
        stateInfoLabel.setText(str)
    }

    /**
     * Text is cleared as well as hidden, so the old message cannot reappear when stateInfoTable is
     * made visible again.
     */
    fun hideState(){
        stateInfoLabel.setText("")
        stateInfoTable.isVisible = false

    }

    fun updateFlattenButton(restore: Boolean){
        if(restore){
            flattenButton?.setImage("button_flatten_restore_c")
        }else{
            flattenButton?.setImage("button_flatten_c")
        }
    }

    fun lockSlots(lock: Boolean){
        quickSlots.forEach {
            it.setClickable(!lock)
        }
        skillButtons.forEach{
        }
    }

    var skillButtonWidth: Float = 35f
    fun updateSkillButtonsPosition(x: Float, y: Float){
        // Clearing first lets this run on every HUD change without adding duplicate cells.
        innerSkillTable.clear()
        // A null setting or an unlisted HUD type gets the Desktop sizes.
        when(Settings.setting?.hudType){
            EHUDType.Desktop, EHUDType.Tablet ->{
                skillButtonWidth = 35f
                skillButtonHeight = 40f
                skillButtonPad = 1f
            }
            EHUDType.Handheld ->{
                skillButtonWidth = 35f
                skillButtonHeight = 35f
                skillButtonPad = 0f
            }
            EHUDType.Mobile ->{
                skillButtonWidth = 40f
                skillButtonHeight = 40f
                skillButtonPad = 2f
            }
            else ->{
                skillButtonWidth = 35f
                skillButtonHeight = 40f
                skillButtonPad = 1f
            }
        }

        // Row widths: 6 × (35 + 2 × 1) = 222 on Desktop, 6 × 35 = 210 on Handheld, 6 × (40 + 2 ×
        // 2) = 264 on Mobile. On Desktop the two rows are 2 × (40 + 2) = 84 high, the height given
        // to skillTable in setEltsSize.
        innerSkillTable.add(skillButtons[6]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.add(skillButtons[7]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.add(skillButtons[8]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.add(skillButtons[9]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.add(skillButtons[10]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.add(skillButtons[11]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.row()
        innerSkillTable.add(skillButtons[0]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.add(skillButtons[1]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.add(skillButtons[2]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.add(skillButtons[3]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.add(skillButtons[4]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.add(skillButtons[5]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        // Buttons 12-15 are added as free actors outside the grid
        innerSkillTable.addActor(skillButtons[12])
        innerSkillTable.addActor(skillButtons[13])
        innerSkillTable.addActor(skillButtons[14])
        innerSkillTable.addActor(skillButtons[15])
        // Empty slots stay visible only with ordered skill buttons on a non touch-only HUD, and only in the grid
        skillButtons.forEachIndexed { i, s ->
            if(s.ability != null){
                s.isVisible = true
            }else{
                if(!Global.isTouchOnlyHUD){
                    if(Settings.setting?.orderedSkillButtons == true){
                        if(i >= 12) s.isVisible = s.ability != null
                        else s.isVisible = true
                    }else s.isVisible = false
                }else{
                    s.isVisible = false
                }

            }
        }
        // This packs after visibility is set, so the table takes the size of its cells as filled
        // here.
        innerSkillTable.pack()
    }

    var skillButtonPad: Float = 1f
    var skillButtonHeight: Float = 35f
    private var bigResourceTable: Table = Table()
    private lateinit var transparentResourceTable: TintedTable
    private var quickSlots = arrayListOf<SlotPresenter>()
    private var livesLabel = Label("0", Styles.commonUnitLevelLabelStyle)
    private var retryLabel = Label("0", Styles.commonUnitLevelLabelStyle)
    private var worldTurnLabelBig = Label("0", Styles.commonUnitLevelLabelStyle)
    private var worldTurnLabelSmall = Label("0", Styles.commonUnitLevelLabelStyle)
    private var corruptionCounterBig = Label("0", Styles.commonUnitLevelLabelStyle)
    private var corruptionCounterSmall = Label("0", Styles.commonUnitLevelLabelStyle)

    var enemyManaPresenter = StatPresenter(StatEnum.sEnemyMana)
    var reinforcePresenter = ReinforcePresenter()
    var metaStatePresenter = MetaStatePresenter()

    var minimap = MiniMap(Color.BLACK)

    private var targetInfoTable = Table()


    private var skillTable = Table()
    private var bottomInfoOuterTable = Table()
    private var bottomInfo = ScreenToolTipTable("")
    private lateinit var cancelButton: UnitButton

    var nextCharButton = UnitButton("button_next_char", ButtonEnum.nextCharButton)

    var cmNotRunningTable = Table()

    var zoomInButton = HotkeyButton("button_zoom_in", ButtonDownEnum.zoomInButton, hotkey = Input.Keys.NUM_9)
    var zoomOutButton = HotkeyButton("button_zoom_out", ButtonDownEnum.zoomOutButton, hotkey = Input.Keys.NUM_8)

    lateinit var rotateButton: RotateButton
    lateinit var rotateCCWButton: RotateCCWButton
    lateinit var mapButton: UnitImageButton
    lateinit var endTurnButton: UnitButton
    lateinit var flattenButton: UnitButton

    /**
     * All lateinit buttons, transparentResourceTable and smallResourceTable must be assigned
     * before this runs. Otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    fun setEltsSize(){
        clearSkills()

        reinforcePresenter.setSize(80f, 25f)
        metaStatePresenter.setSize(30f, 30f)

        bigResourceTable.setSize(215f, 30f)
        transparentResourceTable.setSize(210f, 30f)
        smallResourceTable.setSize(200f, 18f)
        battleStartButton.setSize(105f, 40f)
        applyCardButton.setSize(105f, 40f)
        interactButton.setSize(105f, 40f)
        returnToTownButton.setSize(105f, 40f)
        useCardButton.setSize(105f, 40f)
        zoomInButton.setSize(32f, 32f)
        zoomOutButton.setSize(32f, 32f)
        minimap.setSize(270f, 120f)
        hideBottomLeftHUDButton.setSize(16f, 16f)
        skillTable.setSize(220f, 84f)
        targetInfoTable.setSize(700f, 90f)
        endTurnButton.setSize(36f, 36f)
        undoButton.setSize(36f, 36f)

        bottomInfoOuterTable.setSize(125f, 85f)
        // Children are removed before bottomInfo is added again, so repeated calls keep a single
        // cell.
        bottomInfoOuterTable.clearChildren()
        bottomInfoOuterTable.add(bottomInfo).grow()

        when(Settings.setting?.hudType){
            // Only the Mobile layout sizes quickSlotButton and mobileRotateButton. Other HUD types
            // leave them at their current size.
            EHUDType.Mobile ->{
                inventoryButton.setSize(45f, 45f)
                quickSlotButton.setSize(45f, 45f)
                pieMenuButton.setSize(45f, 45f)
                mobileRotateButton.setSize(45f, 45f)
                flattenButton.setSize(45f, 45f)
                nextCharButton.setSize(45f, 45f)
                settingsButton.setSize(45f, 45f)
                smallMapButton.setSize(45f, 45f)
                giveUpBattleButton.setSize(45f, 45f)
                cancelButton.setSize(45f, 45f)
                infoButton.setSize(45f, 45f)
            }
            else ->{
                inventoryButton.setSize(30f, 30f)
                settingsButton.setSize(30f, 30f)
                flattenButton.setSize(30f, 30f)
                smallMapButton.setSize(30f, 30f)
                giveUpBattleButton.setSize(30f, 30f)
                cancelButton.setSize(30f, 30f)
                infoButton.setSize(30f, 30f)
                pieMenuButton.setSize(30f, 30f)
                nextCharButton.setSize(30f, 30f)

            }
        }

        enemyManaPresenter.setSize(50f, 20f)

        livesLabel.setSize(50f, 15f)
        retryLabel.setSize(50f, 15f)
        worldTurnLabelBig.setSize(40f, 30f)
        worldTurnLabelSmall.setSize(40f, 30f)
        corruptionCounterBig.setSize(40f, 30f)
        corruptionCounterSmall.setSize(40f, 30f)
    }
    val skillInfoTable = TintedTable()
    val nameTable = Table()
    val skillIconTable = Table()
    val skillNameLabel = Label("", Styles.armySequenceIndexStyle2)
    val skillDescription = Label("", Styles.commonUnitLevelLabelStyle)
    val cancelTable = Table()
    var stateInfoLabel = Label("", Styles.armySequenceIndexStyle2)
    var stateInfoTable = Table()


    var weatherPresenter = WeatherPresenter()
    lateinit var pieMenu: PieSkillMenu

    /**
     * Indexed by slot: 0–11 sit in the grid and 12–15 are free actors (see
     * updateSkillButtonsPosition).
     */
    lateinit var skillButtons: Array<SkillButton>
    var innerSkillTable = TintedTable()
}
