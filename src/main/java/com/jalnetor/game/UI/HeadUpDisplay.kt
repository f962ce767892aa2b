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

/**
 * Most fields are lateinit. Reading one before it is assigned throws
 * UninitializedPropertyAccessException, so every view must be built before any update touches it.
 */
class HeadUpDisplay: Table(){
    private lateinit var hideBottomLeftHUDButton: Image
    private lateinit var hideBottomCenterHUDButton: Image
    private lateinit var hideBottomRightHUDButton: Image
    private lateinit var alignmentPresenter: AlignmentPresenter
    private lateinit var goldPresenterSmall: SmallStatPresenter
    private lateinit var soulPresenterSmall: SmallStatPresenter
    private lateinit var hirePresenterSmall: SmallStatPresenter
    private lateinit var alignmentPresenterSmall: SmallAlignmentPresenter


    private lateinit var ffButton:UnitButton
    private lateinit var upDrawable: TextureRegionDrawable
    private lateinit var downDrawable: TextureRegionDrawable

    private lateinit var compass: Compass
    private lateinit var strategySkills: Array<Ability>
    /**
     * This starts false, so ending a turn needs no confirmation until this flag is set.
     */
    private var needEndTurnConfirm = false
    private lateinit var bottomInfoOuterTable: Table
    private lateinit var dimmScreen: TintedTable
    private lateinit var logOuterTable: TintedTable
    private lateinit var tileImage: TextureRegionDrawable
    private lateinit var logImage:TextureRegionDrawable
    private lateinit var quickSlotAbility: Ability
    private lateinit var smallResourceTable: Table
    private lateinit var bigResourceTable: Table
    private lateinit var transparentResourceTable: TintedTable
    private lateinit var logWindowButton: Image
    private lateinit var logToggleButton: Image




    private lateinit var resourceTable: Table
    private lateinit var resourceLabel: Label
    private lateinit var kmTable: Table
    private lateinit var kmTableControlButtons: Table
    private lateinit var controlButtons: Table




    private lateinit var quickSlotButton: UnitButton

    private lateinit var targetInfoTable: Table
    private lateinit var logTitleLabel: BaseWindow.UnderlinedLabel




    /**
     * The list starts empty. Code iterating it before slots are added simply does nothing.
     */
    private var quickSlots = arrayListOf<SlotPresenter>()
    /**
     * The size is chosen once, when the HUD is constructed. Changing gameConfig.BIG_SCREEN
     * afterwards does not resize existing slots.
     */
    private var QUICK_SLOT_SIZE =if(gameConfig.BIG_SCREEN) gameConfig.BIG_QUICK_SLOT_SIZE else  gameConfig.QUICK_SLOT_SIZE

    private var QUICK_SLOT_WIDTH = QUICK_SLOT_SIZE*1.0f
    /**
     * Both branches yield QUICK_SLOT_WIDTH, so quick slots are always square. For example, a size
     * of 64 gives a 64f by 64f slot.
     */
    private var QUICK_SLOT_HEIGHT = if(gameConfig.BIG_SCREEN)QUICK_SLOT_WIDTH else QUICK_SLOT_WIDTH *1.0f
    /**
     * This table is created eagerly, so slots can be added to it without a separate initialisation
     * step.
     */
    private var quickSlotsTable = Table()

    private lateinit var bottomRightHUD: Image
    private lateinit var windowResourceTable: WindowResourceTable
    private lateinit var bottomCenterTable: Table
    private lateinit var bottomCenterHUD: Image
    private lateinit var bottomLeftHUD: Image
    private lateinit var bottomLeftTable: Table

    private lateinit var pieMenu: PieSkillMenu
    private lateinit var skillButtons:Array<SkillButton>
    private lateinit var bottomInfo: ScreenToolTipTable
    private lateinit var bottomRightTable: Table
    private lateinit var cancelButton: UnitButton
    private lateinit var rotateButton: RotateButton
    private lateinit var rotateCCWButton: RotateCCWButton
    private lateinit var zoomInButton: HotkeyButton
    private lateinit var zoomOutButton: HotkeyButton

    private lateinit var weatherPresenter: WeatherPresenter

    private lateinit var mapButton: UnitImageButton
    private lateinit var minimap: MiniMap
    private lateinit var buttonInfos: ButtonInfoTable
    /**
     * Like the quick slot size, this is fixed at construction from gameConfig.BIG_SCREEN.
     */
    private var skillSize = if(gameConfig.BIG_SCREEN)gameConfig.BIG_SKILL_IMAGE_SIZE else gameConfig.SKILL_IMAGE_SIZE

    private lateinit var ragePresenter: RagePresenter
    private lateinit var enemyRagePresenter: RagePresenter
    private lateinit var enemyManaPresenter: StatPresenter
    private lateinit var securityPresenter: SecurityPresenter
    private lateinit var reinforcePresenter: ReinforcePresenter
    private lateinit var metaStatePresenter: MetaStatePresenter
    private lateinit var corruptionCounterLabel: Label

    private lateinit var worldTurnLabel: Label

    private lateinit var actorCircle: ViewUnitActor


    private lateinit var topLeftHUD: Image




    private lateinit var skillTable: Table
    private lateinit var arrowPresenter: ArrowsPresenter
    private lateinit var pieSkillInfoTable: TooltipTable
    private lateinit var cancelTable: Table


    private lateinit var manaPresenter: StatPresenter
    private lateinit var enemyManaBar: VerticalManaBarPresenter

    private lateinit var screenScroller: ScreenMouseScroller
    private lateinit var skillInfoTable: TintedTable

    private lateinit var nameTable: Table
    private lateinit var skillNameLabel: Label
    private lateinit var skillDescription: Label
    private lateinit var skillIconTable: Table
    private lateinit var infoTable: Table

    private lateinit var primaryTargetInfo: TargetInfo



    private lateinit var returnToTownButton: UnitButton
    private lateinit var demolishBuildingButton: UnitButton
    private lateinit var useCardButton: UnitButton


    private lateinit var interactButton: UnitButton
    private lateinit var battleStartButton: UnitButton
    private lateinit var endTurnButton: UnitButton
    private lateinit var playerManaBar: VerticalManaBarPresenter

    private lateinit var corruptionCounterSmall: Label
    private lateinit var corruptionCounterBig: Label
    private lateinit var stateInfoTable: Table

    private lateinit var livesLabel: Label
    private lateinit var topRightHUD: Image
    private lateinit var topRightMapHUD: Image

    private lateinit var applyCardButton: UnitButton

    private lateinit var topBlackBand: TintedTable
    private lateinit var altLabel: HotKeyLabel
    private lateinit var helpHotkeyLabel: HotKeyLabel
    private lateinit var retryLabel: Label

    private lateinit var button2Table: Table

    private lateinit var bottomTable: Table
    private lateinit var goldPresenter: StatPresenter
    private lateinit var soulPresenter: StatPresenter
    private lateinit var hirePresenter: StatPresenter

    private lateinit var undoButton: UnitButton
    /**
     * Null means no count has been set yet. Readers must handle null separately from zero.
     */
    private var lives: Int? = null
    private var retry: Int? = null
    /**
     * Input starts unlocked.
     */
    private var lockInput = false
    /**
     * Unlike the lateinit buttons, this one and the two pie menu buttons are nullable. Every use
     * must handle them being absent.
     */
    private var infoButton: UnitButton? = null
    /**
     * Both info heights start at 0f and stay there until assigned. Layout done earlier gets no
     * extra space for them.
     */
    private var infoHeightL = 0f
    private var pieMenuButton: UnitButton? = null
    private var pieMenuButton2: UnitButton? = null
    /**
     * This table is created eagerly rather than lateinit, so it exists from construction even
     * before the skill panel is laid out.
     */
    private var innerSkillTable = TintedTable()
    private var skillButtonWidth = 0f
    private var skillButtonHeight = 0f
    private lateinit var infos: Label
    private lateinit var inventoryButton: UnitButton
    private var skillButtonPad = 0f
    private var infoHeightR = 0f


    private lateinit var stateInfoLabel: Label
    private lateinit var giveUpBattleButton: UnitButton
    private lateinit var flattenButton:UnitButton
    private lateinit var settingsButton:UnitButton

    private lateinit var mobileRotateButton:UnitButton

    private lateinit var dungeonTurnLabel: Label
    private lateinit var worldTurnLabelBig: Label
    private lateinit var worldTurnLabelSmall: Label
    private lateinit var nextCharButton: UnitButton
    private lateinit var smallMapButton: UnitButton




    private lateinit var cmNotRunningTable: Table
    /**
     * Runtime.getRuntime() always returns the same JVM-wide instance, so holding it here gives no
     * separate copy.
     */
    private var runtime = Runtime.getRuntime()
    private lateinit var fpsLabel: Label
    private lateinit var targetTables: ArrayList<InfoTable>




}
