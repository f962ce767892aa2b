/*
 * Builds and lays out the in-game heads-up display as one scene2d Table that fills its parent,
 * holding resource presenters, skill and quick-slot bars, action buttons, target info panels,
 * compass and rotate buttons, minimap and turn counters. Construction creates every actor, wires
 * touch and hover listeners, sizes them in setEltsSize and then places them in setEltsPosition.
 * Placement branches on Settings.setting.hudType (Mobile, Handheld, Tablet, otherwise Desktop) and
 * uses absolute coordinates, so it must run again whenever the stage size or HUD settings change.
 * Each frame, act refreshes the debug or mode label and the lives and retry labels. Callers
 * refresh the rest through update, setUIPositionAccordingToMetaState and the set and show methods.
 * The field lockInput is shared by nearly every button handler and blocks its action while true,
 * and resourceTable, worldTurnLabel and corruptionCounterLabel each point at whichever variant the
 * current HUD type uses.
 */
package com.jalnetor.game.UI

import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.UI.windows.WindowResourceTable
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.view.Compass
import com.jalnetor.game.view.ViewUnitActor
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ChooseSecondaryTargetState
import com.jalnetor.game.StateMachine.ChooseTargetState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.HotKeyActor.EKeyPosition as HIKE
import com.jalnetor.game.UI.windows.PlayerInformationWindow
import com.jalnetor.game.UI.windows.Windows
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.addTooltip
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.model.Environment
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.VFXActor
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Group
import com.jalnetor.game.Difficulty
import com.jalnetor.game.model.Model
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.Difficulty.EDifficultyElt
import com.jalnetor.game.PROD_TYPE
import com.jalnetor.game.SettingsElts.EHUDType
import com.jalnetor.game.model.Environment.EMetaState
import com.jalnetor.game.model.FloorModel
import com.badlogic.gdx.Input
import com.jalnetor.game.SettingsElts.EHUDType.Handheld
import com.jalnetor.game.SettingsElts.EHUDType.Mobile
import com.jalnetor.game.StateMachine.ExamineRoomState
import com.jalnetor.game.model.Environment.EGameMode.Quest
import com.jalnetor.game.model.Environment.EMetaState.Inspection
import com.jalnetor.game.model.Environment.EMetaState.Town
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.managers.LogManager
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.Batch
import com.jalnetor.game.ViewUnits.ViewUnit
import com.jalnetor.game.abilities.EAbilityType
import com.jalnetor.game.abilities.OpenAIStrategy
import com.jalnetor.game.basics.objDesc
import com.jalnetor.game.basics.objName
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.Dir

/**
 * Most children are placed with absolute setPosition rather than table cells, and the draw order
 * follows the order in which init adds them, so later actors such as controlButtons and
 * cmNotRunningTable appear above earlier ones.
 */
class HeadUpDisplay: Table(){

    /**
     * Translucent strip across the top of the screen, shown only when hotkeys are displayed or the
     * HUD is Handheld; it is not touchable, so clicks pass through, and its visibility decides
     * whether infoHeightL and infoHeightR are 18 or 0.
     */
    lateinit private var topBlackBand : TintedTable

    private var logTitleLabel : BaseWindow.UnderlinedLabel
    private var dimmScreen : TintedTable

    /**
     * Decorative top-left frame from the UI atlas; on the Desktop and Tablet layouts the resource
     * table, rage presenter, mana bars and weather presenter are all positioned relative to its x
     * and y.
     */
    var topLeftHUD         : Image
           private set

    var topRightHUD        : Image
           private set

    /**
     * Alternate top-right frame that setCompassPosition shows in place of topRightHUD while the
     * minimap is visible on a non-mobile HUD.
     */
    var topRightMapHUD        : Image
        private set

    lateinit private var bottomLeftHUD     : Image
    lateinit private var bottomRightHUD    : Image
    lateinit private var bottomCenterHUD   : Image
    /**
     * Positioned and shown by setCompassPosition, which also makes it touchable only while it is
     * visible.
     */
    lateinit var compass           : Compass

    /**
     * One of three resource strips; each overrides act to hide itself while windowResourceTable is
     * showing, but only when it is the table that resourceTable currently points at.
     */
    lateinit private var smallResourceTable : Table
    private var bigResourceTable : Table
    private var actorCircle : ViewUnitActor

    /**
     * Receives the party in setResources and a refresh in updateResources; its isShowing state is
     * what hides the active resource strip.
     */
    lateinit var windowResourceTable : WindowResourceTable
          private set

    lateinit private var bottomTable : Table

    /**
     * Repacked and pinned to the top-right corner in updateHotKeys, because changing hotkey text
     * changes its size.
     */
    var buttonInfos : ButtonInfoTable
        private set

    internal var infos : Label
          private set

    /**
     * Added near the top of the draw order; setEltsPosition resizes it to the stage on every
     * layout pass.
     */
    private var screenScroller: ScreenMouseScroller

    var worldTurnLabelSmall : Label
        private set

    var worldTurnLabelBig : Label
        private set

    var corruptionCounterSmall : Label
        private set

    var corruptionCounterBig : Label
        private set

    /**
     * Alias for either worldTurnLabelBig or worldTurnLabelSmall; updateWorldTurn reassigns it on
     * every call according to the HUD type, and showWorldTurnLabel makes only the aliased label
     * visible.
     */
    var worldTurnLabel : Label
        private set

    /**
     * Alias for the big or small corruption counter, switched together with worldTurnLabel in
     * updateWorldTurn.
     */
    var corruptionCounterLabel : Label
        private set


    var primaryTargetInfo : TargetInfo
        private set


    /**
     * Bound to the player party in setResources; the Desktop and Tablet layouts hide it, but when
     * in game setUIPositionAccordingToMetaState runs afterwards and shows it again in any meta
     * state other than Town.
     */
    var playerManaBar : VerticalManaBarPresenter
        private set

    var enemyManaBar : VerticalManaBarPresenter
        private set

    /**
     * Hidden from construction onward; setEnemyResources feeds it the enemy party's mana and max
     * mana so updateResources can refresh it.
     */
    var enemyManaPresenter : StatPresenter
        private set

    /**
     * Full-size presenters go into whichever table resourceTable points at, and the Small ones go
     * into smallResourceTable; setResources binds the same party stats to both sets.
     */
    private var manaPresenter : StatPresenter
    private var goldPresenter : StatPresenter
    var soulPresenter : StatPresenter
    var hirePresenter : StatPresenter
    private var alignmentPresenter : AlignmentPresenter
    private var goldPresenterSmall : SmallStatPresenter
    private var soulPresenterSmall : SmallStatPresenter
    var hirePresenterSmall : SmallStatPresenter
    private var alignmentPresenterSmall : SmallAlignmentPresenter

    /**
     * Shown only when the difficulty has Continue or Retry; act rewrites their text whenever the
     * value read from Global.mc.env changes.
     */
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

    /**
     * Visible only in the Inspection meta state; setCompassPosition anchors the compass to it
     * while it is shown.
     */
    var minimap : MiniMap
    /**
     * Holds one InfoTable per target and ignores touches; updateTargetTablePosition moves its row
     * between the top and the bottom of the screen.
     */
    var targetInfoTable : Table
    /**
     * Mirrors the InfoTables inside targetInfoTable; updateTargetTablePosition reorders it by
     * sortIndex and then rebuilds targetInfoTable from it.
     */
    private var targetTables : ArrayList<InfoTable>
    private var resourceLabel : Label
    /**
     * bottomLeftTable holds the skill table and its frame, bottomRightTable holds the log and
     * tile-info panels, and the hide buttons toggle each table's visibility.
     */
    private var bottomLeftTable : Table
    private var bottomRightTable : Table
    /**
     * Only its children receive touches; its content is swapped between innerSkillTable,
     * skillInfoTable and pieSkillInfoTable by showSkills, setSkillInfo and showPieSkilInfo.
     */
    private var skillTable : Table
    private val pieSkillInfoTable : TooltipTable
    /**
     * Filled by setSpecificTargetInfos and by setInfo(Table).
     */
    private var infoTable : Table
    private var bottomInfoOuterTable : Table
    /**
     * Tile information panel inside bottomInfoOuterTable; setLogOrTileInfo shows either this panel
     * or the log, never both.
     */
    var bottomInfo : ScreenToolTipTable

    /**
     * Holds kmTableControlButtons, which carries the hide toggles, the log buttons and the hotkey
     * labels; lockHUDButtons switches touchability on that inner table and on controlButtons
     * together.
     */
    var kmTable : Table
        private set
    /**
     * Parent of the bottom tables and most action buttons, so lockHUDButtons can disable all of
     * them at once.
     */
    var controlButtons : Table
        private set
    var kmTableControlButtons : Table
    /**
     * Grid of skill buttons rebuilt by updateSkillButtonsPosition; buttons 12 to 15 sit on it as
     * free actors, so setHideSlotsPosition places them in this table's local coordinates.
     */
    lateinit var innerSkillTable : TintedTable
    lateinit private var helpHotkeyLabel: HotKeyLabel
    lateinit private var altLabel: HotKeyLabel
    private var logOuterTable : TintedTable
    lateinit var fpsLabel : Label
    lateinit private var dungeonTurnLabel : Label
    lateinit private var bottomCenterTable : Table
    lateinit var cancelButton : UnitButton

    /**
     * Cell size of each quick slot. Only QUICK_SLOT_SIZE of the eight presenters are laid out,
     * although updateQuickSlots assigns a slot to all eight.
     */
    private var QUICK_SLOT_HEIGHT : Float
    private var QUICK_SLOT_WIDTH : Float
    private var QUICK_SLOT_SIZE : Int
    var quickSlotsTable : Table
    /**
     * Empty 30-pixel cell at the right end of the quick slot row; on the Handheld, Tablet and
     * Desktop layouts its stage position is the anchor for the undo, demolish, use-card and
     * (except on Tablet) cancel buttons.
     */
    private var button2Table : Table
    // Strategy abilities listed after OpenAIStrategy for AI-controllable units
    val strategySkills : Array<Ability>

    /**
     * Lives inside cmNotRunningTable and is shown by showState; setEltsPosition removes it from
     * its parent on the Mobile and Handheld layouts.
     */
    var stateInfoTable : Table
        private set

    var cmNotRunningTable : Table

    /**
     * Its drawable switches between the log icon and the tile icon in setLogOrTileInfo, showing
     * the panel that a tap would switch to.
     */
    var logToggleButton     : Image
           private set
    private var logImage : TextureRegionDrawable
    lateinit private var tileImage : TextureRegionDrawable

    /**
     * Each hide toggle shows the collapse icon at full alpha while its area is shown and the
     * maximize icon at half alpha while the area is hidden.
     */
    var hideBottomLeftHUDButton      : Image
        private set
    var hideBottomRightHUDButton    : Image
        private set
    var hideBottomCenterHUDButton   : Image
        private set
    var applyCardButton : UnitButton
        private set

    /**
     * Eight slot presenters bound to QUICK_SLOT1 through QUICK_SLOT8; slot i shows entry i of the
     * party inventory's quickSlots.
     */
    var quickSlots : ArrayList<SlotPresenter>

    private var upDrawable: TextureRegionDrawable
    private var downDrawable: TextureRegionDrawable

    /**
     * Cleared by setEndturnImage(true), so a glowing end turn button needs no confirmation; set
     * again when the glow stops.
     */
    var needEndTurnConfirm : Boolean

    /**
     * Ability that quickSlotButton hands to setPlayerSkill when its availability checks pass.
     */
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

    /**
     * Resource strip used as resourceTable on the Mobile layout; bigResourceTable serves the other
     * layouts.
     */
    var transparentResourceTable : TintedTable
        private set

    private var stateInfoLabel: Label
    /**
     * Clockwise and counter-clockwise halves laid over the compass; setCompassPosition sizes each
     * one to half the compass width.
     */
    private var rotateButton: RotateButton

    var rotateCCWButton: RotateCCWButton
        private set

    var nextCharButton : UnitButton
        private set

    var giveUpBattleButton : UnitButton
        private set

    var smallMapButton : UnitButton
        private set

    lateinit var pieMenuButton : UnitButton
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

    /**
     * Read with !! in act on every frame, and closed by addAbilityInfos and removeAbilityInfos.
     */
    var pieMenu : PieSkillMenu
    /**
     * Sixteen buttons bound to SKILL1 through SKILL16. Indices 0 to 11 form a two-row grid with 6
     * to 11 on top, and 12 to 15 float above the grid.
     */
    private var skillButtons : Array<SkillButton>
    private var skillButtonWidth : Float
    private var skillButtonHeight : Float
    private val skillInfoTable : TintedTable
    private val nameTable : Table
    private val skillIconTable : Table
    private val skillNameLabel : Label
    private val skillDescription : Label
    private val cancelTable : Table

    /**
     * Last lives and retry values written into the labels. Setting them to null makes the next act
     * rewrite the labels whenever the environment holds a non-null value.
     */
    private var lives: Int? = null
    private var retry: Int? = null
    /**
     * While true, nearly every button handler does nothing; some still return true and consume the
     * touch.
     */
    var lockInput : Boolean = false
    /**
     * The resource strip currently on stage; the act overrides of the three strip tables compare
     * themselves against it by identity.
     */
    private var resourceTable: Table? = null
    /**
     * Fetched lazily in act, only when the memory heap display is switched on.
     */
    var runtime: Runtime? = null
    var skillButtonPad: Float = 1f
    /**
     * Number of skills the last showSkills placed; setHideSlotsPosition uses it to decide whether
     * buttons 12 to 15 sit above one grid row or above the whole skill table.
     */
    private var skillSize: Int = 0
	/**
	 * Handheld and Mobile use a shorter top info strip (45 instead of 60). Missing settings fall
	 * back to the larger value.
	 *
	 * This is the height reserved under the top band, 18 when it is shown and 0 otherwise. Every
	 * top-anchored y below subtracts it so elements sit below the band.
	 */
	var infoHeightL = Settings?.setting?.hudType?.takeIf {it == EHUDType.Handheld || it == EHUDType.Mobile}?.let{45f} ?: 60f
	/**
	 * Right-side counterpart of infoHeightL, starting at 32 for Handheld or Mobile and 40
	 * otherwise; the end of init and every setEltsPosition overwrite it with 18 or 0.
	 */
	var infoHeightR = Settings?.setting?.hudType?.takeIf {it == EHUDType.Handheld || it == EHUDType.Mobile}?.let{32f} ?: 40f

    /**
     * Creates every actor before any sizing or positioning, because setEltsSize and
     * setEltsPosition read the sizes of actors built here and reach most fields.
     */
    init {
        topBlackBand = TintedTable()
        // Black at 70% opacity.
        topBlackBand.setBackColor(Color(0f, 0f, 0f, 0.7f))
        topBlackBand.touchable = Touchable.disabled

        logTitleLabel = BaseWindow.UnderlinedLabel(bundle("log"))

        logOuterTable = TintedTable()
        logOuterTable.bckColor = Color(0.1f, 0.1f, 0.2f, 0.6f)

        dimmScreen = TintedTable()
        dimmScreen.bckColor = Color(0f, 0f, 0f, 0f)

        topLeftHUD          = Image(Global.assets.getTextureAtlas("ui.atlas").findRegion("hud_top_left"))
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
        // Only the strip that resourceTable points at changes its own visibility, so a strip
        // detached by setEltsPosition does not interfere with the active one.
        bigResourceTable = object : Table(Global.assets.uiSkin) {
            override fun act(delta : Float) {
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

        // All eight presenters show their tooltips above the slot, since the bar sits at the
        // bottom edge.
        for (i in 0 until 8)                quickSlots.add(SlotPresenter(true, false, true).apply { tooltipPosition = TooltipManager.EPosition.Upper })

        quickSlots[0].setHotKey(GameInput.QUICK_SLOT1, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        quickSlots[1].setHotKey(GameInput.QUICK_SLOT2, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        quickSlots[2].setHotKey(GameInput.QUICK_SLOT3, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        quickSlots[3].setHotKey(GameInput.QUICK_SLOT4, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        quickSlots[4].setHotKey(GameInput.QUICK_SLOT5, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        quickSlots[5].setHotKey(GameInput.QUICK_SLOT6, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        quickSlots[6].setHotKey(GameInput.QUICK_SLOT7, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)
        quickSlots[7].setHotKey(GameInput.QUICK_SLOT8, HotKeyActor.EKeyPosition.TOP_LEFT_OUT)

        // A slot cell is 28 wide and 32 high, and six slots go in the bar.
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

        // Both world turn labels start with placeholder text and hidden; updateWorldTurn fills in
        // the text, and showWorldTurnLabel makes one of them visible.
        worldTurnLabelBig = Label("W ?", Global.assets.uiSkin, "title", Color.WHITE)
        worldTurnLabelBig.addTooltip(bundle("world_turn"), null, bundle("world_turn_desc"), 180f, TooltipManager.EPosition.Down)
        worldTurnLabelBig.isVisible = false
        worldTurnLabelBig.setAlignment(Align.right)

        worldTurnLabelSmall = Label("W ?", Global.assets.uiSkin, "large", "GOLD_COLOR")
        worldTurnLabelSmall.addTooltip(bundle("world_turn"), null, bundle("world_turn_desc"), 180f, TooltipManager.EPosition.Down)
        worldTurnLabelSmall.isVisible = false
        worldTurnLabelSmall.setAlignment(Align.center)

        corruptionCounterBig = Label("W ?", Global.assets.uiSkin, "title", Color.RED)
        corruptionCounterBig.addListener(CorruptionCounterBigEnterListener(corruptionCounterBig))
        corruptionCounterBig.isVisible = false
        corruptionCounterBig.setAlignment(Align.right)

        corruptionCounterSmall = Label("W ?", Global.assets.uiSkin, "large", Color.RED)
        corruptionCounterSmall.addListener(CorruptionCounterSmallEnterListener(corruptionCounterSmall))
        corruptionCounterSmall.isVisible = false
        corruptionCounterSmall.setAlignment(Align.center)


        // The small variants are the default aliases until updateWorldTurn picks variants for the
        // HUD type.
        worldTurnLabel = worldTurnLabelSmall
        corruptionCounterLabel = corruptionCounterSmall

        playerManaBar           = VerticalManaBarPresenter()
        enemyManaBar           = VerticalManaBarPresenter().apply { enemy = true }
        enemyManaPresenter      = StatPresenter()
        // Resource presenters show the change in value and use the large style on mobile devices.
        goldPresenter           = StatPresenter(false).apply { showDifference = true; if (Global.isMobile()) { setLarge() } }
        soulPresenter           = StatPresenter(false).apply { showDifference = true; if (Global.isMobile()) { setLarge() } }
        hirePresenter           = StatPresenter(false).apply { showDifference = true; if (Global.isMobile()) { setLarge() } }
        alignmentPresenter      = AlignmentPresenter(false).apply { showDifference = true; if (Global.isMobile()) { setLarge() } }
        goldPresenterSmall           = SmallStatPresenter()
        soulPresenterSmall           = SmallStatPresenter()
        hirePresenterSmall           = SmallStatPresenter()
        alignmentPresenterSmall      = SmallAlignmentPresenter()
        ragePresenter           = RagePresenter()
        enemyRagePresenter      = RagePresenter().apply { enemy = true }
        metaStatePresenter      = MetaStatePresenter()
        compass                 = Compass()

        windowResourceTable = WindowResourceTable()

        minimap = MiniMap()

        // Hidden at start; the reinforce presenter's visibility is recomputed in update and in
        // setUIPositionAccordingToMetaState from the current room's reinforcement data.
        securityPresenter   = SecurityPresenter().apply { isVisible = false }
        reinforcePresenter  = ReinforcePresenter().apply { isVisible = false }

        primaryTargetInfo = TargetInfo()

        targetInfoTable = Table()
        targetTables    = ArrayList()

        resourceLabel = Label("", Global.assets.uiSkin)

        bottomLeftTable = Table()
        bottomRightTable = Table()

        skillTable = Table(Global.assets.uiSkin).apply { touchable = Touchable.childrenOnly }

        pieSkillInfoTable = TooltipTable().apply {
            bckColor = Color(0.1f, 0.1f, 0.2f, 0.6f)
            outlineColor = Color(1f, 1f, 1f, 0f)
        }

        infoTable = Table(Global.assets.uiSkin)

        bottomInfoOuterTable = Table()

        // Tile info panel drawn without its border, kept at a fixed size and never auto-hidden.
        bottomInfo = ScreenToolTipTable(140f, false, true).apply { drawBdry = false; adjustSize = false; doNotHide = true; showOnlyOnePerk = true; dontShowTextWhenHavePerks = true}

        // Hidden at start; a touch runs CancelButtonAction.
        cancelButton = UnitButton("button_cancel_c", "small",    GameInput.CANCEL, HIKE.BOTTOM_LEFT_IN, null, GameInput.CANCEL_OR_MENU).apply { this.isVisible = false; onTouchDown {CancelButtonAction()} }

        downDrawable = TextureRegionDrawable(Global.assets.getIcon("collapse_button"))
        upDrawable = TextureRegionDrawable(Global.assets.getIcon("maximize_button"))
        // Left and center hide toggles use listener classes that receive this HUD, so they can
        // call back into it.
        hideBottomLeftHUDButton = Image(downDrawable).apply { addListener(HideBottomLeftHudListener(this, this@HeadUpDisplay)) }
        hideBottomCenterHUDButton = Image(downDrawable).apply { addListener(HideBottomCenterHudListener(this, this@HeadUpDisplay)) }
        // The right hide toggle is wired inline. Each touch flips the hideBottomRightHUD setting,
        // applies it and writes the settings out.
        hideBottomRightHUDButton = Image(downDrawable).apply {
            addListener(object: ClickListener() {
                override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    super.enter(event, x, y, pointer, fromActor)
                }

                // Leaving the toggle releases any tooltip still being shown.
                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    super.exit(event, x, y, pointer, toActor)
                    TooltipManager.releaseTooltip()
                }

                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) : Boolean {
                    if (!lockInput) {
                        // With no settings object the safe-call assignment is skipped, so nothing
                        // changes. Otherwise false becomes true, and setBottomRightVisibility then
                        // hides bottomRightTable and both log buttons.
                        Settings.setting?.hideBottomRightHUD = !(Settings.setting?.hideBottomRightHUD ?: true)
                        setBottomRightVisibility()
                        Settings.writeSetting()
                    }
                    // Returns true even when input is locked, so the touch is consumed and does
                    // not reach actors underneath.
                    return true
                }
            })
        }
        logImage = TextureRegionDrawable(Global.assets.getIcon("log_button"))
        tileImage = TextureRegionDrawable(Global.assets.getIcon("tile_button"))
        logToggleButton = Image(logImage).apply { addListener(LogToggleListener(this, this@HeadUpDisplay)) }
        logWindowButton = Image(Global.assets.getIcon("list_button")).apply {addListener(

                LogWindowListener(this, this@HeadUpDisplay)
                )}
        // Battle start, apply card, return to town and end turn all act only after an 800 ms hold
        // through their delayed listeners, and their hotkey actor is flagged as a long press to
        // match.
        applyCardButton = UnitButton("button_apply_card_c", "large", GameInput.END, HIKE.BOTTOM_LEFT_IN)
        (applyCardButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.longPress = true
        applyCardButton.addListener(DelayedTouchDownListener(applyCardButton, 800, this))
        applyCardButton.addTooltip(bundle("apply_card_tooltip_name"), null, bundle("apply_card_desc"), 120f, TooltipManager.EPosition.Upper)

        battleStartButton = UnitButton("button_battle_c", "large", GameInput.END, HIKE.BOTTOM_LEFT_IN)
        (battleStartButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.longPress = true
        battleStartButton.addListener(BattleStartButtonListener(battleStartButton, 800, this))
        battleStartButton.addTooltip(null, null, bundle("start_battle_button"), 180f, TooltipManager.EPosition.Upper)

        interactButton = UnitButton("button_interact_c", "large", GameInput.END, HIKE.BOTTOM_LEFT_IN)
        // Runs the interaction through ChooseAbilityState unless input is locked.
        interactButton.onTouchDown { if (!lockInput) ChooseAbilityState.interact(); true }
        interactButton.addTooltip(bundle("interact"), null, bundle("interact_desc"), 120f, TooltipManager.EPosition.Upper)

        returnToTownButton = UnitButton("button_town_c", "large", GameInput.END, HIKE.BOTTOM_LEFT_IN, "button_town_over").apply { flicker = true }
        (returnToTownButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.longPress = true
        returnToTownButton.addListener(ReturnToTownTouchListener(returnToTownButton, 800, this))
        returnToTownButton.addTooltip(null, null, bundle("return_to_town_button"), 60f, TooltipManager.EPosition.Upper)

        demolishBuildingButton = UnitButton("button_demolish_c", "small", GameInput.UNDO, HIKE.BOTTOM_LEFT_IN)
        // Only raises the demolish flag on TownState; the demolition itself happens elsewhere.
        demolishBuildingButton.onTouchDown { if (!lockInput) TownState.demolishBuliding = true; true }
        demolishBuildingButton.addListener(DemolishBuildingEnterListener(demolishBuildingButton))

        useCardButton = UnitButton("button_card_c", "small", GameInput.CARD, HIKE.BOTTOM_LEFT_IN, null, GameInput.OPEN_PIE_MENU)
        // Opens the card use window for the player party.
        useCardButton.onTouchDown { if (!lockInput) { Windows.cardUseWindow.party = Global.mc.playerParty; Windows.cardUseWindow.open() }; true}
        useCardButton.addListener(UseCardTooltipListener(useCardButton))

        needEndTurnConfirm = true

        // Hidden at start; it has a hold-to-trigger listener and a hover listener.
        endTurnButton = UnitButton("button_end_turn_c", "middle", GameInput.END)
        (endTurnButton.children.firstOrNull { it is HotKeyActor } as? HotKeyActor)?.longPress = true
        endTurnButton.addListener(EndTurnButtonTouchDownListener(endTurnButton, 800, this))
        endTurnButton.addListener(EndTurnButtonEnterListener(endTurnButton))
        endTurnButton.isVisible = false


        inventoryButton = UnitButton("button_inventory_c", "small", GameInput.INVENTORY, HIKE.TOP_LEFT_OUT)
        inventoryButton.isVisible = false
        inventoryButton.onTouchDown {
            // Opens the equipment view only while input is unlocked, Global.cm.cmRunning is false
            // and the state machine is not choosing a target or a secondary target. It shows the
            // selected model, or the current party's active unit when nothing is selected.
            if (!lockInput && !Global.cm.cmRunning && Global.gsm?.currentState?.equalsAmong(ChooseTargetState, ChooseSecondaryTargetState) != true) {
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
        // Starts the quick-slot ability only outside Town, with a selected unit for which
        // quickSlotAbility is available, Global.cm.cmRunning false and no target choice in
        // progress. A missing state machine counts as allowed.
        quickSlotButton.onTouchDown {
                if (!lockInput) {
                    val selected = Global.mc.selectedModel
                    if (Global.mc.metaState != Environment.EMetaState.Town && selected != null &&
                            quickSlotAbility.isAvailable(selected) && !Global.cm.cmRunning && Global.gsm?.let { it.currentState?.equalsAmong(ChooseTargetState, ChooseSecondaryTargetState ) != true } ?: true)
                            quickSlotAbility.setPlayerSkill()

                }
            true }

        // On a touch-only HUD the button shows the END hotkey, otherwise SELECT; either way a
        // touch injects END into InputManager.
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

        // Hidden at start; its behaviour comes from PieMenuButtonListener.
        pieMenuButton = UnitButton("button_pie_menu_c", "small", GameInput.OPEN_PIE_MENU, HIKE.BOTTOM_LEFT_IN).apply {
            isVisible = false
            addListener(PieMenuButtonListener())
        }
        // Prepares the map with setMap before opening the map window.
        smallMapButton = UnitButton("button_map_c", "transparent", GameInput.MAP, HIKE.BOTTOM_LEFT_OUT, null, GameInput.OPEN_PIE_MENU).apply {
            onTouchDown { if (!lockInput) { Windows.moveMapWindow.setMap(); Windows.moveMapWindow.open() } ; true}
            isVisible = false
            addTooltip(null, null, bundle("map_button_desc"), 100f, TooltipManager.EPosition.Down)
        }
        // Flickers to draw attention; a touch asks Global.cm to undo the last ability unless input
        // is locked.
        undoButton = UnitButton("button_undo_c", "small", GameInput.UNDO, HIKE.TOP_RIGHT_IN)
        undoButton.flicker = true
        undoButton.onTouchDown { if (!lockInput) Global.cm.undoAbility(); true }
        undoButton.addTooltip(null, null, bundle("undo_button"), 60f, TooltipManager.EPosition.Upper)
        undoButton.isVisible = false

        // Shown only on a touch-only HUD with the debug console enabled; the touch handler ignores
        // lockInput.
        infoButton = UnitButton("button_info_c", "small", GameInput.UNDO, HIKE.BOTTOM_LEFT_IN)
        infoButton.onTouchDown { InfoButtonAction() }
        infoButton.isVisible = false

        giveUpBattleButton = UnitButton("button_give_up_c", "transparent", GameInput.GIVE_UP, HIKE.BOTTOM_LEFT_OUT)
        // Asks for confirmation first and runs GiveUpBattleAction only if the player accepts.
        giveUpBattleButton.onTouchDown {
            if (!lockInput && !Global.cm.cmRunning)
                    Windows.confirmWindow.setAndOpenWindow(null, I18NManager.getBundle("sure_to_abandon_quest_message"), { GiveUpBattleAction() }, I18NManager.getBundle("accept"), true)
            true
        }
        giveUpBattleButton.addTooltip(bundle("abandon_battle"), null, bundle("abandon_battle_desc"), 160f, TooltipManager.EPosition.Down)
        giveUpBattleButton.isVisible = false

        // Mobile devices get a larger icon.
        settingsButton = UnitButton(if (Global.isMobile()) "button_settings_big_c" else "button_menu_c" , "transparent", GameInput.MENU, HIKE.BOTTOM_LEFT_OUT, null, GameInput.CANCEL_OR_MENU)
        settingsButton.onTouchDown { OpenInGameMenu() }
        settingsButton.addTooltip(bundle("settings_button"), null, bundle("settings_button_desc"), 100f, TooltipManager.EPosition.Down)

        nextCharButton = UnitButton("button_next_char_c", "transparent", GameInput.NEXT_CHAR, HIKE.BOTTOM_LEFT_IN)
        nextCharButton.isVisible = false
        nextCharButton.onTouchDown { NextCharAction() }

        mobileRotateButton = UnitButton("button_rotate_cw_c", "transparent", GameInput.ROTATER, HIKE.BOTTOM_LEFT_OUT)
        mobileRotateButton.isVisible = false
        mobileRotateButton.onTouchDown { MobileRotateAction() }

        flattenButton = UnitButton("button_flatten_c", "transparent", GameInput.FUNCTION, HIKE.BOTTOM_LEFT_OUT)
        flattenButton.isVisible = false
        flattenButton.onTouchDown { FlattenKeyAction() }

        // Holds stateInfoTable and is added last in init, so the state banner is drawn above the
        // other HUD layers.
        cmNotRunningTable = Table()

        stateInfoLabel     = Label("", Global.assets.uiSkin, "title", Color.YELLOW)

        // Fixed 240 by 60 banner with the phase frame background, hidden until showState.
        stateInfoTable      = Table().apply { add(stateInfoLabel).expand(); setSize(240f, 60f); background = Global.assets.phaseFrameBackground; isVisible = false }
        cmNotRunningTable.addActor(stateInfoTable)

        rotateCCWButton = RotateCCWButton()

        rotateButton = RotateButton()

        // The zoom buttons scroll nothing themselves; their click listeners receive the button.
        zoomInButton = HotkeyButton("small", GameInput.ZOOMIN, HIKE.BOTTOM_LEFT_IN).apply {
            add(Image(Global.assets.getIcon("zoom_in"))).size(16f).expand().center()
            addListener(ZoomInClickListener(this))
        }

        zoomOutButton = HotkeyButton("small", GameInput.ZOOMOUT, HIKE.BOTTOM_LEFT_IN).apply {
            add(Image(Global.assets.getIcon("zoom_in"))).size(16f).expand().center()
            addListener(ZoomOutClickListener(this))
        }

        mapButton = MapButton(GameInput.MAP, HIKE.BOTTOM_RIGHT_IN, TooltipManager.EPosition.Down, GameInput.OPEN_PIE_MENU)

        weatherPresenter = WeatherPresenter()

        pieMenu = PieSkillMenu()
        // Index i is bound to SKILL(i + 1); the else branch cannot be reached because i only runs
        // from 0 to 15.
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
                    // A locked HUD returns false, so the touch is left unhandled and can reach
                    // other listeners.
                    override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                        if (!lockInput) {
                            ability?.let {
                                // Triggers the ability when the availability check or the over-use
                                // check passes, and during PrePareBattle only if the ability is
                                // usable there. keyProcessed is set whenever the button holds an
                                // ability, even if nothing was triggered.
                                if ((it.isAvailable(Global.mc.selectedModel!!, false, false, false, false, false, true) || it.isOverUseAvailable(Global.mc.selectedModel!!)) &&
                                        (Global.mc.metaState != Environment.EMetaState.PrePareBattle || it.usableOnPrepareBattle())) it.setPlayerSkill()

                                Global.vc.keyProcessed = true
                            }

                            return true
                        }

                        return false
                    }

                    // Hovering shows the skill tooltip above the button for the selected model.
                    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                        super.enter(event, x, y, pointer, fromActor)
                        ability?.let { TooltipManager.setSkillTooltip(this@with, it, TooltipManager.EPosition.Upper, Global.mc.selectedModel) }
                    }

                    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                        super.exit(event, x, y, pointer, toActor)
                        TooltipManager.releaseTooltip()
                    }

                })


                this
            }

        }

        // Only children take touches, and no background is drawn, so the grid stays see-through.
        innerSkillTable = TintedTable().apply { touchable = Touchable.childrenOnly; drawBack = false }
        skillButtonWidth = 45f
        skillButtonHeight = 45f

        skillInfoTable          = TintedTable()
        nameTable               = Table(Global.assets.uiSkin)
        skillIconTable          = Table()
        skillNameLabel          = Label("", Label.LabelStyle(Global.assets.infoFont, Color.WHITE))
        skillDescription        = Label("", Global.assets.uiSkin).apply { setWrap(true) }
        cancelTable             = Table()



        // The order of addActor sets the draw order: frames first, then presenters, then
        // controlButtons, kmTable, buttonInfos, the scroller and the state banner on top.
        addActor(topBlackBand)
        addActor(topLeftHUD)
        addActor(topRightHUD)
        addActor(topRightMapHUD)
        bottomLeftTable.addActor(bottomLeftHUD)

        bottomCenterTable.addActor(bottomCenterHUD)
        bottomRightTable.addActor(bottomRightHUD)
        altLabel.isVisible = false
        helpHotkeyLabel.isVisible = false

        // Makes the HUD cover its parent; width and height used in updateHotKeys are therefore the
        // parent's size.
        setFillParent(true)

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

        // The skill table lives in bottomLeftTable, so hiding the bottom-left area also hides the
        // skills.
        bottomLeftTable.addActor(skillTable)

        bottomRightTable.addActor(logOuterTable)

        skillTable.isVisible = true

        targetInfoTable.touchable = Touchable.disabled

        bottomCenterTable.addActor(quickSlotsTable)


        smallResourceTable.add(hirePresenterSmall).size(40f, 20f).pad(3f)
        smallResourceTable.add(soulPresenterSmall).size(40f, 20f).pad(3f)
        smallResourceTable.add(goldPresenterSmall).size(40f, 20f).pad(3f)
        smallResourceTable.add(alignmentPresenterSmall).size(40f, 20f).pad(3f)


        // The info button exists only for touch-only debugging sessions.
        infoButton.isVisible = Global.isTouchOnlyHUD() && Global.debugEnableConsoleAndInfo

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


        // Action buttons and bottom panels share controlButtons so a single touchable switch can
        // lock them all.
        controlButtons.addActor(bottomLeftTable)
        controlButtons.addActor(bottomRightTable)
        controlButtons.addActor(ffButton)


        controlButtons.addActor(bottomCenterTable)


        controlButtons.addActor(cancelButton)
        controlButtons.addActor(infoButton)
        controlButtons.addActor(rotateButton)
        controlButtons.addActor(rotateCCWButton)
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
        // Keeps the bottom-right frame behind the log and tile panels that share its parent.
        bottomRightHUD.toBack()

        // Buttons 12 to 15 start hidden; setSkillToShow shows each one only when it receives an
        // ability.
        skillButtons[12].isVisible = false
        skillButtons[13].isVisible = false
        skillButtons[14].isVisible = false
        skillButtons[15].isVisible = false

        addActor(controlButtons)
        addActor(kmTable)
        addActor(buttonInfos)
        addActor(screenScroller)
        addActor(cmNotRunningTable)



        // Sizes must exist before positions are computed, and positions before the skill info
        // table and slot lock are applied.
        setEltsSize()
        setEltsPosition()
        initSkillInfoTable()

        // Quick slots stay unclickable until updateQuickSlots decides the current context allows
        // them.
        lockSlots(true)

        arrowPresenter?.isVisible = false
        innerSkillTable.isVisible = true
        demolishBuildingButton.isVisible = false

        clearSkills()

        // setEltsPosition has just decided the band's visibility, so both heights now match it: 18
        // with the band and 0 without.
        infoHeightL = if (topBlackBand.isVisible) 18f else 0f
        infoHeightR = if (topBlackBand.isVisible) 18f else 0f

    }

    // Rebuilds the quick slot bar and the control buttons for the current HUD type
    fun initQuickSlotsTable() {
        // Each optional button is detached first so that a layout pass never adds one twice or
        // leaves one from a previous HUD type.
        quickSlotsTable.clearChildren()
        pieMenuButton.remove()
        inventoryButton.remove()
        quickSlotButton.remove()
        nextCharButton.remove()
        mobileRotateButton.remove()
        flattenButton.remove()
        // With no settings the skills count as hidden.
        val showSkills: Boolean = Settings.setting?.showSkills ?: false
        when (Settings.setting?.hudType) {
            // Mobile has no slot bar; the buttons float in controlButtons, and showSkills chooses
            // between a quick-slot button and the pie menu plus flatten buttons.
            SettingsElts.EHUDType.Mobile -> {
                // Passing true keeps buttons 12 to 15 at y 0 on Mobile.
                setHideSlotsPosition(true)
                if (showSkills) {
                    controlButtons.addActor(quickSlotButton)
                } else {
                    controlButtons.addActor(pieMenuButton)
                    controlButtons.addActor(flattenButton)
                }
                // The on-screen rotate button is added only when no controller is in use.
                if (!ViewController.useController) {
                    controlButtons.addActor(mobileRotateButton)
                }
                controlButtons.addActor(inventoryButton)
                controlButtons.addActor(nextCharButton)
                bottomLeftTable.toFront()
                hideBottomCenterHUDButton.isVisible = false
            }
            // Handheld lays out the inventory button, six slots and button2Table in one row with
            // no spacing.
            SettingsElts.EHUDType.Handheld -> {
                hideBottomCenterHUDButton.isVisible = true
                quickSlotsTable.add(inventoryButton).size(30f)
                for (i in 0 until QUICK_SLOT_SIZE) {
                    quickSlotsTable.add(quickSlots[i]).size(QUICK_SLOT_WIDTH, QUICK_SLOT_HEIGHT)
                }
                quickSlotsTable.add(button2Table).size(30f)
                quickSlotsTable.pack()
            }
            // Tablet builds the same row with small spacing and also floats the pie menu (only
            // when skills are hidden), next-character and flatten buttons.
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
            // Desktop builds only the row, with the same spacing as Tablet. A null HUD type builds
            // nothing.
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

    /**
     * Plays the one-shot circle effect over a unit; a null unit does nothing.
     */
    fun setMarker(unit: UnitModel?) {
        if (unit != null) {
            val viewUnit = Global.assets.viewUnitsMap["tutorial_circle_once"]!!;
            val va = VFXActor(viewUnit);
            va.stateTime = 0f;
            // The unit's tile coordinates become stage coordinates, raised by the unit's top
            // height and lowered 5 pixels, then converted to UI stage coordinates.
            val x: Float = ViewController.toX(unit.xx, unit.yy);
            val y: Float = ViewController.toY(unit.xx, unit.yy) + (ViewController.toZ(unit.topHeight)) - 5f;
            va.setPosition(Global.vc.stageToUICoordX(x, y), Global.vc.stageToUICoordY(x, y));
            va.start();
            addActor(va);
        }
    }

    /**
     * Makes both button layers visible again; touchability is left as lockHUDButtons last set it.
     */
    fun resetHUD() {
        controlButtons.isVisible = true;
        kmTableControlButtons.isVisible = true;
    }
    /**
     * Asks the party inventory to rebuild its quick slots before copying them into the presenters.
     */
    fun setQuickSlots(party: Party?) {
        if (party != null)
        {
            party.inventory?.setQuickSlots()
        }
        updateQuickSlots(party)
    }
    /**
     * Presenter i takes inventory slot i; a missing party, inventory or entry leaves that
     * presenter with a null slot.
     */
    fun updateQuickSlots(party: Party?) {
        for ((index, value) in quickSlots.withIndex())
        {
            // getOrNull keeps slots beyond the inventory list from throwing, so with three entries
            // presenters 3 to 7 get null.
            val s = party?.inventory?.quickSlots?.getOrNull(index)
            value.slot = s
        }
        val width: Float = Global.ui_stage.width
        val height: Float = Global.ui_stage.height
        // Slots are only clickable in the field, outside cutscenes, for a unit whose inventory can be controlled
        if ((Global.mc.metaState == Environment.EMetaState.Town) || (Global.cm.cmRunning || !InputManager.inGame) || (!(Global.mc.selectedModel?.isInventoryControllable() ?: false))) {
            for (s in quickSlots) {
                s.isClickable = false
                s.isVisible = true
            }
        } else {
            for (s in quickSlots) {
                s.isClickable = true
                s.isVisible = true
            }
        }
        // Refreshes the equipment window so it matches the new slot assignments.
        Windows.playerInformationWindow.updateEquipWindow()
    }

    /**
     * Binds stat objects rather than values, so later update calls on each presenter read live
     * party stats.
     */
    fun setResources(party: Party) {

        manaPresenter?.stat = party.stats[EStat.Mana]
        manaPresenter?.stat2 = party.stats[EStat.MaxMana]
        soulPresenter?.stat = party.stats[EStat.Soul]
        goldPresenter?.stat = party.stats[EStat.Gold]
        hirePresenter?.stat = party.stats[EStat.Hire]
        hirePresenter?.stat2 = party.stats[EStat.MaxHire]
        alignmentPresenter?.stat = party.stats[EStat.Alignment]
        soulPresenterSmall?.stat = party.stats[EStat.Soul]
        goldPresenterSmall?.stat = party.stats[EStat.Gold]
        hirePresenterSmall?.stat = party.stats[EStat.Hire]
        hirePresenterSmall?.stat2 = party.stats[EStat.MaxHire]
        alignmentPresenterSmall?.stat = party.stats[EStat.Alignment]
        playerManaBar.party = party
        ragePresenter.party = party
        securityPresenter.party = party

        // Clearing the cache first makes the labels below read "infinite": null becomes -1, which
        // is below 0. The next act then writes the real number, for example 3, because 3 differs
        // from null.
        lives = null
        retry = null
        // Each label is shown only when the difficulty includes its element.
        livesLabel.isVisible = Difficulty.has(Difficulty.EDifficultyElt.Continue)
        retryLabel.isVisible = Difficulty.has(Difficulty.EDifficultyElt.Retry)
        livesLabel.setText("${bundle("lives")}: ${if ((lives ?: -1) >= 0) { "$lives" } else { bundle("infinite") }}")
        retryLabel.setText("${bundle("retry")}: ${if ((retry ?: -1) >= 0) { "$retry" } else { bundle("infinite") }}")

        windowResourceTable.setParty(party)
    }

    /**
     * A null party clears every enemy binding, since every get is reached through a safe call.
     */
    fun setEnemyResources(party: Party?) {
        enemyManaPresenter?.stat = party?.stats?.get(EStat.Mana)
        enemyManaPresenter?.stat2 = party?.stats?.get(EStat.MaxMana)
        enemyRagePresenter?.party = party
        enemyManaBar.party = party
    }

    /**
     * Pushes the current bound stat values into each presenter; setResources and setEnemyResources
     * must have bound them first.
     */
    fun updateResources(){
        manaPresenter.update()
        goldPresenter.update()
        soulPresenter.update()
        hirePresenter.update()
        enemyManaPresenter.update()
        playerManaBar.updateResource()
        enemyManaBar.updateResource()
        alignmentPresenter.update()
        ragePresenter.update()
        // Keeps the rage presenter drawn above its siblings after every refresh.
        ragePresenter.toFront()
        enemyRagePresenter.update()
        goldPresenterSmall.update()
        soulPresenterSmall.update()
        hirePresenterSmall.update()
        alignmentPresenterSmall.update()
        securityPresenter.update()
        // Forces act to rewrite the lives and retry labels on the next frame.
        lives = null
        retry = null
        windowResourceTable.update()
    }

    /**
     * Call after hotkey bindings change, so that every button, label, skill and slot redraws its
     * key hint.
     */
    fun updateHotKeys(){
        Global.gsm?.currentState?.setHotKeyLabels()
        settingsButton.updateHotKey()
        cancelButton.updateHotKey()
        nextCharButton.updateHotKey()
        battleStartButton.updateHotKey()
        applyCardButton.updateHotKey()
        interactButton.updateHotKey()
        useCardButton.updateHotKey()
        endTurnButton.updateHotKey()
        inventoryButton.updateHotKey()
        pieMenuButton.updateHotKey()
        demolishBuildingButton.updateHotKey()
        undoButton.updateHotKey()
        mapButton.updateHotKey()
        smallMapButton.updateHotKey()
        giveUpBattleButton.updateHotKey()
        helpHotkeyLabel.updateHotKey()
        mobileRotateButton.updateHotKey()
        flattenButton.updateHotKey()
        ffButton.updateHotKey()
        PartyPanel.updateHotKeys()
        // The hint table changes size with its text, so it is packed and then pinned to the
        // top-right corner using this full-screen table's size.
        buttonInfos.pack()
        buttonInfos.setPosition(width - buttonInfos.width, height - buttonInfos.height)
        innerSkillTable.children.forEach {
            if(it is Group) {
                it.updateHotKey()
            }
        }
        skillButtons.forEach {
            it.updateHotKey()
        }
        quickSlots.forEach {
            it.updateHotKey()
        }
    }

    /**
     * Builds one target panel. For example, the list [a, b, null, c] gives a first row with a and
     * b and a second row with c. Panels are appended in call order, and updateTargetTablePosition
     * later reorders them. The index argument is not read.
     */
    fun addTargetInfos(index: Int, model: Model, tables: ArrayList<PenaltyTable?>) { // model is the target
        // setModel records the target's on-screen position so that draw can connect the panel to
        // it with a line.
        val infoTable = InfoTable()
        infoTable.setModel(model)
        var t = Table()
        infoTable.add(t).pad(1f).left()
        // a null entry starts a new row
        for(it in tables)
        {
            if (it == null) {
                infoTable.row()
                t = Table()
                infoTable.add(t).left().pad(1f)
            }
            else {
                t.add(it).left().padLeft(1f)
            }
        }
        // Packing now gives the panel its final size before the row is validated.
        infoTable.pack()
        targetTables.add(infoTable)
        targetInfoTable.add(infoTable).left().bottom().pad(3f)
    }

    /**
     * Replaces the contents of infoTable with one penalty table per row; a null list just empties
     * it.
     */
    fun setSpecificTargetInfos(index: Int, model: Model, tables: ArrayList<PenaltyTable>?){

        infoTable.clearChildren()

        tables?.forEach {
            infoTable.add(it).left().top().pad(1f).expandX().row()
        }
    }

    /**
     * Places the row of target panels and matches each panel to a target so their connecting lines
     * do not cross. Does nothing when no panels exist.
     */
    fun updateTargetTablePosition() {
        if(targetTables.size > 0) {
            // Starts with the row 120 pixels below the top of the stage.
            targetInfoTable.y = Global.vc.ui_stage.height - 120f
            targetInfoTable.validate()

            // Validating first makes the panels' stage locations reflect the new row position.
            var targetLocatons: List<Vector2> = targetTables.map { Global.vc.getStageLocation(it) }
            val modelLocations = targetTables.map { it.modelPos }
            var maxModelHeight = 0f
            modelLocations.forEach {
                maxModelHeight = Math.max(maxModelHeight, it.y)
            }
            // move the tables to the bottom when a target would be covered by them
            var swapLine = false
            // If the highest target is within 50 pixels below the first panel, or above it, the
            // panels would cover it. For example, with the panel at y 600, a target at y 560
            // triggers the move, while one at y 540 does not.
            if(maxModelHeight > targetLocatons[0].y - 50) {
                swapLine = true
                targetInfoTable.y = 120f
                targetInfoTable.validate()

                // At the bottom the targets lie above the panels, so lines are drawn from each
                // panel's top edge instead of its bottom.
                targetTables.forEach {
                    it.lineIsDown = false
                }
                targetLocatons = targetTables.map { Global.vc.getStageLocation(it) }
            }

            // assign each table slot to the unused target with the steepest connecting line
            val usedIndices = ArrayList<Int>()
            // Panels are taken in their current order. Each one claims the unused target with the
            // largest dx/dy, which with targets below is the leftmost remaining target. Since
            // panels and targets correspond one to one, every pass finds a target.
            targetLocatons.forEachIndexed { i, tl ->
                var maxDot = -Float.MAX_VALUE
                // Holds the chosen target index; a panel always claims one because there are as
                // many targets as panels.
                var maxIdx = -1
                modelLocations.forEachIndexed { j, ml ->
                    if(!usedIndices.contains(j)) {
                        var dx = tl.x - ml.x
                        var dy = tl.y - ml.y
                        // Replaces a zero vertical distance with a tiny value so the division
                        // cannot be by zero; a target level with the panel then gives a very large
                        // ratio.
                        if(dy == 0f) {
                            dy = 0.000001f
                        }
                        // Targets above make dy negative, so negating dx keeps the leftmost target
                        // scoring highest. For example, a panel at x 100 with targets at x 50 and
                        // x 400, all 300 pixels above: dx is 50 and -300, negated to -50 and 300,
                        // and divided by -300 this gives about 0.17 and -1, so the target at x 50
                        // wins.
                        if(swapLine)
                            dx = -dx
                        val dot = dx / dy
                        if(dot > maxDot) {
                            maxDot = dot
                            maxIdx = j
                        }
                    }
                }
                // The chosen target's panel receives the slot index i, so sorting by sortIndex
                // puts each panel in the slot matched to it.
                usedIndices.add(maxIdx)
                targetTables[maxIdx].sortIndex = i
            }

            if(targetTables.size > 1) {
                targetTables.sortBy { it.sortIndex }
            }
            // Rebuilds the row in the new order so cell positions follow sortIndex.
            targetInfoTable.clear()
            targetTables.forEach {
                targetInfoTable.add(it).left().bottom().pad(3f)
            }
        }
    }

    /**
     * Empties both the row and the panel list so the next addTargetInfos calls start fresh.
     */
    fun clearTargetInfos(){
        targetInfoTable.clear()
        targetTables.clear()
    }
	
	/**
	 * Hides both variants and then shows only the current alias, so the wrong-size label never
	 * stays visible.
	 */
	fun showWorldTurnLabel ()
	{
		worldTurnLabelSmall.isVisible = false
		worldTurnLabelBig.isVisible = false
		worldTurnLabel.isVisible = true

		corruptionCounterSmall.isVisible = false
		corruptionCounterBig.isVisible = false
		// The corruption counter appears only with a world turn limit, or with an invasion start
		// week once the world's invasion has started.
		if(Difficulty.has(EDifficultyElt.WorldTurnLimit) || (Difficulty.has(EDifficultyElt.InvasionStartWeek) && Global.mc.world?.invasionStarted == true))
			corruptionCounterLabel.isVisible = true
	}

	/**
	 * Hides both size variants of both counters.
	 */
	fun hideWorldTurnLabel ()
	{
		worldTurnLabelSmall.isVisible = false
		worldTurnLabelBig.isVisible = false
		corruptionCounterSmall.isVisible = false
		corruptionCounterBig.isVisible = false
	}

	/**
	 * Picks the label variants for the HUD type and writes the current turn and corruption values
	 * into them.
	 */
	fun updateWorldTurn()
	{
		var turn = Global.mc.worldTurn
		var corruption = Global.mc.world?.corruptionCounter
		// Mobile and Handheld use the big labels with "W" and "D" prefixes; every other type uses
		// the small labels with bare numbers.
		when(Settings.setting?.hudType)
		{
			EHUDType.Mobile ->
			{
				worldTurnLabel = worldTurnLabelBig
				// In the demo the limit is appended: turn 3 with a limit of 10 shows "W3/10".
				if(Global.productType == PROD_TYPE.DEMO)
					worldTurnLabel.setText("W" + turn + "/" + Global.demoWorldTurnLimit)
				else
					worldTurnLabel.setText("W" + turn)
				corruptionCounterLabel = corruptionCounterBig
				// A null corruption value leaves the previous text in place.
				if(corruption != null)
					corruptionCounterLabel.setText("D" + corruption)
			}
			EHUDType.Handheld ->
			{
				worldTurnLabel = worldTurnLabelBig
				if(Global.productType == PROD_TYPE.DEMO)
					worldTurnLabel.setText("W" + turn + "/" + Global.demoWorldTurnLimit)
				else
					worldTurnLabel.setText("W" + turn)
				corruptionCounterLabel = corruptionCounterBig
				if(corruption != null)
					corruptionCounterLabel.setText("D" + corruption)
			}
			else->
			{
				worldTurnLabel = worldTurnLabelSmall
				// The small label uses a fixed divisor, so turn 3 in the demo shows "3/5".
				if(Global.productType == PROD_TYPE.DEMO)
					worldTurnLabel.setText(turn.toString() + "/5")
				else
					worldTurnLabel.setText(turn)
				corruptionCounterLabel = corruptionCounterSmall
				if(corruption != null)
					corruptionCounterLabel.setText(corruption)
			}
		}
		// Brings the chosen labels above siblings that may have been drawn over them.
		worldTurnLabel.toFront()
		corruptionCounterLabel.toFront()
	}
	
	/**
	 * Per-refresh entry point: reinforcement state (in game only), resources, world turn, party
	 * panel and, when applicable, the skill bar.
	 */
	fun update() {
		// Reads the current room only while in game.
		if (InputManager.inGame) {
			reinforcePresenter.room = Global.mc.currentRoom
			reinforcePresenter.isVisible = reinforcePresenter.room?.reinforceElts != null
		}

		updateResources()

		updateWorldTurn()

		PartyPanel.update()
		
		val state = Global.gsm?.currentState
		val selectedModel = Global.mc.selectedModel
		
		// Skills are rebuilt only while choosing an ability with a unit selected and the skill
		// table visible.
		if (skillTable.isVisible && state == ChooseAbilityState && selectedModel != null) {
			showSkills(selectedModel)
		}
	}

	/**
	 * A null floor leaves the tile panel unchanged.
	 */
	fun setInfo(floor: FloorModel?) {
		if (floor != null) {
			this.bottomInfo.setInfo(floor)
		}
	}

	/**
	 * Applies the bottom-left hide rule and then moves the extra skill buttons to match.
	 */
	fun setBottomLeftVisibility()
	{
		// The toggle is offered only outside Town and without a controller.
		if(Global.mc.metaState != EMetaState.Town && !ViewController.useController)
			hideBottomLeftHUDButton.isVisible = true
		else
			hideBottomLeftHUDButton.isVisible = false
		// Town always hides the area, a controller always shows it, and otherwise the saved
		// setting decides, with a missing setting counting as shown.
		var hide : Boolean
		if(Global.mc.metaState == EMetaState.Town)
			hide = true
		else if(!ViewController.useController)
			hide = Settings.setting?.hideBottomLeftHUD ?: false
		else
			hide = false

		if(hide)
		{
			bottomLeftTable.isVisible = false
			hideBottomLeftHUDButton.setDrawable(upDrawable)
			hideBottomLeftHUDButton.color.a = 0.5f
		}
		else
		{
			bottomLeftTable.isVisible = true
			hideBottomLeftHUDButton.setDrawable(downDrawable)
			hideBottomLeftHUDButton.color.a = 1f
		}
		// Buttons 12 to 15 drop to y 0 when the area is hidden, so they do not float above a
		// missing grid.
		setHideSlotsPosition(hide)
	}
	
	/**
	 * A controller always shows the bottom-right area; otherwise the saved setting decides.
	 */
	fun setBottomRightVisibility() {
		val hide : Boolean =
			if(!ViewController.useController)
				Settings.setting?.hideBottomRightHUD ?: false
			else
				false

		// The Mobile HUD never shows this area, whatever the setting says, and the log buttons
		// disappear with it.
		if(Settings.setting?.hudType == EHUDType.Mobile || hide) {
			bottomRightTable.isVisible = false
			hideBottomRightHUDButton.setDrawable(upDrawable)
			hideBottomRightHUDButton.color.a = 0.5f
			logToggleButton.isVisible = false
			logWindowButton.isVisible = false
		}
		else {
			bottomRightTable.isVisible = true
			hideBottomRightHUDButton.setDrawable(downDrawable)
			hideBottomRightHUDButton.color.a = 1f
			logToggleButton.isVisible = true
			logWindowButton.isVisible = true
		}
	}

	/**
	 * Shows the log panel when showLog is true and the tile panel otherwise.
	 */
	fun setLogOrTileInfo() {
		if (Settings.setting?.showLog == true) {
			logToggleButton.setDrawable(tileImage)
			bottomInfoOuterTable.isVisible = false
			logOuterTable.isVisible = true
		} else {
			logToggleButton.setDrawable(logImage)
			bottomInfoOuterTable.isVisible = true
			logOuterTable.isVisible = false
		}
	}

	/**
	 * Like the bottom-left rule, except that with a controller the center area is hidden on Mobile
	 * and Handheld.
	 */
	fun setBottomCenterVisibility()
	{
		if(Global.mc.metaState != EMetaState.Town && !ViewController.useController)
			hideBottomCenterHUDButton.isVisible = true
		else
			hideBottomCenterHUDButton.isVisible = false
		// For example, outside Town with a controller on Handheld, hide becomes true, so the quick
		// slot bar is hidden and the toggle shows the maximize icon at half alpha.
		val hide : Boolean = if(Global.mc.metaState == EMetaState.Town)
			true
		else
			if(!ViewController.useController)
				Settings.setting?.hideBottomCenterHUD ?: false
			else
				(Settings.setting?.hudType?.equalsAmong(EHUDType.Mobile, EHUDType.Handheld) == true)

		if(hide)
		{
			bottomCenterTable.isVisible = false
			hideBottomCenterHUDButton.setDrawable(upDrawable)
			hideBottomCenterHUDButton.color.a = 0.5f
		}
		else
		{
			bottomCenterTable.isVisible = true
			hideBottomCenterHUDButton.setDrawable(downDrawable)
			hideBottomCenterHUDButton.color.a = 1f
		}
	}

	/**
	 * Places buttons 12 to 15 in a row in innerSkillTable's local coordinates, above the grid when
	 * skills are shown and at y 0 otherwise.
	 */
	fun setHideSlotsPosition(hide:Boolean)
	{
		val stageWidth = Global.ui_stage.width
		val stageHeight = Global.ui_stage.height

		// 12,13,14,15
		skillButtons[12].setSize(skillButtonWidth,skillButtonHeight)
		// The four extra buttons take the current grid button size.
		skillButtons[13].setSize(skillButtonWidth,skillButtonHeight)
		skillButtons[14].setSize(skillButtonWidth,skillButtonHeight)
		skillButtons[15].setSize(skillButtonWidth,skillButtonHeight)

		// They float above the grid only while the area is shown, skills exist and the grid is
		// visible.
		if(!hide && skillSize > 0 && innerSkillTable.isVisible) {
			// Up to six skills fill one row, so the row sits above button 0's height; more skills
			// use the full skill table height. On Desktop with a height of 40 and a pad of 1 that
			// is y 41.
			var y = (if (skillSize <= 6)
				(skillButtons.getOrNull(0)?.height ?: 0f)
			else
				skillTable.height) + skillButtonPad

			// Each button starts one width plus pad to the right of the previous one; with a width
			// of 35 and a pad of 1 the x values are 1, 37, 73 and 109.
			skillButtons[12].setPosition(1f, y)
			skillButtons[13].setPosition(skillButtons[12].x +  skillButtons[12].width + skillButtonPad, y)
			skillButtons[14].setPosition(skillButtons[13].x +  skillButtons[13].width + skillButtonPad, y)
			skillButtons[15].setPosition(skillButtons[14].x +  skillButtons[14].width + skillButtonPad, y)
		}
		else {
			// Same horizontal spacing at y 0.
			skillButtons[12].setPosition(1f, 0f)
			skillButtons[13].setPosition(skillButtons[12].x +  skillButtons[12].width + skillButtonPad, 0f)
			skillButtons[14].setPosition(skillButtons[13].x +  skillButtons[13].width + skillButtonPad, 0f)
			skillButtons[15].setPosition(skillButtons[14].x +  skillButtons[14].width + skillButtonPad, 0f)
		}

		// just right of slot 5
		hideBottomLeftHUDButton.setPosition(skillButtons[5].x + skillButtons[5].width + 10f, 0f)
	}

    /**
     * A glowing end turn button flickers and lets the turn end without confirmation; a plain one
     * requires confirmation.
     */
    fun setEndturnImage(glow: Boolean){
        if(glow){
            needEndTurnConfirm = false
            endTurnButton.flicker = true

        }else{
            needEndTurnConfirm = true
            endTurnButton.flicker = false
        }
        // Bring the first hotkey hint on the button to the front
        var hka:HotKeyActor? = null
        // Brings the first hotkey hint found among the button's children to the front; later hints
        // are skipped.
        endTurnButton.children.forEach{ if(hka == null && it is HotKeyActor){
            hka = it
        }}
        hka?.toFront()
    }

    /**
     * Without a color the banner text is white.
     */
    fun showState(str: String, color: Color? = null){
        if(color != null) stateInfoLabel.setColor(color)
        else stateInfoLabel.setColor(Color.WHITE)
        stateInfoTable.isVisible = true
        stateInfoLabel.setText(str)
    }

    /**
     * Clears the text as well as hiding the banner, so showing it again never displays stale text.
     */
    fun hideState(){
        stateInfoLabel.setText("")
        stateInfoTable.isVisible = false

    }

    /**
     * Chooses between the restore and flatten images.
     */
    fun updateFlattenButton(restore: Boolean){
        if(restore){
            flattenButton?.setImage("button_flatten_restore_c")
        }else{
            flattenButton?.setImage("button_flatten_c")
        }
    }

    /**
     * Toggles only whether the quick slots can be clicked.
     */
    fun lockSlots(lock: Boolean){
        quickSlots.forEach {
            it.isClickable = !lock
        }
        skillButtons.forEach{
        }
    }
    /**
     * Rebuilds the skill grid at the size for the HUD type; the x and y arguments are not read.
     */
    fun updateSkillButtonsPosition(x: Float, y: Float){
        innerSkillTable.clear()
        // Desktop and Tablet use 35 by 40 with a pad of 1, Handheld uses 35 by 35 with no pad, and
        // Mobile uses 40 by 40 with a pad of 2.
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

        // The top row holds buttons 6 to 11.
        innerSkillTable.add(skillButtons[6]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.add(skillButtons[7]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.add(skillButtons[8]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.add(skillButtons[9]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.add(skillButtons[10]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.add(skillButtons[11]).size(skillButtonWidth, skillButtonHeight).pad(skillButtonPad)
        innerSkillTable.row()
        // The bottom row holds buttons 0 to 5, so SKILL1 through SKILL6 sit nearest the screen
        // edge.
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
                if(!Global.isTouchOnlyHUD()){
                    if(Settings.setting?.orderedSkillButtons == true){
                        if(i >= 12) s.isVisible = s.ability != null
                        else s.isVisible = true
                    }else s.isVisible = false
                }else{
                    s.isVisible = false
                }

            }
        }
        // Packing after visibility is set gives the grid its final size for the following layout.
        innerSkillTable.pack()
    }

    /**
     * clearSkills runs first so the button visibilities are reset before anything is sized.
     */
    fun setEltsSize(){
        clearSkills()

        reinforcePresenter.setSize(80f, 25f)
        metaStatePresenter.setSize(30f, 30f)

        // Fixed sizes for the Desktop-style defaults; setEltsPosition overrides several of them
        // per HUD type.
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
        bottomInfoOuterTable.clearChildren()
        bottomInfoOuterTable.add(bottomInfo).grow()

        // Mobile buttons are 45 pixels square; every other type uses 30.
        when(Settings.setting?.hudType){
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
	
	/**
	 * Sizes the compass and rotate halves, decides which top-right frame shows, and places the
	 * compass for the current meta state. It reads minimap.isVisible, so the minimap's visibility
	 * must already be set.
	 */
	fun setCompassPosition(metaState: EMetaState) {
		if(Settings?.setting?.hudType == EHUDType.Mobile) {
			compass.updateSize(false)
			rotateButton.vuScale = 1f
			rotateCCWButton.vuScale = 1f
		} else {
			compass.updateSize(false)
			rotateButton.vuScale = 1f
			rotateCCWButton.vuScale = 1f
		}
		// Each rotate half covers half the compass width and its full height.
		rotateButton.setSize(compass.width/2f, compass.height)
		rotateCCWButton.setSize(compass.width/2f, compass.height)
		
		// mobile is true for the Handheld and Mobile HUDs.
		val mobile = if(Settings != null && Settings?.setting != null && Settings?.setting?.hudType != null)
						Settings?.setting?.hudType === EHUDType.Handheld || Settings?.setting?.hudType === EHUDType.Mobile
					else false
		
		// The compass is shown outside Town, and in Town only while ExamineRoomState is active.
		if(metaState != Town || Global.gsm?.currentState == ExamineRoomState) {
			compass.isVisible = true
			rotateButton.isVisible = true
			rotateCCWButton.isVisible = true
			val vp = Global.ui_stage.width
			val vpH = Global.ui_stage.height
			
			// With the minimap shown, the compass starts at a fixed offset from the minimap; the
			// branches below may move it again.
			if(minimap.isVisible) {
				compass.x = minimap.x + 51.5f
				compass.y = minimap.y + 94.5f
				
				// Mobile-style HUDs center the compass under the top band. For example, a stage
				// 800 wide and a compass 100 wide give x 350.
				if(mobile) {
					topRightHUD.isVisible = false
					topRightMapHUD.isVisible = false
					compass.isVisible = true
					compass.setPosition((Global.ui_stage.width - compass.width) * .5f,
					                    Global.ui_stage.height - compass.height - infoHeightL)
					
					reinforcePresenter.setPosition(compass.x + 50f, compass.y + 16f)
				}
				else {
					topRightHUD.isVisible = false
					compass.isVisible = true
					topRightMapHUD.isVisible = true
				}
			} else {
				if(mobile) {
					topRightHUD.isVisible = false
					topRightMapHUD.isVisible = false
					compass.isVisible = true
					compass.setPosition((Global.ui_stage.width - compass.width) * .5f,
					                    Global.ui_stage.height - compass.height - infoHeightL)
					reinforcePresenter.setPosition(compass.x + 50f, compass.y + 16f)
				}
				else {
					topRightHUD.isVisible = true
					topRightMapHUD.isVisible = false
					compass.isVisible = false
				}
			}
			
			//position the compass by the btn
			if(! mobile && (topRightMapHUD.isVisible || topRightHUD.isVisible)) {
				compass.isVisible = true
				// On a non-mobile HUD the compass hangs at the right edge of the top-right frame,
				// 1 pixel inside, whichever frame is visible.
				compass.setPosition(topRightHUD.x + topRightHUD.width - compass.width - 1f, topRightHUD.y + 57f)
				reinforcePresenter.setPosition(topRightHUD.x + 105f, topRightHUD.y + 65f)
			}
			
			//position the rotate buttons
			rotateButton.setPosition(compass.x + compass.width/2f + .5f, compass.y)
			// The counter-clockwise half covers the left half of the compass and the clockwise
			// half the right half.
			rotateCCWButton.setPosition(compass.x + .5f, compass.y)
		} else {
			//when in town
			compass.isVisible = false
			// In Town, without room examination, the compass, rotate halves and top map controls
			// are hidden; the top-right frame stays only on non-mobile HUDs.
			rotateButton.isVisible = false
			rotateCCWButton.isVisible = false
			topRightHUD.isVisible = !mobile
			topRightMapHUD.isVisible = false
			smallMapButton.isVisible = false
			giveUpBattleButton.isVisible = false
		}
		// The compass takes touches only while it is shown.
		compass.touchable = if(compass.isVisible) Touchable.enabled else Touchable.disabled
		// The Mobile HUD never shows the compass or the rotate halves, so this overrides every
		// branch above.
		if(Settings?.setting?.hudType == Mobile) {
			compass.isVisible = false
			rotateButton.isVisible = false
			rotateCCWButton.isVisible = false
		}
	}
	
	/**
	 * On mobile-style HUDs the panel goes 10 pixels below the settings button, so that button must
	 * be positioned first; otherwise it sits 10 pixels from the left and 90 below the top.
	 */
	fun updatePartyPanelPosition(update: Boolean = true) {
		val mobile = Settings?.setting?.hudType?.equalsAmong(Handheld, Mobile) ?: false
		
		if(update) PartyPanel.update()
		// PartyPanel.update runs first when asked, so its height is current before it is used
		// here.
		if(mobile) {
			PartyPanel.setPosition(5f, settingsButton.y - PartyPanel.height - 10f)
		} else {
			PartyPanel.setPosition(10f,
			                       Global.ui_stage.height - PartyPanel.height - 90f)
		}
	}

	
	/**
	 * Sets which map, give-up, weather, compass, enemy and reinforcement elements show for the
	 * meta state, then places the compass.
	 */
	fun setUIPositionAccordingToMetaState(metaState: EMetaState){
		val mobile = Settings?.setting?.hudType?.equalsAmong(Handheld, Mobile) ?: false

		// The minimap shows only during Inspection; this must come before setCompassPosition,
		// which reads it.
		minimap.isVisible = metaState == Inspection
		if(metaState == Inspection){
			giveUpBattleButton.isVisible = false
			if(Settings.setting?.hudType == Mobile){
				smallMapButton.isVisible = true
				mapButton.isVisible = false
				giveUpBattleButton.isVisible = false
			}else if(Settings.setting?.hudType == Handheld){
				smallMapButton.isVisible = false
				mapButton.isVisible = true
				mapButton.toFront()
			}else{
				mapButton.isVisible = false
				smallMapButton.isVisible = true
				smallMapButton.toFront()
			}
		} else {
			// In Quest mode both map buttons are hidden, and giving up is offered except while
			// examining a room.
			if(Global.gameMode == Quest){
				smallMapButton.isVisible = false
				mapButton.isVisible = false
				if(Global.gsm?.currentState == ExamineRoomState)
					giveUpBattleButton.isVisible = false
				else
					giveUpBattleButton.isVisible = true
			}else if(Global.isMobile()) {
				smallMapButton.isVisible = false
				mapButton.isVisible = false
			}else{
				mapButton.isVisible = false
				smallMapButton.isVisible = true
			}
		}
		weatherPresenter.isVisible = metaState != Town
		// Runs after the minimap decision above, because the compass anchors to the minimap.
		setCompassPosition(metaState)

		val enemyParty = Global.mc.currentRoom?.primaryEnemyParty
		setEnemyResources(enemyParty)
		// Enemy bars appear only during PrePareBattle or Battle and only when the enemy party has
		// a positive maximum; a missing enemy party counts as 0.
		enemyManaBar.isVisible = (enemyParty?.maxMana ?: 0) > 0 && metaState.equalsAmong(EMetaState.PrePareBattle, EMetaState.Battle)
		enemyRagePresenter.isVisible = (enemyParty?.maxRage ?: 0) > 0 && metaState.equalsAmong(EMetaState.PrePareBattle, EMetaState.Battle)
		
		setBottomCenterVisibility()
		setBottomLeftVisibility()
		setBottomRightVisibility()

		reinforcePresenter.room = Global.mc.currentRoom
		// Reinforcement status shows only during PrePareBattle or Battle in a room that has
		// reinforcement data.
		reinforcePresenter.isVisible = metaState.equalsAmong(EMetaState.PrePareBattle, EMetaState.Battle) &&
				reinforcePresenter.room?.reinforceElts != null
		
		// The player mana bar shows in every meta state except Town.
		playerManaBar.isVisible = metaState != EMetaState.Town
		
		fpsLabel.isVisible = Global.debugEnableConsoleAndInfo
		fpsLabel.toFront()
		
		PartyPanel.update()
	}

    // Lays out and styles the HUD elements for the current HUD type and stage size.
    fun setEltsPosition(){
        // Width and height come from the UI stage, so this pass must run again after a resize.
        val hudType = Settings.setting?.hudType
        val wantedWidth = Global.ui_stage.width
        val wantedHeight = Global.ui_stage.height

        val w = wantedWidth
        val h = wantedHeight

        // The skill grid is rebuilt first, then the quick slot row, because later positions read
        // their sizes.
        updateSkillButtonsPosition(w,h)

        initQuickSlotsTable()

        // The visibility rules run before positioning because the Mobile branch and
        // setHideSlotsPosition depend on them.
        setBottomCenterVisibility()
        setBottomLeftVisibility()
        setBottomRightVisibility()
        setLogOrTileInfo()


        // The band's state sets infoHeightL and infoHeightR, which every top-anchored position
        // below subtracts; with the band shown on a stage 480 high, the band spans y 462 to 480.
        if((Settings.setting?.showHotKeys == true || hudType == EHUDType.Handheld)){
            infoHeightL = 18f
            infoHeightR = 18f
            topBlackBand.isVisible = true
            topBlackBand.setSize(w, infoHeightR)
            topBlackBand.setPosition(0f, h - topBlackBand.height)
        }
        else{
            infoHeightL = 0f
            infoHeightR = 0f
            topBlackBand.isVisible = false
            topBlackBand.setSize(w, 18f)
            topBlackBand.setPosition(0f, h - topBlackBand.height)
        }
        fpsLabel.setPosition(w-35f, 6f)
        dungeonTurnLabel.setPosition(w - 300f,15f)
        // Default positions of the turn and corruption labels against the right edge; the Mobile
        // branch moves them next to the settings button.
        worldTurnLabelBig.setPosition(w-worldTurnLabelBig.width - 10f, h - worldTurnLabelBig.height - infoHeightR)
        worldTurnLabelSmall.setPosition(w-worldTurnLabelSmall.width - 6f, h - worldTurnLabelSmall.height - infoHeightR - 12f)
        corruptionCounterBig.setPosition(worldTurnLabelBig.x - corruptionCounterBig.width - 30f, worldTurnLabelBig.y)
        corruptionCounterSmall.setPosition(worldTurnLabelSmall.x - corruptionCounterSmall.width + 4f, h - worldTurnLabelSmall.height - infoHeightR - 12f)


        // All three resource strips are detached. Each HUD branch re-adds exactly one and points
        // resourceTable at it, which is what the act overrides check.
        smallResourceTable.remove()
        bigResourceTable.remove()
        transparentResourceTable.remove()
        weatherPresenter.setSize(30f, 30f)

        // Every button is reset to its default style first, so switching HUD type never keeps the
        // transparent or small styles set by an earlier pass.
        endTurnButton.style = Global.assets.uiSkin.get("middle", Button.ButtonStyle::class.java)
        cancelButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        infoButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        pieMenuButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        nextCharButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        inventoryButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        quickSlotButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        battleStartButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        useCardButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        applyCardButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        interactButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        returnToTownButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        demolishBuildingButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        settingsButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        undoButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        smallMapButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        ffButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        returnToTownButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)
        giveUpBattleButton.style = Global.assets.uiSkin.get("default", Button.ButtonStyle::class.java)

        metaStatePresenter.drawBack = false
        metaStatePresenter.drawOutline = false

        // Mobile: transparent buttons, no frame images, a large meta state icon in the top-left
        // corner and the resource strip to its right.
        if(hudType == EHUDType.Mobile){
            endTurnButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            cancelButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            infoButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            pieMenuButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            nextCharButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            inventoryButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            quickSlotButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            battleStartButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            useCardButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            applyCardButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            interactButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            returnToTownButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            demolishBuildingButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            settingsButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            undoButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            smallMapButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            ffButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            returnToTownButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            giveUpBattleButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)

            // The transparent strip becomes the active resource table for Mobile.
            addActor(transparentResourceTable)

            metaStatePresenter.bigIcon = true
            metaStatePresenter.background = null
            metaStatePresenter.drawBack = true
            metaStatePresenter.update()
            metaStatePresenter.setSize(45f, 45f)
            // With the stage 480 high and no band, the icon sits at y 480 - 45 - 5 = 430 and x 5,
            // so the resource strip starts at x 5 + 45 + 5 = 55.
            metaStatePresenter.setPosition(5f,h-metaStatePresenter.height - 5f - infoHeightL)


            // The presenters are re-added here, so they move into whichever strip is active.
            resourceTable = transparentResourceTable
            resourceTable?.clearChildren()
            resourceTable?.add(hirePresenter)?.size(45f,20f)?.pad(3f)
            resourceTable?.add(soulPresenter)?.size(45f,20f)?.pad(3f)
            resourceTable?.add(goldPresenter)?.size(45f,20f)?.pad(3f)
            resourceTable?.add(alignmentPresenter)?.size(45f,20f)?.pad(3f)
            resourceTable?.height = 45f

            securityPresenter.setSize(80f,16f)
            // On a mobile device the security presenter follows the resource strip; on other
            // devices it is centered.
            if(Global.isMobile()){
                securityPresenter.setPosition((resourceTable?.x ?: 0f) + (resourceTable?.width ?: 0f) + 10f, h - infoHeightR - 16f - 10f)
            }
            else {
                securityPresenter.setPosition(w / 2f - 40f, h - infoHeightR - 16f - 10f)
            }

            // The strip's top edge lines up 5 pixels below the top, less the band height.
            resourceTable?.setPosition(metaStatePresenter.x + metaStatePresenter.width + 5f, h - 5f - (resourceTable?.height ?: 0f) - infoHeightL)
            // The settings button sits in the top-right corner, and the give-up, small map and
            // weather controls line up leftward from it.
            settingsButton.setPosition(w - settingsButton.width - 5f, h - settingsButton.height - 5f - infoHeightL)
            worldTurnLabelBig.setPosition(settingsButton.x-worldTurnLabelBig.width - 10f,  h - worldTurnLabelBig.height - infoHeightR)
            worldTurnLabelSmall.setPosition(settingsButton.x-worldTurnLabelSmall.width - 6f, h - worldTurnLabelSmall.height - infoHeightR - 12f)
            corruptionCounterBig.setPosition(worldTurnLabelBig.x - corruptionCounterBig.width - 30f, worldTurnLabelBig.y)
            corruptionCounterSmall.setPosition(worldTurnLabelSmall.x - corruptionCounterSmall.width + 4f, h - worldTurnLabelSmall.height - infoHeightR - 12f)

            giveUpBattleButton.setPosition(settingsButton.x - giveUpBattleButton.width - 5f, settingsButton.y)
            weatherPresenter.drawFrame = false
            weatherPresenter.setSize(45f, 45f)
            // The small map button is placed from the weather presenter's height while its x
            // follows the give-up button.
            smallMapButton.setPosition(giveUpBattleButton.x - smallMapButton.width - 5f, h - weatherPresenter.height - infoHeightR - 5f)
            weatherPresenter.setPosition(smallMapButton.x  - weatherPresenter.width - 5f, settingsButton.y)

            // Mobile uses no frame images at all.
            topLeftHUD.isVisible = false
            topRightHUD.isVisible = false
            bottomLeftHUD.isVisible = false
            bottomRightHUD.isVisible = false
            bottomCenterHUD.isVisible = false

            // The panel is positioned after the settings button because updatePartyPanelPosition
            // reads settingsButton.y on mobile-style HUDs.
            PartyPanel.vertical = true
            updatePartyPanelPosition()

            // Rage goes 5 pixels under the resource strip, the mana bar directly under rage, and
            // the retry and lives labels to the right of the mana bar.
            ragePresenter.setPosition(resourceTable?.x ?: 0f, (resourceTable?.y ?: 0f) - 5f - ragePresenter.height)
            enemyRagePresenter.setPosition(w - 5f, ragePresenter.y)
            playerManaBar.setPosition(ragePresenter.x, ragePresenter.y - playerManaBar.height)
            retryLabel.setPosition(playerManaBar.x + playerManaBar.width + 10f, playerManaBar.y)
            livesLabel.setPosition(retryLabel.x + retryLabel.width, retryLabel.y)
            enemyManaBar.setPosition(enemyRagePresenter.x, playerManaBar.y)

            // The state banner is detached, so showState has no visible banner on Mobile.
            stateInfoTable.remove()
        }
        else if(hudType == EHUDType.Handheld) {
            // Handheld: the cancel button turns transparent except on desktop devices.
            if(Settings.deviceType != DEVICE_TYPE.DESKTOP) {
                cancelButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            }

            // The big strip is the active resource table for Handheld, placed at the top next to a
            // small meta state icon.
            addActor(bigResourceTable)
            securityPresenter.setSize(80f,16f)
            securityPresenter.setPosition(w / 2f - 40f, h - infoHeightR - 16f - 10f)

            metaStatePresenter.bigIcon = false
            metaStatePresenter.update()
            metaStatePresenter.setSize(16f, 16f)
            // The 16-pixel icon sits 1 pixel below the top edge, ignoring the band height.
            metaStatePresenter.setPosition(10f, h-metaStatePresenter.height - 1f)
            metaStatePresenter.background = null
            bigResourceTable.background = null

            settingsButton.setPosition(5f, h-settingsButton.height - infoHeightL - 2f)

            resourceTable = bigResourceTable
            resourceTable?.clearChildren()
            resourceTable?.add(hirePresenter)?.size(40f,20f)?.pad(3f)
            resourceTable?.add(soulPresenter)?.size(40f,20f)?.pad(3f)
            resourceTable?.add(goldPresenter)?.size(40f,20f)?.pad(3f)
            resourceTable?.add(alignmentPresenter)?.size(40f,20f)?.pad(3f)
            // With the strip's height of 30 from setEltsSize and a stage 480 high, its y is 456,
            // so it reaches 6 pixels above the top edge.
            bigResourceTable.setPosition(metaStatePresenter.x+metaStatePresenter.width + 5f, h - bigResourceTable.height + 6f)

            topLeftHUD.isVisible = false
            topRightHUD.isVisible = false
            bottomLeftHUD.isVisible = false
            bottomRightHUD.isVisible = false
            bottomCenterHUD.isVisible = false

            smallMapButton.style = Global.assets.uiSkin.get("small", Button.ButtonStyle::class.java)
            giveUpBattleButton.style = Global.assets.uiSkin.get("small", Button.ButtonStyle::class.java)
            settingsButton.style = Global.assets.uiSkin.get("small", Button.ButtonStyle::class.java)

            PartyPanel.vertical = true
            updatePartyPanelPosition()

            ragePresenter.setPosition(settingsButton.x + settingsButton.width+5f, h - infoHeightR - ragePresenter.height- 2f)
            // The enemy presenters mirror the player's horizontal offset from the right edge; a
            // rage presenter at x 40 puts the enemy one at w - 40.
            enemyRagePresenter.setPosition(w - ragePresenter.x, ragePresenter.y)
            playerManaBar.setPosition(ragePresenter.x, ragePresenter.y - playerManaBar.height)
            retryLabel.setPosition(playerManaBar.x + playerManaBar.width + 10f, playerManaBar.y)
            livesLabel.setPosition(retryLabel.x + retryLabel.width, retryLabel.y)
            enemyManaBar.setPosition(w - ragePresenter.x, playerManaBar.y)

            weatherPresenter.drawFrame = true
            // Weather sits in the top-right corner, with the small map and give-up buttons below
            // it and the map button to its left.
            weatherPresenter.setPosition(w - weatherPresenter.width - 5f, h - weatherPresenter.height - infoHeightR - 2f)
            smallMapButton.setPosition(weatherPresenter.x, weatherPresenter.y - smallMapButton.height - 5f)
            giveUpBattleButton.setPosition(weatherPresenter.x, weatherPresenter.y - giveUpBattleButton.height - 5f)
            mapButton.setPosition(weatherPresenter.x - mapButton.width + 2f, h - mapButton.height - infoHeightR - 2f)
            stateInfoTable.remove()
            LogManager.logTable.setSize(180f, 84f)
        }
        else{
            // Desktop and Tablet: the big strip is the active resource table and the frame images
            // return.
            addActor(bigResourceTable)

            resourceTable = bigResourceTable
            resourceTable?.clearChildren()
            resourceTable?.add(hirePresenter)?.size(40f,20f)?.pad(3f)
            resourceTable?.add(soulPresenter)?.size(40f,20f)?.pad(3f)
            resourceTable?.add(goldPresenter)?.size(40f,20f)?.pad(3f)
            resourceTable?.add(alignmentPresenter)?.size(40f,20f)?.pad(3f)

            securityPresenter.setSize(80f,16f)
            // The security presenter goes near the top-right corner, 88 pixels in from the right
            // edge.
            securityPresenter.setPosition(w - securityPresenter.width - 88f, h - infoHeightR-securityPresenter.height - 18f)

            metaStatePresenter.bigIcon = true
            metaStatePresenter.update()
            metaStatePresenter.background = null
            bigResourceTable.background = null
            metaStatePresenter.setSize(30f, 30f)
            metaStatePresenter.setPosition(5f,h-metaStatePresenter.height-5f - infoHeightL)

            bigResourceTable.height = 30f
            // This settings position is replaced further down by one relative to the top-left
            // frame.
            settingsButton.setPosition(bigResourceTable.width+bigResourceTable.x, h-settingsButton.height - 5f - infoHeightL)

            topLeftHUD.isVisible = true
            // Both top frames share one y, taken from the top-left frame's height, 5 pixels below
            // the band.
            topLeftHUD.setPosition(5f, h - topLeftHUD.height - infoHeightL - 5f)
            topRightHUD.isVisible = true
            topRightHUD.setPosition(w - topRightHUD.width - 5f, h - topLeftHUD.height - infoHeightL - 5f)
            topRightMapHUD.setPosition(w - topRightMapHUD.width - 5f, h - topLeftHUD.height - infoHeightL - 5f)

            // Tablet hides the three bottom frames; Desktop shows them at the bottom left, right
            // and center.
            if(Settings.setting?.hudType == EHUDType.Tablet){
                bottomLeftHUD.isVisible = false
                bottomLeftHUD.color = Color(1f,1f,1f,0.5f)
                bottomLeftHUD.setPosition(0f, 0f)

                bottomRightHUD.isVisible = false
                bottomCenterHUD.isVisible = false
            }
            else{
                bottomLeftHUD.isVisible = true
                bottomLeftHUD.setPosition(0f, 0f)

                bottomRightHUD.isVisible = true
                bottomRightHUD.setPosition(w - bottomRightHUD.width, 0f)

                bottomCenterHUD.isVisible = true
                bottomCenterHUD.setPosition((w - bottomCenterHUD.width)/2, 0f)
            }

            // These final positions replace the earlier icon placement and put the icon, resource
            // strip and rage presenter inside the top-left frame.
            metaStatePresenter.bigIcon = true
            metaStatePresenter.update()
            metaStatePresenter.setSize(30f, 30f)
            metaStatePresenter.setPosition(topLeftHUD.x + 7f, topLeftHUD.y + 14f + 50f)
            bigResourceTable.setPosition(topLeftHUD.x + 30, topLeftHUD.y + 14f + 50f)
            ragePresenter.setPosition(topLeftHUD.x + 54, topLeftHUD.y + 6f + 50f)
            enemyRagePresenter.setPosition(w - ragePresenter.x, ragePresenter.y)
            playerManaBar.setPosition(ragePresenter.x, ragePresenter.y - 2f - playerManaBar.height)
            retryLabel.setPosition(playerManaBar.x + playerManaBar.width + 10f, playerManaBar.y)
            livesLabel.setPosition(retryLabel.x + retryLabel.width, retryLabel.y)
            enemyManaBar.setPosition(w - ragePresenter.x, playerManaBar.y)

            // Settings, small map and give-up sit at fixed offsets from the right edge, aligned
            // with the frame row; the small map and give-up buttons share a spot.
            settingsButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            settingsButton.setPosition(w - 238f, topLeftHUD.y + 15f + 50f)
            smallMapButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            smallMapButton.setPosition(w - 210f, topLeftHUD.y + 15f + 50f)
            giveUpBattleButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            giveUpBattleButton.setPosition(w - 210f, topLeftHUD.y + 15f + 50f)

            PartyPanel.vertical = true
            updatePartyPanelPosition()

            weatherPresenter.drawFrame = false
            weatherPresenter.setPosition(w-77f, topLeftHUD.y + 14f + 50f)

            // Both layouts hide the mana and enemy bars; when in game,
            // setUIPositionAccordingToMetaState below can show them again.
            playerManaBar.isVisible = false
            enemyManaBar.isVisible = false
            enemyRagePresenter.isVisible = false

            // The state banner is centered horizontally, 20 pixels below the top.
            stateInfoTable.setPosition(w/2f- stateInfoTable.width/2f, h -20f - stateInfoTable.height)
            LogManager.logTable.setSize(300f, 84f)
            // Tablet also switches most action buttons to the transparent style.
            if(Settings.setting?.hudType == EHUDType.Tablet) {
                endTurnButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                cancelButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                infoButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                pieMenuButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                nextCharButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                inventoryButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                battleStartButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                useCardButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                applyCardButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                interactButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                returnToTownButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                demolishBuildingButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                settingsButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                undoButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                smallMapButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                ffButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                returnToTownButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
                giveUpBattleButton.style = Global.assets.uiSkin.get("transparent", Button.ButtonStyle::class.java)
            }
        }
        // The small strip is placed right of the meta state icon against the top edge, though it
        // has been detached above.
        smallResourceTable.setPosition(metaStatePresenter.x + metaStatePresenter.width, h - smallResourceTable.height)
        resourceTable?.isVisible = true

        playerManaBar.updateResource()
        enemyManaBar.updateResource()

        // The minimap goes in the top-right corner, with the offsets depending on the HUD type.
        if(hudType == EHUDType.Mobile) minimap.setPosition(w-215f, h-infoHeightR-165f)
        else if(hudType == EHUDType.Handheld) minimap.setPosition(w-225f, h-140f- infoHeightR - 5f)
        else minimap.setPosition(w-225f-37f, h-140f- infoHeightR)

        // Meta-state visibility runs only in game, after the minimap is placed, because it also
        // places the compass from the minimap.
        if(InputManager.inGame) setUIPositionAccordingToMetaState(Global.mc.metaState)

        // Default bottom-right positions, which the per-type branches below replace.
        battleStartButton.setPosition(w-battleStartButton.width - 5f, 5f)
        applyCardButton.setPosition(w-applyCardButton.width - 5f, 5f)
        interactButton.setPosition(w-interactButton.width - 5f, 16f)
        returnToTownButton.setPosition(w-returnToTownButton.width - 5f, 5f)
        useCardButton.setPosition(battleStartButton.x, battleStartButton.y+battleStartButton.height+5f)

        skillTable.setPosition(5f,5f)
        // Centers the slot bar but keeps it at least 240 pixels right of the skill table: with w
        // 800 and a bar 250 wide, x = max(245, 275) = 275.
        quickSlotsTable.setPosition(Math.max(skillTable.x + 240f, (w - this.quickSlotsTable.width) / 2f), 2f)

        // Mobile: 45-pixel buttons built leftward from the bottom-right corner, with the info and
        // log panels in the corner.
        if(hudType == EHUDType.Mobile){
            endTurnButton.setSize(45f, 45f)
            ffButton.setSize(45f, 45f)
            undoButton.setSize(45f, 45f)
            demolishBuildingButton.setSize(45f, 45f)
            useCardButton.setSize(45f, 45f)
            returnToTownButton.setSize(45f, 45f)
            battleStartButton.setSize(45f, 45f)
            applyCardButton.setSize(45f, 45f)
            interactButton.setSize(45f, 45f)

            bottomInfoOuterTable.setSize(125f, 85f)
            bottomInfo.setElts(120f)
            logOuterTable.setSize(125f, 85f)
            logOuterTable.clearChildren()
            logOuterTable.add(LogManager.logTable).grow()
            bottomInfoOuterTable.setPosition(w-bottomInfoOuterTable.width-5f, 5f)
            logOuterTable.setPosition(w-logOuterTable.width-5f, 5f)
            logWindowButton.setPosition(logOuterTable.x+logOuterTable.width-logWindowButton.width, logOuterTable.y+logOuterTable.height-logWindowButton.height)
            if(Settings.setting?.holdSkillWheel == true){
                pieMenuButton.setPosition(20f,25f)
            }
            else{
                pieMenuButton.setPosition(50f,5f)
            }

            // The flatten button goes below the meta state icon, and the rotate button follows it
            // or the settings button depending on showSkills.
            flattenButton.setPosition(metaStatePresenter.x, metaStatePresenter.y-flattenButton.height-5f)
            // With skills shown, the rotate button sits two button steps below the settings
            // button; otherwise it goes under the flatten button.
            mobileRotateButton.setPosition(if(Settings.setting?.showSkills == true) settingsButton.x else metaStatePresenter.x, if(Settings.setting?.showSkills == true) settingsButton.y-2*(mobileRotateButton.height+5f) else flattenButton.y-5f-mobileRotateButton.height)
            if(Settings.setting?.showSkills == true){
                nextCharButton.setPosition(metaStatePresenter.x, metaStatePresenter.y-nextCharButton.height-5f)
                inventoryButton.setPosition(metaStatePresenter.x,nextCharButton.y-5f-inventoryButton.height)
                quickSlotButton.setPosition(metaStatePresenter.x,inventoryButton.y-5f - quickSlotButton.height)
            }
            else{
                nextCharButton.setPosition(pieMenuButton.x+pieMenuButton.width+5f, 5f)
                inventoryButton.setPosition(nextCharButton.x + nextCharButton.width + 5f, 5f)
            }

            // Cancel sits 50 pixels in from the right edge, and use card and demolish share the
            // spot to its left.
            cancelButton.setPosition(w-50f - cancelButton.width,5f)
            useCardButton.setPosition(cancelButton.x-useCardButton.width-5f,5f)
            demolishBuildingButton.setPosition(cancelButton.x-useCardButton.width-5f,5f)
            undoButton.setPosition(w-5f - undoButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
            ffButton.setPosition(w-5f - undoButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
            infoButton.setPosition(undoButton.x,undoButton.y+undoButton.height)

            // End turn, return to town, battle start, apply card and interact all share one spot
            // left of use card.
            endTurnButton.setPosition(useCardButton.x-endTurnButton.width-5f,5f)
            returnToTownButton.setPosition(useCardButton.x-endTurnButton.width-5f,5f)
            battleStartButton.setPosition(useCardButton.x-endTurnButton.width-5f,5f)
            applyCardButton.setPosition(useCardButton.x-endTurnButton.width-5f,5f)
            interactButton.setPosition(useCardButton.x-endTurnButton.width-5f,5f)
        }
        else if(hudType == EHUDType.Handheld){
            endTurnButton.setSize(36f, 36f)
            ffButton.setSize(36f, 36f)
            interactButton.setSize(36f, 36f)
            returnToTownButton.setSize(36f, 36f)
            battleStartButton.setSize(36f, 36f)
            applyCardButton.setSize(36f, 36f)
            useCardButton.setSize(30f, 30f)
            undoButton.setSize(30f, 30f)
            demolishBuildingButton.setSize(30f, 30f)
            cancelButton.setSize(30f, 30f)

            bottomInfoOuterTable.setSize(125f, 85f)
            bottomInfo.setElts(120f)
            logOuterTable.setSize(125f, 85f)
            logOuterTable.clearChildren()
            logOuterTable.add(LogManager.logTable).grow()
            bottomInfoOuterTable.setPosition(w-bottomInfoOuterTable.width-5f, 5f)
            logOuterTable.setPosition(w-logOuterTable.width-5f, 5f)
            logWindowButton.setPosition(logOuterTable.x+logOuterTable.width-logWindowButton.width, logOuterTable.y+logOuterTable.height-logWindowButton.height)

            // Handheld: button2Table's origin is converted to stage coordinates in place; the slot
            // row was already laid out and packed, so this point is current.
            val p = Vector2(0f,0f)
            // Undo, cancel, demolish and use card all stack on that cell.
            val p1 = button2Table.localToStageCoordinates(p)

            undoButton.setPosition(p1.x, p1.y)
            cancelButton.setPosition(p1.x, p1.y)
            demolishBuildingButton.setPosition(p1.x, p1.y)
            useCardButton.setPosition(p1.x, p1.y)

            // The turn-ending and battle buttons sit 5 pixels above the info panel at the right
            // edge.
            endTurnButton.setPosition(w-5f-endTurnButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
            interactButton.setPosition(w-5f-endTurnButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
            returnToTownButton.setPosition(w-5f-endTurnButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
            battleStartButton.setPosition(w-5f-endTurnButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
            applyCardButton.setPosition(w-5f-applyCardButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
            ffButton.setPosition(w-5f-ffButton.width,bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
        }
        else{
            // Desktop uses 85-pixel-tall end-turn-style buttons, Tablet 36-pixel ones.
            val eltSize = if(hudType == EHUDType.Tablet)  36f else 85f
            endTurnButton.setSize(36f, eltSize)
            ffButton.setSize(36f, eltSize)
            interactButton.setSize(36f, eltSize)
            returnToTownButton.setSize(36f, eltSize)
            battleStartButton.setSize(36f, eltSize)
            applyCardButton.setSize(36f, eltSize)
            useCardButton.setSize(30f, 30f)
            undoButton.setSize(30f, 30f)
            cancelButton.setSize(30f, 30f)
            demolishBuildingButton.setSize(30f, 30f)

            if(hudType == EHUDType.Tablet){
                bottomInfoOuterTable.setSize(140f, 85f)
                bottomInfo.setElts(120f)
                logOuterTable.setSize(140f, 85f)
            }
            else{
                bottomInfoOuterTable.setSize(180f, 85f)
                bottomInfo.setElts(160f)
                logOuterTable.setSize(180f, 85f)
            }


            // Tablet anchors the buttons to bottomInfoOuterTable's x as it stands at this point,
            // Desktop to the right edge; on Desktop with w 800 and a width of 36 the buttons sit
            // at x 759.
            val x = if (hudType == EHUDType.Tablet) bottomInfoOuterTable.x - 10f else w-5f
            val xoffset = if (hudType == EHUDType.Tablet) 30f else endTurnButton.width
            endTurnButton.setPosition(x-xoffset,5f)
            interactButton.setPosition(x-xoffset,5f)
            returnToTownButton.setPosition(x-xoffset,5f)
            battleStartButton.setPosition(x-xoffset,5f)
            applyCardButton.setPosition(x-xoffset,5f)
            ffButton.setPosition(x-xoffset,5f)


            logOuterTable.clearChildren()
            logOuterTable.add(LogManager.logTable).grow()

            // Tablet keeps the info panel in the corner; Desktop puts it left of the end turn
            // button.
            if(hudType == EHUDType.Tablet) bottomInfoOuterTable.setPosition(w-bottomInfoOuterTable.width-5f, 5f)
            else{
                bottomInfoOuterTable.setPosition(endTurnButton.x-bottomInfoOuterTable.width-5f, 5f)
            }
            logOuterTable.setPosition(endTurnButton.x-bottomInfoOuterTable.width-5f, 5f)
            logWindowButton.setPosition(logOuterTable.x+logOuterTable.width-logWindowButton.width, logOuterTable.y+logOuterTable.height-logWindowButton.height)

            // The undo, demolish and use card buttons stack on button2Table's stage position.
            val p = Vector2(0f,0f)
            val p1 = button2Table.localToStageCoordinates(p)

            undoButton.setPosition(p1.x, p1.y)
            demolishBuildingButton.setPosition(p1.x, p1.y)
            useCardButton.setPosition(p1.x, p1.y)

            // Tablet enlarges its floating buttons to 36 and stacks cancel and info above the info
            // panel.
            if(hudType == EHUDType.Tablet) {
                cancelButton.setSize(36f, 36f)
                pieMenuButton.setSize(36f, 36f)
                nextCharButton.setSize(36f, 36f)
                flattenButton.setSize(36f, 36f)
                infoButton.setSize(36f, 36f)

                cancelButton.setPosition(w-5f-cancelButton.width, bottomInfoOuterTable.y + bottomInfoOuterTable.height + 5f)
                infoButton.setPosition(w-5f-infoButton.width, cancelButton.y + cancelButton.height + 5f)
                if(Settings.setting?.showSkills == true){
                    nextCharButton.setPosition(5f, metaStatePresenter.y-5f-infoButton.height)
                    flattenButton.setPosition(w-10f-flattenButton.width, nextCharButton.y)
                }
                else{
                    // Holding the skill wheel moves the pie menu button up and left, to x 100 -
                    // width - 30 and y 30.
                    if(Settings.setting?.holdSkillWheel == true) pieMenuButton.setPosition(100f-pieMenuButton.width-30f,30f)
                    else pieMenuButton.setPosition(100f-pieMenuButton.width-5f,5f)
                    nextCharButton.setPosition(100f, 5f)
                    flattenButton.setPosition(nextCharButton.x+flattenButton.width+5f, 5f)
                }
            }
            else {
                // Desktop puts cancel on the button2Table spot too.
                cancelButton.setPosition(p1.x, p1.y)
            }
        }

        // Hotkey labels follow the interact button's final x.
        helpHotkeyLabel.setPosition(interactButton.x + 40f, 8f)
        altLabel.setPosition(helpHotkeyLabel.x - 15f - 60f, 8f)

        // On Mobile the center toggle follows the slot bar; otherwise it follows the undo button.
        if(hudType == EHUDType.Mobile) hideBottomCenterHUDButton.setPosition(quickSlotsTable.x + quickSlotsTable.width + 2f, 0f)
        else hideBottomCenterHUDButton.setPosition(undoButton.x+undoButton.width + 2f, 0f)
        // The right toggle sits just left of the info panel, with the log toggle directly above
        // it.
        hideBottomRightHUDButton.setPosition(bottomInfoOuterTable.x-hideBottomRightHUDButton.width-2f, 0f)
        logToggleButton.setPosition(hideBottomRightHUDButton.x, hideBottomRightHUDButton.y+hideBottomRightHUDButton.height+1)
        // The extra skill buttons are placed again now that the grid and settings are final.
        setHideSlotsPosition(Settings.setting?.hideBottomLeftHUD ?: false)

        // The hint table returns to the top-right corner, 1 pixel higher.
        buttonInfos.setPosition(w - buttonInfos.width, h - buttonInfos.height + 1f)

        // The target row starts 120 pixels below the top; updateTargetTablePosition may move it.
        targetInfoTable.setPosition(5f, h-120f)
        targetInfoTable.layout()

        // The scroller takes the stage size last.
        screenScroller.updateSize(w, h)
    }

    /**
     * Target panel with a translucent background and a line to its target;
     * updateTargetTablePosition fills sortIndex and lineIsDown.
     */
    class InfoTable : Table() {
        var bck = Global.assets.getStatIcon("info_background")
        var bckColor = Color(1f, 1f, 1f, 0.3f)

        /**
         * Slot order assigned by updateTargetTablePosition; -1 until then.
         */
        var sortIndex: Int = -1

        /**
         * The target's position in UI stage coordinates, set by setModel.
         */
        var modelPos = Vector2()
        /**
         * True draws the line from the bottom-left corner and false from the top-left corner; it
         * is flipped when the row moves to the bottom.
         */
        var lineIsDown = true

        /**
         * Only ActorView views give a position; for any other view, or none, modelPos stays at (0,
         * 0).
         */
        fun setModel(model: Model) {
            model.view?.let { view ->
                (view as? ActorView)?.let {
                    // The anchor is offset 4 pixels left and 15 up in stage space before
                    // conversion to UI coordinates.
                    modelPos.x = it.x - 4
                    modelPos.y = it.y + 15
                    modelPos = Global.vc.stageToUICoord(Vector2(modelPos))
                }
            }

        }

        /**
         * Draws the tinted background and the line before the children, then restores white so the
         * children draw untinted.
         */
        override fun draw(batch: Batch, parentAlpha: Float) {

            batch.color = bckColor

            batch.draw(bck, x, y, width, height)

            if(lineIsDown)
                ViewController.shapeDrawer?.line(x, y, modelPos.x, modelPos.y, bckColor)
            else ViewController.shapeDrawer?.line(x, y + height, modelPos.x, modelPos.y, bckColor)

            batch.color = Color.WHITE

            super.draw(batch, parentAlpha)
        }
    }




    /**
     * Both methods only close the pie menu.
     */
    fun addAbilityInfos() {

        this.pieMenu?.close()
    }

    fun removeAbilityInfos() {

        this.pieMenu?.close()
    }

    /**
     * Places retry just right of the mana bar and lives right after it.
     */
    fun setRetryLabelPosition() {
        retryLabel.setPosition(playerManaBar.x + playerManaBar.width + 10f, playerManaBar.y)
        livesLabel.setPosition(retryLabel.x + retryLabel.width, retryLabel.y)
    }


    /**
     * Appends a cell; earlier contents stay until setSpecificTargetInfos clears them.
     */
    fun setInfo(table: Table) {
        this.infoTable.add(table)
    }


    /**
     * Empties every skill button and resets skillSize to 0, then reapplies the empty-button
     * visibility rule.
     */
    fun clearSkills() {

        skillSize = 0

        val stageWidth = Global.ui_stage.width

        // Touch-only HUDs hide every empty button. Ordered buttons keep the 12 grid positions
        // visible and hide 12 to 15, and any other case hides them all.
        for ((index, btt) in skillButtons.withIndex()) {
            btt.ability = null
            if (Global.isTouchOnlyHUD()) {
                btt.isVisible = false
            } else {
                Settings.setting?.let {
                    if (it.orderedSkillButtons) {
                        if(index >= 12)
                            btt.isVisible = false
                        else
                            btt.isVisible = true

                    }else btt.isVisible = false
                } ?: run { btt.isVisible = false }
            }
        }





        // Hides the arrow presenter when one exists.
        this.arrowPresenter?.isVisible = false

        // Buttons 12 to 15 go to y 0, since skillSize is now 0.
        setHideSlotsPosition(Settings.setting?.hideBottomLeftHUD?:false)
    }


    /**
     * Builds the skill detail layout once: a 32-pixel name row with the icon and name, then the
     * description filling the rest; calling it again would add duplicate cells.
     */
    fun initSkillInfoTable() {
        nameTable.add(skillIconTable).size(32f).space(2f)
        nameTable.add(this.skillNameLabel).space(2f).expandX().left()
        skillInfoTable.add(this.nameTable).height(32f).growX().colspan(2).row()
        nameTable.background = Global.assets.underlineBackGroundTitle
        skillInfoTable.add(skillDescription).grow().pad(5f)
    }

    /**
     * Replaces the skill bar with the pie menu's description of the ability for the selected
     * model.
     */
    fun showPieSkilInfo(ability: Ability) {
        this.skillTable.clearChildren()
        this.skillTable.add(this.pieSkillInfoTable).grow().left()
        pieSkillInfoTable.setSkillText(ability, Global.mc.selectedModel, false, false, false)
    }

    /**
     * update rebuilds the skill bar only while an ability is being chosen.
     */
    fun hidePieSkillInfo() {
        this.skillTable.clearChildren()
        update()
    }


    /**
     * Replaces the skill bar with details of one ability; item-use abilities describe the item in
     * Global.cm.tempSlot instead.
     */
    fun setSkillInfo(ability: Ability) {
        this.skillTable.clearChildren()
        this.skillIconTable.clear()
        // For an item-use ability with no item in tempSlot, the skill table stays empty.
        if (ability.info.abilityType == EAbilityType.UseItem) {
            Global.cm.tempSlot?.itemModel?.let {
                this.skillIconTable.add(ItemPotraitTable(false).also { itemPotraitTable ->
                    itemPotraitTable.itemModel = it
                }).size(40f)
                this.skillNameLabel.setText(it.name.objName())
                this.skillDescription.setText(it.name.objDesc())
                this.skillTable.add(skillInfoTable).grow().left()
            }
        } else {
           // Ordinary abilities use their icon, or the default icon when it has none, along with
           // their display name and localized description.
           this.skillIconTable.add(Image(Global.assets.getIcon(ability.info.iconName?:"default")))
            this.skillNameLabel.setText(ability.getNameToShow())
            this.skillDescription.setText(I18NManager.getAbDesc(ability.name))
            this.skillTable.add(skillInfoTable).grow().left()

        }
    }




    /**
     * Disables or enables touches on both button layers together.
     */
    fun lockHUDButtons(lock: Boolean) {

        val touch = if (lock) {
            Touchable.disabled
        } else {
            Touchable.enabled
        }

        controlButtons.touchable = touch
        kmTableControlButtons.touchable = touch

    }



    /**
     * index is 1-based, so index 1 fills skillButtons[0].
     */
    fun setSkillToShow(ability: Ability?, unit: UnitModel, index: Int) {
        this.skillButtons[index-1].apply {
            this.ability = ability
            // Buttons 12 to 15 are visible exactly when they hold an ability; index 13, for
            // example, fills button 12.
            if(index - 1 >= 12)
                this.isVisible = ability != null
            else {
                if (ability == null) {
                    if (Global.isTouchOnlyHUD())
                        this.isVisible = false
                    else {
                        Settings.setting?.let {
                            if (it.orderedSkillButtons) {
                                this.isVisible = true
                            } else {
                                this.isVisible = false
                            }
                        } ?: run { this.isVisible = false }
                    }

                } else {
                    this.isVisible = true
                    // The availability flag comes from isAvailable with the given unit.
                    if (ability.isAvailable(unit).not()) this.available = false
                    else this.available = true
                }
            }
        }
    }

    /**
     * Rebuilds the skill bar for a unit. Mobile and Tablet without showSkills return after
     * clearing, leaving no skills, and Handheld with a controller shows none.
     */
    fun showSkills(unit: UnitModel) {
        this.clearSkills()
        this.skillTable.clearChildren()
        if (Settings.setting?.hudType?.equalsAmong(EHUDType.Mobile, EHUDType.Tablet) == true && Settings.setting?.showSkills != true) return

        if(Settings.setting?.hudType != EHUDType.Handheld || !ViewController.useController) {



            if (Global.mc.metaState != Environment.EMetaState.Town) {

                // An AI-controlled unit shows strategies only if it can take AI control; otherwise
                // its bar stays empty.
                if (unit.controlled == EControlled.AI) {

                    if (unit.isAIControllable()) {

                        // The open-strategy ability goes to slot 1 and the five stances to slots 2
                        // to 6, so skillSize becomes 6.
                        setSkillToShow(OpenAIStrategy, unit, 1)

                        strategySkills?.forEachIndexed { i, it ->
                            setSkillToShow(it, unit, i + 2)
                        }
                        skillSize = strategySkills.size + 1



                    }



                } else {
                    // A player-controlled unit shows its inventory skills in order; with no
                    // inventory, skillSize becomes 0.
                    val skillsToShow = unit.inventory?.getSkillsToShow()

                    skillsToShow?.forEachIndexed { i, it ->
                        setSkillToShow(it, unit, i + 1)
                    }

                    skillSize = skillsToShow?.size ?: 0


                }


                val skillTableTop = this.skillTable.y + this.skillTable.height
                // The grid goes into the skill table, and packing sizes the table before
                // setHideSlotsPosition reads its height.
                skillTable.add(this.innerSkillTable).expand().left()
                this.skillTable.pack()



                setHideSlotsPosition(Settings.setting?.hideBottomLeftHUD?:false)

                // Lets a running tutorial react to the new skill bar.
                if (TutorialManager.isRunning) {
                    TutorialManager.onShowSkills(unit, this)
                }
            }
        }
    }



    /**
     * Returns the first button, in index order, whose ability satisfies the predicate; the
     * predicate also sees null for empty buttons.
     */
    fun findSkillButton(func: (Ability?) -> Boolean):SkillButton? {
        return skillButtons.firstOrNull {
            func(it.ability)
        }


    }



    /**
     * Refreshes the label in the corner and the lives and retry labels on every frame.
     */
    override fun act(delta: Float) {
        super.act(delta)

        pieMenu!!.buttonDragMode

        if (Global.debugEnableConsoleAndInfo) {



            if (Global.debugShowMemoryHeap) {
                if (runtime == null) runtime = Runtime.getRuntime()
                runtime?.let { runtime ->
                    val usedMemory = (runtime.totalMemory() - runtime.freeMemory()).toDouble()
                    // With the heap display on, the label shows used memory to three decimals and
                    // allocated and max memory in megabytes.
                    val allocMemory = runtime.totalMemory().toDouble()
                    val maxMemory = runtime.maxMemory().toDouble()
                    val unitMB = (1024 * 1024).toDouble()
                    val usedMB = usedMemory / unitMB
                    val allocMB = allocMemory / unitMB
                    val maxMB = maxMemory / unitMB

                    // For example, 52428800 bytes used gives "50.000" megabytes.
                    fpsLabel.setText("used: " + "%.3f".format(usedMB) + "mb/ alloc: " + allocMB + " mb/ max: " + maxMB + " mb")
                } ?: run {
                    fpsLabel.setText(Gdx.graphics.framesPerSecond.toString() + " fps")
                }


            } else {

                fpsLabel.setText(Gdx.graphics.framesPerSecond.toString() + " fps")
            }

        } else {
            // Outside debug mode the corner label shows the game mode and dungeon difficulty, or
            // "1" when no dungeon is loaded.
            fpsLabel.setText(Global.mc.env.gameMode.name + "/Lvl " + (Global.mc.currentDungeon?.dungeonDifficulty?:1))
        }

        // Lives are rewritten only on change; a null or negative value shows "infinite".
        if(Difficulty.has(EDifficultyElt.Continue)) {
            val lives = Global.mc.env.lives
            // Comparing against the cached value avoids setting the same text every frame.
            if(this.lives != lives) {
                livesLabel.setText("${bundle("lives")}: ${if((lives?:-1) >= 0) lives else bundle("infinite")}")
                this.lives = lives
            }
        }

        if(Difficulty.has(EDifficultyElt.Retry)) {
            val retry = Global.mc.env.retryLimit
            if(this.retry != retry) {
                retryLabel.setText("${bundle("retry")}: ${if((retry?:-1) >= 0) retry else bundle("infinite")}")
                this.retry = retry
            }
        }





    }

    /**
     * Clockwise half of the compass; it draws a hover effect and runs RotateButtonAction on touch.
     */
    class RotateButton : Group() {
        /**
         * Set while the pointer is over the button and read by draw.
         */
        var drawVU = false
        val thisButton = this
        val vu = Global.assets.viewUnitsMap["rotate_clockwise"] as ViewUnit
        /**
         * Scale for the hover effect; setCompassPosition sets it to 1.
         */
        var vuScale = 1f

        init {
            addListener(object : ClickListener() {
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    super.enter(event, x, y, pointer, fromActor)
                    drawVU = true
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    super.exit(event, x, y, pointer, toActor)
                    drawVU = false
                }
            })
            // A touch runs the clockwise rotate action.
            onTouchDown { RotateButtonAction() }
        }

        // Only hits inside the quarter circle centered on the top-left corner
        override fun hit(x: Float, y: Float, touchable: Boolean): Actor? {
            // Actors that are not touchable never report a hit when touchability is requested.
            if (touchable && this.touchable != Touchable.enabled) return null
            // Hits fall in a circle of radius width centered at (0, width) with x > 0. With width
            // 40, the point (10, 40) gives 100 < 1600 and hits, while (39, 5) gives 1521 + 1225 =
            // 2746 and misses.
            return if (0f < x && x * x + (y - width) * (y - width) < width * width) this else null
        }

        /**
         * The hover effect is drawn at the button's x and y on top of the group's children.
         */
        override fun draw(batch: Batch?, parentAlpha: Float) {
            super.draw(batch, parentAlpha)
            if (drawVU) {
                vu.draw(batch!!, 0f, Dir.DL, 0, x, y, vuScale, vuScale, 0f, null, null)
            }
        }
    }

    /**
     * Counter-clockwise half of the compass; it mirrors RotateButton, with its hit circle centered
     * on the right side.
     */
    class RotateCCWButton : Group() {
        var drawVU = false
        val thisButton = this
        val vu = Global.assets.viewUnitsMap["rotate_counter_clockwise"] as ViewUnit
        var vuScale = 1f

        init {
            addListener(object : ClickListener() {
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    super.enter(event, x, y, pointer, fromActor)
                    drawVU = true
                }

                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    super.exit(event, x, y, pointer, toActor)
                    drawVU = false
                }
            })
            // A touch runs the counter-clockwise rotate action.
            onTouchDown { RotateCCWButtonAction() }
        }

        // Only hits inside the quarter circle centered on the top-right corner
        override fun hit(x: Float, y: Float, touchable: Boolean): Actor? {
            if (touchable && this.touchable != Touchable.enabled) return null
            // Hits fall in a circle of radius width centered at (width, width) with x < width.
            // With width 40, the point (30, 40) gives 100 < 1600 and hits.
            return if (x < width && (x - width) * (x - width) + (y - width) * (y - width) < width * width) this else null
        }

        override fun draw(batch: Batch?, parentAlpha: Float) {
            super.draw(batch, parentAlpha)
            // The hover effect is drawn only while the pointer is over the button.
            if (drawVU) {
                vu.draw(batch!!, 0f, Dir.DL, 0, x, y, vuScale, vuScale, 0f, null, null)
            }
        }
    }
}
