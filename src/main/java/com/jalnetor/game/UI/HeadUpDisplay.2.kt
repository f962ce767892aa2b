package com.jalnetor.game.UI

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ChooseSecondaryTargetState
import com.jalnetor.game.StateMachine.ChooseTargetState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.HotKeyActor.EKeyPosition as HIKE
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.PlayerInformationWindow
import com.jalnetor.game.UI.windows.WindowResourceTable
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.view.Compass
import com.jalnetor.game.view.ViewUnitActor

class HeadUpDisplay : Table() {

    lateinit private var topBlackBand : TintedTable

    private var logTitleLabel : BaseWindow.UnderlinedLabel
    private var dimmScreen : TintedTable

    var topLeftHUD         : Image
           private set

    var topRightHUD        : Image
           private set

    var topRightMapHUD        : Image
        private set

    lateinit private var bottomLeftHUD     : Image
    lateinit private var bottomRightHUD    : Image
    lateinit private var bottomCenterHUD   : Image
    lateinit private var compass           : Compass

    lateinit private var smallResourceTable : Table
    private var bigResourceTable : Table
    private var actorCircle : ViewUnitActor

    lateinit var windowResourceTable : WindowResourceTable
          private set

    lateinit private var bottomTable : Table

    var buttonInfos : ButtonInfoTable
        private set

    internal var infos : Label
          private set

    private var screenScroller: ScreenMouseScroller

    var worldTurnLabelSmall : Label
        private set

    var worldTurnLabelBig : Label
        private set

    var corruptionCounterSmall : Label
        private set

    var corruptionCounterBig : Label
        private set

    var worldTurnLabel : Label
        private set

    var corruptionCounterLabel : Label
        private set


    var primaryTargetInfo : TargetInfo
        private set


    var playerManaBar : VerticalManaBarPresenter
        private set

    var enemyManaBar : VerticalManaBarPresenter
        private set

    var enemyManaPresenter : StatPresenter
        private set

    private var manaPresenter : StatPresenter
    private var goldPresenter : StatPresenter
    private var soulPresenter : StatPresenter
    private var hirePresenter : StatPresenter
    private var alignmentPresenter : AlignmentPresenter
    private var goldPresenterSmall : SmallStatPresenter
    private var soulPresenterSmall : SmallStatPresenter
    private var hirePresenterSmall : SmallStatPresenter
    private var alignmentPresenterSmall : SmallAlignmentPresenter

    lateinit private var livesLabel : Label
    lateinit private var retryLabel : Label

    var metaStatePresenter : MetaStatePresenter
        internal set

    var ragePresenter : RagePresenter
        private set

    var enemyRagePresenter : RagePresenter
        private set

    var securityPresenter : SecurityPresenter
        private set

    var reinforcePresenter : ReinforcePresenter
        private set

    var arrowPresenter : ArrowsPresenter? = null
        private set

    private var minimap : MiniMap
    private var targetInfoTable : Table
    private var targetTables : ArrayList<InfoTable>
    private var resourceLabel : Label
    private var bottomLeftTable : Table
    private var bottomRightTable : Table
    private var skillTable : Table
    private val pieSkillInfoTable : TooltipTable
    private var infoTable : Table
    private var bottomInfoOuterTable : Table
    private var bottomInfo : ScreenToolTipTable

    var kmTable : Table
        private set
    var controlButtons : Table
        private set
    private var kmTableControlButtons : Table
    lateinit private var innerSkillTable : TintedTable
    lateinit private var helpHotkeyLabel: HotKeyLabel
    lateinit private var altLabel: HotKeyLabel
    private var logOuterTable : TintedTable
    lateinit private var fpsLabel : Label
    lateinit private var dungeonTurnLabel : Label
    lateinit private var bottomCenterTable : Table
    lateinit private var cancelButton : UnitButton

    private var QUICK_SLOT_HEIGHT : Float
    private var QUICK_SLOT_WIDTH : Float
    private var QUICK_SLOT_SIZE : Int
    private var quickSlotsTable : Table
    private var button2Table : Table
    private val strategySkills : Array<Ability>

    var stateInfoTable : Table
        private set

    private var cmNotRunningTable : Table

    var logToggleButton     : Image
           private set
    private var logImage : TextureRegionDrawable
    lateinit private var tileImage : TextureRegionDrawable

    var hideBottomLeftHUDButton      : Image
        private set
    var hideBottomRightHUDButton    : Image
        private set
    var hideBottomCenterHUDButton   : Image
        private set
    var applyCardButton : UnitButton
        private set

    private var quickSlots : ArrayList<SlotPresenter>

    private var upDrawable: TextureRegionDrawable
    private var downDrawable: TextureRegionDrawable

    private var needEndTurnConfirm : Boolean

    var quickSlotAbility : Ability
        private set

    // BUTTONS

    var battleStartButton : UnitButton
        private set

    var interactButton : UnitButton
        private set

    var returnToTownButton : UnitButton
        private set

    var demolishBuildingButton : UnitButton
        private set

    var useCardButton  : UnitButton
        private set

    var transparentResourceTable : TintedTable
        private set

    private var stateInfoLabel: Label
    private var rotateButton: RotateButton

    var rotateCCWButton: RotateCCWButton
        private set

    var nextCharButton : UnitButton
        private set

    var giveUpBattleButton : UnitButton
        private set

    var smallMapButton : UnitButton
        private set

    lateinit private var pieMenuButton : UnitButton
    lateinit private var pieMenuButton2 : UnitButton

    var ffButton : UnitButton
        private set

    var undoButton : UnitButton
        private set

    var infoButton : UnitButton

    var mobileRotateButton : UnitButton
        private set

    var quickSlotButton : UnitButton
        private set

    var inventoryButton : UnitButton
        private set

    var endTurnButton : UnitButton
        private set

    var flattenButton : UnitButton
        private set

    var settingsButton : UnitButton
        private set

    var zoomInButton : HotkeyButton
        private set

    var zoomOutButton : HotkeyButton
        private set

    var mapButton : UnitImageButton
        private set

    var logWindowButton : Image
        private set

    var weatherPresenter : WeatherPresenter
        private set

    private var pieMenu : PieSkillMenu
    private var skillButtons : Array<SkillButton>
    private var skillButtonWidth : Float
    private var skillButtonHeight : Float
    private val skillInfoTable : TintedTable
    private val nameTable : Table
    private val skillIconTable : Table
    private val skillNameLabel : Label
    private val skillDescription : Label
    private val cancelTable : Table

    init {
        topBlackBand = TintedTable()
        // A 70% opaque black band that ignores touches, so it never blocks clicks on actors
        // beneath it.
        topBlackBand.backColor = Color(0f, 0f, 0f, 0.7f)
        topBlackBand.touchable = Touchable.disabled

        logTitleLabel = BaseWindow.UnderlinedLabel(bundle("log"))

        logOuterTable = TintedTable()
        logOuterTable.bckColor = Color(0.1f, 0.1f, 0.2f, 0.6f)

        dimmScreen = TintedTable()
        // Starts fully transparent (alpha 0), so the dim layer has no visible effect until its
        // colour changes.
        dimmScreen.bckColor = Color(0f, 0f, 0f, 0f)

        topLeftHUD          = Image(Global.assets.getTextureAtlas("ui.atlas").findRegion("hud_top_left"))
        // The top frame images ignore touches, so clicks over them reach other actors.
        topLeftHUD.touchable = Touchable.disabled
        topRightHUD         = Image(Global.assets.getTextureAtlas("ui.atlas").findRegion("hud_top_right"))
        topRightHUD.touchable = Touchable.disabled
        topRightMapHUD         = Image(Global.assets.getTextureAtlas("ui.atlas").findRegion("hud_top_right_map"))
        topRightMapHUD.touchable = Touchable.disabled
        bottomLeftHUD       = Image(Global.assets.getTextureAtlas("ui.atlas").findRegion("hud_bottom_left"))
        bottomRightHUD      = Image(Global.assets.getTextureAtlas("ui.atlas").findRegion("hud_bottom_right"))
        bottomCenterHUD     = Image(Global.assets.getTextureAtlas("ui.atlas").findRegion("hud_bottom_center"))
        screenScroller = ScreenMouseScroller()
        bottomTable             = Table(Global.assets.uiSkin)
        infos = Label("", Global.assets.uiSkin)
        helpHotkeyLabel = HotKeyLabel(GameInput.SHOW_KEYS, I18NManager.getBundle("toggle_hotkey"))
        altLabel = HotKeyLabel(GameInput.FUNCTION, I18NManager.getBundle("function_key"))
        bigResourceTable = object : Table(Global.assets.uiSkin) {
            override fun act(delta : Float) {
                // Only the table currently held in resourceTable hides itself while
                // windowResourceTable is showing; the other candidate tables keep their own
                // visibility. act runs only once the table is on a stage, after this init has
                // assigned windowResourceTable, so the lateinit read does not throw.
                if (this == resourceTable) this.isVisible = !windowResourceTable.isShowing()
                super.act(delta)
            }
        }
        transparentResourceTable = object : TintedTable() {
            override fun act(delta : Float) {
                if (this == resourceTable) this.isVisible = !windowResourceTable.isShowing()
                super.act(delta)
            }
        }
        actorCircle = ViewUnitActor(Global.assets.viewUnitsMap["tutorial_circle"])
        smallResourceTable = object : Table(Global.assets.uiSkin) {
            override fun act(delta : Float) {
                if (this == resourceTable) this.isVisible = !windowResourceTable.isShowing()
                super.act(delta)
            }
        }
        kmTable = Table()
        kmTableControlButtons = Table()
        controlButtons = Table()
        buttonInfos = ButtonInfoTable()
        buttonInfos.drawBack = false

        quickSlots = ArrayList()

        // Eight slots, each showing its tooltip above; the next lines bind them to QUICK_SLOT1
        // through QUICK_SLOT8 in order.
        for (i in 0 until 8)                quickSlots.add(SlotPresenter(true, false, true).apply { tooltipPosition = TooltipManager.EPosition.Upper })

        quickSlots[0].setHotKey(GameInput.QUICK_SLOT1, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        quickSlots[1].setHotKey(GameInput.QUICK_SLOT2, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        quickSlots[2].setHotKey(GameInput.QUICK_SLOT3, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        quickSlots[3].setHotKey(GameInput.QUICK_SLOT4, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        quickSlots[4].setHotKey(GameInput.QUICK_SLOT5, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        quickSlots[5].setHotKey(GameInput.QUICK_SLOT6, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        quickSlots[6].setHotKey(GameInput.QUICK_SLOT7, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        quickSlots[7].setHotKey(GameInput.QUICK_SLOT8, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)

        QUICK_SLOT_HEIGHT = 32f
        QUICK_SLOT_WIDTH  = 28f
        QUICK_SLOT_SIZE   = 6

        quickSlotsTable = Table(Global.assets.uiSkin)

        button2Table    = Table()

        strategySkills = arrayOf(
            Ability("strategy_aggressive"),
            Ability("strategy_neutral"),
            Ability("strategy_defensive"),
            Ability("strategy_hold"),
            Ability("strategy_retreat")
        )

        bottomCenterTable = Table()

        manaPresenter           = StatPresenter()

        livesLabel = Label("", Global.assets.uiSkin, "info_outlined", "base_font_color")
        livesLabel.addTooltip(bundle("lives"), null, bundle("lives_desc"), 180f, TooltipManager.EPosition.Down)

        retryLabel = Label("", Global.assets.uiSkin, "info_outlined", "base_font_color")
        retryLabel.addTooltip(bundle("retry"), null, bundle("retry_desc"), 180f, TooltipManager.EPosition.Down)

        // "W ?" is the placeholder text until a turn value is written; the label stays hidden
        // until then.
        worldTurnLabelBig = Label("W ?", Global.assets.uiSkin, "title", Color.WHITE)
        worldTurnLabelBig.addTooltip(bundle("world_turn"), null, bundle("world_turn_desc"), 180f, TooltipManager.EPosition.Down)
        worldTurnLabelBig.isVisible = false
        worldTurnLabelBig.setAlignment(Align.right)

        worldTurnLabelSmall = Label("W ?", Global.assets.uiSkin, "large", "GOLD_COLOR")
        worldTurnLabelSmall.addTooltip(bundle("world_turn"), null, bundle("world_turn_desc"), 180f, TooltipManager.EPosition.Down)
        worldTurnLabelSmall.isVisible = false
        worldTurnLabelSmall.setAlignment(Align.center)

        // The corruption counters reuse the same placeholder and start hidden like the world-turn
        // labels.
        corruptionCounterBig = Label("W ?", Global.assets.uiSkin, "title", Color.RED)
        corruptionCounterBig.addListener(corruptionCounterBigEnterListener(corruptionCounterBig))
        corruptionCounterBig.isVisible = false
        corruptionCounterBig.setAlignment(Align.right)

        corruptionCounterSmall = Label("W ?", Global.assets.uiSkin, "large", Color.RED)
        corruptionCounterSmall.addListener(corruptionCounterSmallEnterListener(corruptionCounterSmall))
        corruptionCounterSmall.isVisible = false
        corruptionCounterSmall.setAlignment(Align.center)


        // These start as aliases of the small variants. Both big and small labels are added as
        // actors and start hidden, so only the aliased one needs updating.
        worldTurnLabel = worldTurnLabelSmall
        corruptionCounterLabel = corruptionCounterSmall

        playerManaBar           = VerticalManaBarPresenter()
        enemyManaBar           = VerticalManaBarPresenter().apply { isEnemy = true }
        enemyManaPresenter      = StatPresenter()
        // Resource presenters show the change in their value, and use the large layout on mobile.
        goldPresenter           = StatPresenter(false).apply { showDifference = true; if (Global.isMobile()) { setLarge() } }
        soulPresenter           = StatPresenter(false).apply { showDifference = true; if (Global.isMobile()) { setLarge() } }
        hirePresenter           = StatPresenter(false).apply { showDifference = true; if (Global.isMobile()) { setLarge() } }
        alignmentPresenter      = AlignmentPresenter(false).apply { showDifference = true; if (Global.isMobile()) { setLarge() } }
        goldPresenterSmall           = SmallStatPresenter()
        soulPresenterSmall           = SmallStatPresenter()
        hirePresenterSmall           = SmallStatPresenter()
        alignmentPresenterSmall      = SmallAlignmentPresenter()
        ragePresenter           = RagePresenter()
        enemyRagePresenter      = RagePresenter().apply { isEnemy = true }
        metaStatePresenter      = MetaStatePresenter()
        compass                 = Compass()

        windowResourceTable = WindowResourceTable()

        minimap = MiniMap()

        securityPresenter   = SecurityPresenter().apply { isVisible = false }
        reinforcePresenter  = ReinforcePresenter().apply { isVisible = false }

        primaryTargetInfo = TargetInfo()

        targetInfoTable = Table()
        targetTables    = ArrayList()

        resourceLabel = Label("", Global.assets.uiSkin)

        bottomLeftTable = Table()
        bottomRightTable = Table()

        // childrenOnly makes the table itself ignore touches while its buttons still receive them,
        // so empty space in it lets input through.
        skillTable = Table(Global.assets.uiSkin).apply { touchable = Touchable.childrenOnly }

        pieSkillInfoTable = TooltipTable().apply {
            bckColor = Color(0.1f, 0.1f, 0.2f, 0.6f)
            outlineColor = Color(1f, 1f, 1f, 0f)
        }

        infoTable = Table(Global.assets.uiSkin)

        bottomInfoOuterTable = Table()

        // Draws no boundary, keeps its size and never hides. It shows at most one perk and hides
        // its text when perks are present.
        bottomInfo = ScreenToolTipTable(140f, false, true).apply { drawBdry = false; adjustSize = false; doNotHide = true; showOnlyOnePerk = true; dontShowTextWhenHavePerks = true}

        // Bound to CANCEL, with CANCEL_OR_MENU as a second input, and hidden until a state shows
        // it.
        cancelButton = UnitButton("button_cancel_c", "small",    GameInput.CANCEL, HIKE.BOTTOM_LEFT_IN, null, GameInput.CANCEL_OR_MENU).apply { this.isVisible = false; onTouchDown {cancelButtonAction()} }

        downDrawable = TextureRegionDrawable(Global.assets.getIcon("collapse_button"))
        upDrawable = TextureRegionDrawable(Global.assets.getIcon("maximize_button"))
        // The hide buttons start with the collapse icon; each listener gets this HUD so it can
        // reach the HUD's layout.
        hideBottomLeftHUDButton = Image(downDrawable).apply { addListener(hideBottomLeftHUDButtonListener(this, this@HeadUpDisplay)) }
        hideBottomCenterHUDButton = Image(downDrawable).apply { addListener(hideBottomCenterHUDButtonListener(this, this@HeadUpDisplay)) }
        hideBottomRightHUDButton = Image(downDrawable).apply {
            addListener(object: ClickListener() {
                override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    super.enter(event, x, y, pointer, fromActor)
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    super.exit(event, x, y, pointer, toActor)
                    TooltipManager.releaseTooltip()
                }

                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) : Boolean {
                    if (!lockInput) {
                        // If Settings.setting is null the safe-call assignment is skipped and
                        // nothing is stored, but the layout refresh and the write still run.
                        Settings.setting?.hideBottomRightHUD = !(Settings.setting?.hideBottomRightHUD ?: true)
                        setBottomRightVisibility()
                        Settings.writeSetting()
                    }
                    // Returns true even when input is locked, so the press is marked handled and
                    // does not fall through to the actors underneath.
                    return true
                }
            })
        }
        logImage = TextureRegionDrawable(Global.assets.getIcon("log_button"))
        tileImage = TextureRegionDrawable(Global.assets.getIcon("tile_button"))
        logToggleButton = Image(logImage).apply { addListener(logToggleButtonListener(this, this@HeadUpDisplay)) }
        logWindowButton = Image(Global.assets.getIcon("list_button")).apply {addListener(

                logWindowButtonListener(this, this@HeadUpDisplay)
                )}
        // Several large buttons share GameInput.END. All of them start hidden, so the visible one
        // decides what END does.
        applyCardButton = UnitButton("button_apply_card_c", "large", GameInput.END, HIKE.BOTTOM_LEFT_IN)
        (applyCardButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.isLongPress = true
        // The delayed listeners for applyCard, battleStart, returnToTown and endTurn all receive
        // the same value, 800.
        applyCardButton.addListener(applyCardButtonDelayedListener(applyCardButton, 800, this))
        applyCardButton.addTooltip(bundle("apply_card_tooltip_name"), null, bundle("apply_card_desc"), 120f, TooltipManager.EPosition.Upper)

        battleStartButton = UnitButton("button_battle_c", "large", GameInput.END, HIKE.BOTTOM_LEFT_IN)
        (battleStartButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.isLongPress = true
        battleStartButton.addListener(battleStartButtonDelayedListener(battleStartButton, 800, this))
        battleStartButton.addTooltip(null, null, bundle("start_battle_button"), 180f, TooltipManager.EPosition.Upper)

        interactButton = UnitButton("button_interact_c", "large", GameInput.END, HIKE.BOTTOM_LEFT_IN)
        // The lambda returns true even when input is locked, so the touch is consumed but nothing
        // happens.
        interactButton.onTouchDown { if (!lockInput) ChooseAbilityState.interact(); true }
        interactButton.addTooltip(bundle("interact"), null, bundle("interact_desc"), 120f, TooltipManager.EPosition.Upper)

        returnToTownButton = UnitButton("button_town_c", "large", GameInput.END, HIKE.BOTTOM_LEFT_IN, "button_town_over").apply { setFlicker(true) }
        (returnToTownButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.isLongPress = true
        returnToTownButton.addListener(returnToTownButtonDelayedListener(returnToTownButton, 800, this))
        returnToTownButton.addTooltip(null, null, bundle("return_to_town_button"), 60f, TooltipManager.EPosition.Upper)

        demolishBuildingButton = UnitButton("button_demolish_c", "small", GameInput.UNDO, HIKE.BOTTOM_LEFT_IN)
        demolishBuildingButton.onTouchDown { if (!lockInput) TownState.setDemolishBuliding(true); true }
        demolishBuildingButton.addListener(demolishBuildingButtonEnterListener(demolishBuildingButton))

        useCardButton = UnitButton("button_card_c", "small", GameInput.CARD, HIKE.BOTTOM_LEFT_IN, null, GameInput.OPEN_PIE_MENU)
        // The party is set before open so the card window opens on the player party.
        useCardButton.onTouchDown { if (!lockInput) { Windows.cardUseWindow.party = Global.mc.playerParty; Windows.cardUseWindow.open() }; true}
        useCardButton.addListener(useCardButtonEnterListener(useCardButton))

        needEndTurnConfirm = true

        endTurnButton = UnitButton("button_end_turn_c", "middle", GameInput.END)
        (endTurnButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.isLongPress = true
        endTurnButton.addListener(endTurnButtonDelayedListener(endTurnButton, 800, this))
        endTurnButton.addListener(endTurnButtonEnterListener(endTurnButton))
        endTurnButton.isVisible = false


        inventoryButton = UnitButton("button_inventory_c", "small", GameInput.INVENTORY, HIKE.TOP_LEFT_OUT)
        inventoryButton.isVisible = false
        inventoryButton.onTouchDown {
            // A null state machine or null current state compares as "not true", so the inventory
            // still opens. It is blocked only when input is locked, cm is running, or a target is
            // being chosen.
            if (!lockInput && !Global.cm.cmRunning && Global.gsm?.currentState?.equalsAmong(ChooseTargetState, ChooseSecondaryTargetState) != true) {
                // Falls back to the active unit of the current party when nothing is selected; if
                // both are null, null is passed on.
                Windows.playerInformationWindow.setUnit(Global.mc.selectedModel ?: Global.mc.currentParty?.activeUnit)
                Windows.playerInformationWindow.windowType = PlayerInformationWindow.UIType.EEquip
                Windows.playerInformationWindow.open()
            }
            true
        }
        inventoryButton.addTooltip(null, null, I18NManager.getBundle("open_inventory_button"), 60f, TooltipManager.EPosition.Upper)

        quickSlotAbility = Ability("quickslot_item")

        quickSlotButton = UnitButton("button_quick", "small", GameInput.NONE, HIKE.BOTTOM_LEFT_IN, null, GameInput.OPEN_PIE_MENU)
        quickSlotButton.isVisible = false
        quickSlotButton.onTouchDown {
                if (!lockInput) {
                    val selected = Global.mc.selectedModel
                    // Also requires a selected model outside Town with the quick-slot ability
                    // available. The trailing "?: true" allows the cast when there is no state
                    // machine.
                    if (Global.mc.metaState != Environment.EMetaState.Town && selected != null &&
                            quickSlotAbility.isAvailable(selected) && !Global.cm.cmRunning && Global.gsm?.let { it.currentState?.equalsAmong(ChooseTargetState, ChooseSecondaryTargetState ) != true } ?: true)
                            quickSlotAbility.setPlayerSkill()

                }
            true }

        // On a touch-only HUD the hotkey shown is END, otherwise SELECT; a tap always injects END
        // whichever label is shown.
        ffButton = UnitButton("button_ff_c", "small", if (Global.isTouchOnlyHUD()) GameInput.END else GameInput.SELECT, HIKE.BOTTOM_RIGHT_IN)
        ffButton.isVisible = false
        ffButton.onTouchDown { if (!lockInput)  InputManager.setKey(GameInput.END); true }
        ffButton.addTooltip(null, null, I18NManager.getBundle("open_inventory_button"), 60f, TooltipManager.EPosition.Upper)


        pieMenuButton2 = UnitButton("button_pie_menu_c", "small", GameInput.OPEN_PIE_MENU, HIKE.TOP_LEFT_OUT).apply {
            isVisible = false
            onTouchDown { if (!lockInput) {
                InputManager.setKey(GameInput.OPEN_PIE_MENU)
            }
                true
            }
        }

        pieMenuButton = UnitButton("button_pie_menu_c", "small", GameInput.OPEN_PIE_MENU, HIKE.BOTTOM_LEFT_IN).apply {
            isVisible = false
            addListener(pieMenuButtonListener())
        }
        smallMapButton = UnitButton("button_map_c", "transparent", GameInput.MAP, HIKE.BOTTOM_LEFT_OUT, null, GameInput.OPEN_PIE_MENU).apply {
            onTouchDown { if (!lockInput) { Windows.moveMapWindow.setMap(); Windows.moveMapWindow.open() } ; true}
            isVisible = false
            addTooltip(null, null, bundle("map_button_desc"), 100f, TooltipManager.EPosition.Down)
        }
        undoButton = UnitButton("button_undo_c", "small", GameInput.UNDO, HIKE.TOP_RIGHT_IN)
        undoButton.setFlicker(true)
        undoButton.onTouchDown { if (!lockInput) Global.cm.undoAbility(); true }
        undoButton.addTooltip(null, null, bundle("undo_button"), 60f, TooltipManager.EPosition.Upper)
        undoButton.isVisible = false

        infoButton = UnitButton("button_info_c", "small", GameInput.UNDO, HIKE.BOTTOM_LEFT_IN)
        infoButton.onTouchDown { infoButtonAction() }
        infoButton.isVisible = false

        giveUpBattleButton = UnitButton("button_give_up_c", "transparent", GameInput.GIVE_UP, HIKE.BOTTOM_LEFT_OUT)
        giveUpBattleButton.onTouchDown {
            if (!lockInput && !Global.cm.cmRunning)
                    // giveUpConfirmAction runs only from the confirm window's accept action, never
                    // directly on the tap.
                    Windows.confirmWindow.setAndOpenWindow(null, I18NManager.getBundle("sure_to_abandon_quest_message"), { giveUpConfirmAction() }, I18NManager.getBundle("accept"), true)
            true
        }
        giveUpBattleButton.addTooltip(bundle("abandon_battle"), null, bundle("abandon_battle_desc"), 160f, TooltipManager.EPosition.Down)
        giveUpBattleButton.isVisible = false

        // Mobile gets the bigger settings icon; desktop gets the menu icon.
        settingsButton = UnitButton(if (Global.isMobile()) "button_settings_big_c" else "button_menu_c" , "transparent", GameInput.MENU, HIKE.BOTTOM_LEFT_OUT, null, GameInput.CANCEL_OR_MENU)
        settingsButton.onTouchDown({ settingsButtonAction() })
        settingsButton.addTooltip(bundle("settings_button"), null, bundle("settings_button_desc"), 100f, TooltipManager.EPosition.Down)

        nextCharButton = UnitButton("button_next_char_c", "transparent", GameInput.NEXT_CHAR, HIKE.BOTTOM_LEFT_IN)
        nextCharButton.isVisible = false
        nextCharButton.onTouchDown { nextCharButtonAction() }

        mobileRotateButton = UnitButton("button_rotate_cw_c", "transparent", GameInput.ROTATER, HIKE.BOTTOM_LEFT_OUT)
        mobileRotateButton.isVisible = false
        mobileRotateButton.onTouchDown { mobileRotateButtonAction() }

        flattenButton = UnitButton("button_flatten_c", "transparent", GameInput.FUNCTION, HIKE.BOTTOM_LEFT_OUT)
        flattenButton.isVisible = false
        flattenButton.onTouchDown { flattenButtonAction() }

        cmNotRunningTable = Table()

        stateInfoLabel     = Label("", Global.assets.uiSkin, "title", Color.YELLOW)

        // Fixed at 240x60 and placed inside cmNotRunningTable, so it draws above every other HUD
        // layer.
        stateInfoTable      = Table().apply { add(stateInfoLabel).expand(); setSize(240f, 60f); background = Global.assets.phaseFrameBackground; isVisible = false }
        cmNotRunningTable.addActor(stateInfoTable)

        rotateCCWButton = RotateCCWButton()

        rotateButton = RotateButton()

        zoomInButton = HotkeyButton("small", GameInput.ZOOMIN, HIKE.BOTTOM_LEFT_IN).apply {
            add(Image(Global.assets.getIcon("zoom_in"))).size(16f).expand().center()
            addListener(zoomInClickListener(this))
        }

        zoomOutButton = HotkeyButton("small", GameInput.ZOOMOUT, HIKE.BOTTOM_LEFT_IN).apply {
            add(Image(Global.assets.getIcon("zoom_in"))).size(16f).expand().center()
            addListener(zoomOutClickListener(this))
        }

        mapButton = createMapButton(GameInput.MAP, HIKE.BOTTOM_RIGHT_IN, TooltipManager.EPosition.Down, GameInput.OPEN_PIE_MENU)

        weatherPresenter = WeatherPresenter()

        pieMenu = PieSkillMenu()
        // Index i maps to SKILLi+1, for example 0 to SKILL1 and 15 to SKILL16. The else branch
        // cannot be reached for i in 0 until 16.
        skillButtons    = Array(16) { i ->
            val input = when (i + 1) {
                1 -> GameInput.SKILL1
                2 -> GameInput.SKILL2
                3 -> GameInput.SKILL3
                4 -> GameInput.SKILL4
                5 -> GameInput.SKILL5
                6 -> GameInput.SKILL6
                7 -> GameInput.SKILL7
                8 -> GameInput.SKILL8
                9 -> GameInput.SKILL9
                10 -> GameInput.SKILL10
                11 -> GameInput.SKILL11
                12 -> GameInput.SKILL12
                13 -> GameInput.SKILL13
                14 -> GameInput.SKILL14
                15 -> GameInput.SKILL15
                16 -> GameInput.SKILL16
                else -> GameInput.SKILL1
            }
            with(SkillButton(null, input)) {
                this.addListener(object : ClickListener() {
                    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                        if (!lockInput) {
                            ability?.let {
                                // Assumes a selected model whenever the button holds an ability,
                                // since a null selection throws here. A skill is cast if it is
                                // available or can be over-used, and during PrePareBattle only if
                                // it is usable then.
                                if ((it.isAvailable(Global.mc.selectedModel!!, false, false, false, false, false, true) || it.isOverUseAvailable(Global.mc.selectedModel!!)) &&
                                        (Global.mc.metaState != Environment.EMetaState.PrePareBattle || it.usableOnPrepareBattle())) it.setPlayerSkill()

                                // Set whenever the button has an ability, even if nothing was
                                // cast, so the press counts as processed either way.
                                Global.vc.keyProcessed = true
                            }

                            // Returns true when input is unlocked, even with no ability, so the
                            // touch stops here. When locked it returns false and the event goes on
                            // to other listeners.
                            return true
                        }

                        return false
                    }

                    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                        super.enter(event, x, y, pointer, fromActor)
                        ability?.let { TooltipManager.setSkillTooltip(this@with, it, TooltipManager.EPosition.Upper, Global.mc.selectedModel) }
                    }

                    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                        super.exit(event, x, y, pointer, toActor)
                        TooltipManager.releaseTooltip()
                    }

                })


                // Returns the configured button from with, so the array element is the button
                // itself.
                this
            }

        }

        // Same touch rule as skillTable: only the buttons inside receive touches, not the tinted
        // area.
        innerSkillTable = TintedTable().apply { touchable = Touchable.childrenOnly; drawBack = false }
        skillButtonWidth = 45f
        skillButtonHeight = 45f

        skillInfoTable          = TintedTable()
        nameTable               = Table(Global.assets.uiSkin)
        skillIconTable          = Table()
        skillNameLabel          = Label("", Label.LabelStyle(Global.assets.infoFont, Color.WHITE))
        skillDescription        = Label("", Global.assets.uiSkin).apply { setWrap(true) }
        cancelTable             = Table()



        // The top band is added first so the frame images and all later actors draw over it.
        addActor(topBlackBand)
        addActor(topLeftHUD)
        addActor(topRightHUD)
        addActor(topRightMapHUD)
        bottomLeftTable.addActor(bottomLeftHUD)

        bottomCenterTable.addActor(bottomCenterHUD)
        bottomRightTable.addActor(bottomRightHUD)
        // The hotkey help and function-key labels start hidden.
        altLabel.isVisible = false
        helpHotkeyLabel.isVisible = false

        setFillParent(true)

        // One style is shared by the fps and dungeon-turn labels, so changing its font changes
        // both.
        val labelStyle = Label.LabelStyle().apply { font = Global.assets.infoFont }

        fpsLabel = Label("", labelStyle).apply { setAlignment(Align.right) }
        dungeonTurnLabel = Label("", labelStyle)

        kmTable.addActor(kmTableControlButtons)

        mapButton.isVisible = false
        battleStartButton.isVisible = false
        applyCardButton.isVisible = false
        interactButton.isVisible = false
        returnToTownButton.isVisible = false
        useCardButton.isVisible = false

        bottomLeftTable.addActor(skillTable)

        bottomRightTable.addActor(logOuterTable)

        skillTable.isVisible = true

        targetInfoTable.touchable = Touchable.disabled

        bottomCenterTable.addActor(quickSlotsTable)


        // Four presenters in the order hire, soul, gold, alignment, each 40x20 with 3 padding on
        // every side. That makes the row 4 × (40 + 3 + 3) = 184 wide.
        smallResourceTable.add(hirePresenterSmall).size(40f, 20f).pad(3f)
        smallResourceTable.add(soulPresenterSmall).size(40f, 20f).pad(3f)
        smallResourceTable.add(goldPresenterSmall).size(40f, 20f).pad(3f)
        smallResourceTable.add(alignmentPresenterSmall).size(40f, 20f).pad(3f)


        // Overrides the earlier hide: the info button shows only on a touch-only HUD with debug
        // console and info enabled.
        infoButton.isVisible = Global.isTouchOnlyHUD() && Global.getDebugEnableConsoleAndInfo()

        enemyManaPresenter.isVisible = false

        addActor(fpsLabel)
        addActor(metaStatePresenter)
        addActor(smallResourceTable)

        addActor(ragePresenter)

        addActor(minimap)
        addActor(compass)
        addActor(securityPresenter)
        addActor(mapButton)

        addActor(smallMapButton)
        addActor(giveUpBattleButton)

        addActor(targetInfoTable)
        addActor(reinforcePresenter)
        bottomRightTable.addActor(bottomInfoOuterTable)

        addActor(playerManaBar)
        addActor(enemyManaBar)
        addActor(enemyRagePresenter)
        addActor(weatherPresenter)

        addActor(livesLabel)
        addActor(retryLabel)
        addActor(worldTurnLabelBig)
        addActor(worldTurnLabelSmall)
        addActor(corruptionCounterBig)
        addActor(corruptionCounterSmall)

        kmTableControlButtons.addActor(hideBottomLeftHUDButton)
        kmTableControlButtons.addActor(hideBottomCenterHUDButton)
        kmTableControlButtons.addActor(hideBottomRightHUDButton)
        kmTableControlButtons.addActor(logToggleButton)
        kmTableControlButtons.addActor(logWindowButton)
        kmTableControlButtons.addActor(helpHotkeyLabel)
        kmTableControlButtons.addActor(altLabel)


        controlButtons.addActor(bottomLeftTable)
        controlButtons.addActor(bottomRightTable)
        controlButtons.addActor(ffButton)


        controlButtons.addActor(bottomCenterTable)


        controlButtons.addActor(cancelButton)
        controlButtons.addActor(infoButton)
        controlButtons.addActor(rotateButton)
        controlButtons.addActor(rotateCCWButton)
        // PartyPanel is a single shared object; addActor removes it from any previous parent, so
        // this is now its only place in the scene.
        controlButtons.addActor(PartyPanel)

        controlButtons.addActor(battleStartButton)
        controlButtons.addActor(applyCardButton)
        controlButtons.addActor(interactButton)
        controlButtons.addActor(returnToTownButton)
        controlButtons.addActor(useCardButton)
        controlButtons.addActor(settingsButton)
        controlButtons.addActor(endTurnButton)
        controlButtons.addActor(demolishBuildingButton)
        controlButtons.addActor(undoButton)
        // bottomRightHUD was the first child of bottomRightTable; this keeps the frame image
        // behind the log and info tables added after it.
        bottomRightHUD.toBack()

        // Only the first twelve skill buttons, SKILL1 to SKILL12, start visible; the last four
        // stay hidden.
        skillButtons[12].isVisible = false
        skillButtons[13].isVisible = false
        skillButtons[14].isVisible = false
        skillButtons[15].isVisible = false

        // Children draw in the order they are added and are hit-tested in reverse, so
        // cmNotRunningTable, added last, draws on top and gets touches first.
        addActor(controlButtons)
        addActor(kmTable)
        addActor(buttonInfos)
        addActor(screenScroller)
        addActor(cmNotRunningTable)



        // Runs only after every actor has been created and attached, so the size and position
        // passes reach all of them.
        setEltsSize()
        setEltsPosition()
        initSkillInfoTable()

        // Quick slots start locked.
        lockSlots(true)

        arrowPresenter?.isVisible = false
        innerSkillTable.isVisible = true
        demolishBuildingButton.isVisible = false

        // The skill buttons start with no abilities.
        clearSkills()

        infoHeightL = 18f
        infoHeightR = 18f

    }




}
