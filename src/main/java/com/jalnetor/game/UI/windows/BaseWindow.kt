/*
 * Builds a stage-filling window around an inner frame `table` and manages how it opens, closes and
 * takes input on the UI stage. `open()` first checks the shared `windowBeingAdded` flag and any
 * tutorial veto, then does the rest in a coroutine: it rebuilds the layout with `addTable`, puts
 * the window on the stage and on `Global.vc.windowStack`, refreshes hotkeys and focusable actors,
 * fades in and calls `afterFadeIn`. `hideTable` undoes this and hands focus, hotkeys and resources
 * back to the window now on top of the stack, or to the menu screen if none is left. Then it runs
 * `onWindowClosed`, the one-shot `hideAction` and `clearWindow`, in that order. Game inputs reach
 * `onInputReceived`, which presses the groups registered through `enrollHotKey` and
 * `enrollLongPressHotKey`.
 */
package com.jalnetor.game.UI.windows

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.jalnetor.game.DEVICE_TYPE
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.SettingsElts
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.TownState
import com.jalnetor.game.UI.ButtonInfoTable
import com.jalnetor.game.UI.CharChangeTable
import com.jalnetor.game.UI.ControllerSelectBox
import com.jalnetor.game.UI.HotKeyActor
import com.jalnetor.game.UI.HotKeyLabel
import com.jalnetor.game.UI.MyControllerScrollPane
import com.jalnetor.game.UI.MyControllerSlider
import com.jalnetor.game.UI.TintedTable
import com.jalnetor.game.UI.myControllerUtils.ControllerTextField
import com.jalnetor.game.UI.pressButton
import com.jalnetor.game.UI.setHotKey
import com.jalnetor.game.UI.updateHotKey
import com.jalnetor.game.ViewUnits.TextureRegionViewUnit
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.equalsAmong
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.basics.handler
import com.jalnetor.game.basics.onTouchDown
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InGameTipManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.TooltipManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Environment
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.save.SaveManager
import com.jalnetor.game.screens.BaseMenuScreen
import java.io.FileNotFoundException
import java.util.HashMap
import ktx.actors.isShown
import ktx.actors.then
import ktx.async.KtxAsync
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * `autoClose` closes the window on a click outside the frame. `hotKeyToClose` sets whether both
 * close buttons are visible. `windowSize` and `windowPos` choose the branch in `addTable`.
 * `borderImageName` loads a texture that is drawn in place of the outer background.
 * `transparenTable` swaps the frame for a `TintedTable`.
 */
open class BaseWindow constructor(
    @set:JvmName("assignAutoClose") var autoClose: Boolean,
    hotKeyToClose: Boolean,
    windowSize: EWindowSize,
    windowPos: EWindowPosition = EWindowPosition.Center,
    borderImageName: String? = null,
    centeredTitle: Boolean = false,
    transparenTable: Boolean = false
) :
    Table() {

    open var windowName: String? = null

    // 土台となる窓枠
    var table: Table
    /**
     * Used only when the size is Normal and the title is centered: it stacks a 30 px spacer over
     * `table` and carries the title frame as a free actor. The click hit test uses its bounds
     * instead of `table`'s.
     */
    var tempOuterTable = Table()
    /**
     * When true, opening a Left or Right window shifts the stage to the opposite side, and closing
     * the last window in the stack restores it.
     */
    var translateStage = true
    /**
     * One-shot callback that runs after the window closes; `applyHideAction` clears it before
     * invoking it.
     */
    var hideAction: (() -> Unit)? = null
    /**
     * When false, `open` sets alpha to 1 at once and calls `afterFadeIn` without the 0.15 s fade.
     */
    var fadeIn = true
    // 内側のフレームの代わりに何か別の画像を指定する場合に使用する。
    open var borderImage: Texture? = null
    /**
     * Region taken from the "hp_region" view unit and stretched over the window bounds to paint
     * the tint in `draw`.
     */
    var whiteRegion: TextureRegion
    /**
     * The `true` initializer writes the field directly without running the setter, so the buttons
     * are only touched once init assigns the constructor value, after `closeSmallButton` exists.
     */
    var hotKeyToClose: Boolean = true
        @JvmName("assignHotKeyToClose") set(value) {
            field = value
            closeSmallButton.isVisible = value
            closeButton.isVisible = value
        }

    /**
     * A null assignment only stores the field. A non-null unit is pushed to `charChangeTable`
     * first, then `onUnitChanged`, then `update`, so both hooks already see the new unit in the
     * change table.
     */
    var unit: UnitModel? = null
        @JvmName("assignUnit") set(value) {
            field = value
            if (value != null) {
                charChangeTable.unit = value
                onUnitChanged()
                update()
            }
        }

    fun setUnit(unit: UnitModel?) { this.unit = unit }
    fun setAutoClose(value: Boolean) { autoClose = value }
    fun setHotKeyToClose(value: Boolean) { hotKeyToClose = value }

    open fun onUnitChanged() {}

    /**
     * Title row made of a small left marker image and a label that takes the remaining width.
     */
    class TitleLabel : Table() {
        var label: Label = Label(
            "",
            Global.assets.uiSkin,
            "title",
            Global.assets.uiSkin.getColor("base_font_color")
        )
        var titleLeft: Image =
            Image(Global.assets.getTextureAtlas("ui.atlas").findRegion("title_left"))

        init {
            // The font comes from the skin, so enabling colour markup on its data affects every
            // label drawn with that same font.
            label.getStyle().font.getData().markupEnabled = true
            add<Image>(titleLeft).size(14f, 20f).padRight(2f)
            add<Label>(label).expandX()
        }

        /**
         * Drops the marker image and keeps only the label; calling it again just rebuilds the same
         * single cell.
         */
        fun setCentered() {
            clearChildren()
            add<Label>(label).expandX()
        }

        fun setText(str: String) {
            label.setText(str)
        }
    }

    /**
     * Label on an underline background, with the skin font and background picked from `fontSize`;
     * `dimmed` starts it in the grey colour.
     */
    class UnderlinedLabel constructor(
        string: String,
        fontSize: EFontSize = EFontSize.Small,
        dimmed: Boolean = false
    ) :
        Table(Global.assets.uiSkin) {
        val label: Label
        /**
         * The setter forwards to `label`. The constructor string goes straight to the label and
         * not through this property, so `text` starts empty.
         */
        var text: String = ""
            set(value) {
                field = value
                label.setText(value)
            }
        val str: String

        init {
            // Maps the size to a skin font name: Small to "default", Medium to "little_large",
            // Large to "large".
            str = when (fontSize) {
                EFontSize.Small -> "default"
                EFontSize.Medium -> "little_large"
                EFontSize.Large -> "large"
            }
            label = Label(
                string,
                Global.assets.uiSkin,
                str,
                Global.assets.uiSkin.getColor(if (dimmed) "RGBA_141_140_140_255" else "base_font_color")
            )
            // Small uses the plain underline; Medium and Large share the title underline.
            val underBackground = when (fontSize) {
                EFontSize.Small -> Global.assets.underlineBackGroundSimple
                EFontSize.Medium, EFontSize.Large -> Global.assets.underlineBackGroundTitle
            }
            setBackground(underBackground)
            add<Label>(label).padBottom(2f).growX()
            label.setAlignment(Align.center)
        }

        /**
         * The three colours match those used at construction: base, gold and the same grey as
         * `dimmed`.
         */
        fun setFontColor(fontColor: EFontColor) {
            when (fontColor) {
                EFontColor.NormalFont -> label.setColor(Global.assets.uiSkin.getColor("base_font_color"))
                EFontColor.Gold -> label.setColor(Global.assets.uiSkin.getColor("GOLD_COLOR"))
                EFontColor.Dimmed -> label.setColor(Global.assets.uiSkin.getColor("RGBA_141_140_140_255"))
            }
        }
    }

    enum class EFontColor {
        NormalFont, Gold, Dimmed
    }

    enum class EFontSize {
        Small, Medium, Large
    }

    enum class EWindowPosition {
        Center, Left, Right, CenterRight
    }

    /**
     * `addTable` handles FillScreen, Normal, Half and Small. OneThird falls into its empty `else`,
     * so no frame cell is added for it.
     */
    enum class EWindowSize {
        FillScreen, Normal, Half, OneThird, Small
    }

    var primaryScrollPane: MyControllerScrollPane? = null
        @JvmName("assignPrimaryScrollPane") set
    fun setPrimaryScrollPane(pane: MyControllerScrollPane?) { primaryScrollPane = pane }
    /**
     * Assigning also calls `onFocusLost` with null for every focusable actor on the stage, which
     * clears their focus state. `open` later focuses this actor only when a controller is in use,
     * the window is not a `UnitInfoWindow` and the analogue cursor is hidden.
     */
    var firstFocuseActor: Actor? = null
        @JvmName("assignFirstFocuseActor") set(actor) {
            field = actor
            for (a in Global.ui_stage.getFocusableActors()) Global.ui_stage.onFocusLost(
                a,
                null
            )
        }
    fun setFirstFocuseActor(actor: Actor?) { firstFocuseActor = actor }
    open var diagonalInput = false
    open var lockInput = false

    /**
     * When another window opens on top of this one, `open` stores the previously focused actor
     * here, and `hideTable` refocuses it once that window is gone.
     */
    var lastFocusedActor: Actor? = null

    /** When true, the tutorial checks on opening and closing are skipped. */
    open var ignoreLock = false
    open var showAIInfo = false
    open var ignoreHotkey = false
    /**
     * Only read for a Small, Center window on a non-desktop device, where the frame is pinned to
     * the top of the stage.
     */
    var setAboveWhenMobile = false
    /**
     * Extra vertical offset added to the button tab row's y in `updateButtonTabTablePosition`.
     */
    var buttonTabTableY = 0f
    /**
     * Extra vertical offset for the hotkey tips, applied only while `upperTable` is in the layout.
     */
    var hotKeyInfoTableY = 0f
        @JvmName("assignHotKeyInfoTableY") set
    fun setHotKeyInfoTableY(y: Float) { hotKeyInfoTableY = y }
    /**
     * Requests that the HUD resource table be moved into this window; it only happens when
     * `isWindowHideResources` is also true.
     */
    var showResources = false
    val nameLabel: TitleLabel = TitleLabel()
    val descLabel: Label = Label("", Global.assets.uiSkin)

    val nameTable: Table = Table();
    val nameLeftTable: Table = Table();
    val nameRightTable: Table = Table();
    val upperTable = Table().apply {
        background = Global.assets.underlineBackGround;
    };
    val upperRightTable: Table = Table()
    var alwaysOnTop = false
    var showHotKeyInfo = true
        @JvmName("assignShowHotKeyInfo") set
    fun setShowHotKeyInfo(value: Boolean) { showHotKeyInfo = value }
    var hotKeyInfoTable: ButtonInfoTable = ButtonInfoTable()
    var prevLabel: HotKeyLabel = HotKeyLabel(GameInput.MENU_PREV, null, true)
    var nextLabel: HotKeyLabel = HotKeyLabel(GameInput.MENU_NEXT, null, true)
    /**
     * The prev/next labels are added as free actors, not cells, so `updateButtonTabTablePosition`
     * places them by hand just outside the row.
     */
    val buttonTabTable: Table = Table(Global.assets.uiSkin).apply {
        addActor(prevLabel)
        addActor(nextLabel)
    }

    val closeButton: TextButton

    var windowPos: EWindowPosition = EWindowPosition.Center
    var windowSize: EWindowSize = EWindowSize.Half
    lateinit var closeSmallButton: ImageButton
    var tintBackground = false
        @JvmName("assignTintBackground") set
    fun setTintBackground(value: Boolean) { tintBackground = value }
    var listener: ClickListener
    /**
     * Maps each input to the one group pressed when that input arrives; enrolling the same input
     * again replaces the earlier group.
     */
    var hotKeyButtons: HashMap<GameInput, Group>
    var longPressHotKeyButtons: HashMap<GameInput, Group>
    /**
     * Tint colour whose alpha is further scaled by the window's own alpha in `draw`.
     */
    var backColor = Color(0.1f, 0.1f, 0.1f, 0.75f)
    var centeredTitle: Boolean = false
    var charChangeTable: CharChangeTable

    companion object {
        /**
         * Shared by every window. It is true from the moment `open` passes its checks until its
         * coroutine finishes, and both `open` and `hideTable` return early while it is set.
         */
        var windowBeingAdded: Boolean = false
    }

    /**
     * The tint covers the window's bounds, which span the whole stage once `setFillParent` is
     * applied in `open`. Its alpha is backColor.a × color.a × parentAlpha, so halfway through the
     * fade it is 0.75 × 0.5 × 1 = 0.375. The tint and the border image are drawn before the
     * children, so both sit behind them.
     */
    override fun draw(batch: Batch?, parentAlpha: Float) {
        if (tintBackground) {
            batch?.setColor(backColor.r, backColor.g, backColor.b, backColor.a * color.a * parentAlpha);
            batch?.draw(whiteRegion, x, y, width, height);
            // Resets the batch tint so the border and the children are not drawn with the tint
            // colour.
            batch?.setColor(Color.WHITE);
        }
        if (borderImage != null) {
            // The border is centred horizontally on the window and drawn from the frame's bottom.
            // The width is an Int, so w / 2 truncates, e.g. 301 gives 150.
            val w = borderImage?.width ?: 0;
            batch?.draw(borderImage, x + width / 2 - w / 2, table.y);
        }
        super.draw(batch, parentAlpha)
    }

    /**
     * Adds a 35 px header row spanning two columns, with the title left-aligned and
     * `upperRightTable` on the right with 25 px of right padding.
     */
    fun addNameTableLeft() {
        table.add(upperTable).height(35f).growX().colspan(2).row()
        upperTable.add(nameTable).padRight(10f).grow()
        upperTable.add(upperRightTable).padLeft(10f).padRight(25f)
        nameTable.add(nameLabel).expand().padLeft(15f).left().top()
        nameLabel.label.setAlignment(Align.center)
        nameTable.add(nameRightTable).grow()
    }

    /**
     * Puts the title above `descLabel` in the middle, between `nameLeftTable` and
     * `nameRightTable`, which grow equally to keep it centred.
     */
    fun addNameTableCenter() {
        table.add(upperTable).growX().row()
        if (windowSize == EWindowSize.Half) {
            upperTable.add(nameLeftTable).growX()
            upperTable.add(nameTable).grow()
            nameTable.add(nameLabel).expand().row()
            nameTable.add(descLabel)
            upperTable.add(nameRightTable).growX()
        } else {
            upperTable.add(nameLeftTable).growX()
            upperTable.add(nameTable).grow()
            nameTable.add(nameLabel).expand().row()
            nameTable.add(descLabel)
            upperTable.add(nameRightTable).growX()
        }
        nameLabel.label.setAlignment(Align.center)
    }

    /**
     * Called once from init and again on every `open` after `clearChildren`, so the frame's
     * placement is recomputed each time from the current stage size, size and position.
     */
    fun addTable() {
        when (this.windowSize) {
            // Full-screen title frame of 500×80 placed at the top centre: x = (UI_WIDTH − 500) /
            // 2, y = UI_HEIGHT − 90, i.e. 10 px below the top edge.
            EWindowSize.FillScreen -> if (centeredTitle) {
                val atlas = Global.assets.getTextureAtlas("ui.atlas");
                val region = atlas?.findRegion("title_frame");
                nameTable.background = TextureRegionDrawable(region)
                nameTable.setSize(500f, 80f)
                nameLabel.label.setAlignment(Align.center)
                nameLabel.setCentered()
                nameTable.clearChildren()
                nameTable.add<TitleLabel>(nameLabel).grow()
                nameTable.setPosition((ViewController.UI_WIDTH - 500) / 2f, ViewController.UI_HEIGHT - 80 - 10f)
                add(table).grow()
            } else {
                add(table).grow()
            }
            EWindowSize.Normal -> if (centeredTitle) {
                // Required because `addTable` runs on every open; without it the spacer row and
                // `table` would be added to `tempOuterTable` again.
                tempOuterTable.clear()
                val atlas = Global.assets.getTextureAtlas("ui.atlas");
                val region = atlas?.findRegion("title_frame");
                add(tempOuterTable).size(640f, 360f);
                tempOuterTable.add().height(30f).row();
                tempOuterTable.add(table).grow();
                nameTable.clearChildren()
                nameTable.background = TextureRegionDrawable(region)
                tempOuterTable.addActor(nameTable)
                // A 300 px frame at x = 170 is centred in the 640 px box (170 + 150 = 320). Its
                // top reaches 370, 10 px above the 360 px box.
                nameTable.setSize(300f, 80f)
                nameLabel.label.setAlignment(Align.center)
                nameLabel.setCentered()
                nameTable.add<TitleLabel>(nameLabel).grow()
                nameTable.setPosition(170f, 290f)
            } else {
                add(table).size(640f, 360f)
            }
            EWindowSize.Half -> when (windowPos) {
                EWindowPosition.Center -> add(table).size(320f, 360f).pad(15f)
                // Half frames are 320 px wide. On an 800 px stage, 400 ≥ 360, so a 40 px side
                // margin is added; on a 700 px stage, 350 < 360, so the frame sits against the
                // edge.
                EWindowPosition.Left -> if (Global.ui_stage.getWidth() / 2 >= 360) {
                    add(table).size(320f, 360f).expandX().padLeft(40f).left()
                } else {
                    add(table).size(320f, 360f).expandX().left()
                }
                EWindowPosition.Right -> if (Global.ui_stage.getWidth() / 2 >= 360) {
                    add(table).size(320f, 360f).expandX().padRight(40f).right()
                } else {
                    add(table).size(320f, 360f).expandX().right()
                }
                EWindowPosition.CenterRight -> {
                    // An empty 320×360 cell takes the left half, which pushes the frame into the
                    // right half.
                    add(Table()).size(320f, 360f).expandX().padLeft(15f)
                    add(table).size(320f, 360f).expandX().left().padRight(15f)
                }
            }
            EWindowSize.Small -> when (windowPos) {
                EWindowPosition.Center -> if (setAboveWhenMobile && Settings.deviceType !== DEVICE_TYPE.DESKTOP) {
                    // The frame is top-anchored here, and the 15 px margin is added only when the
                    // stage is taller than the frame plus 30 px.
                    if (Global.ui_stage.getHeight() > table.height + 30f) {
                        add(table).expandY().pad(15f).top()
                    } else {
                        add(table).expandY().top()
                    }
                } else {
                    add(table)
                }
                // Small frames use a strict > 350 test on half the stage width, unlike the ≥ 360
                // test for Half frames.
                EWindowPosition.Left -> if (Global.ui_stage.getWidth() / 2 > 350) {
                    add(table).expandX().pad(15f).left()
                } else {
                    add(table).expandX().left()
                }
                EWindowPosition.Right -> if (Global.ui_stage.getWidth() / 2 > 350) {
                    add(table).expandX().pad(15f).right()
                } else {
                    add(table).expandX().right()
                }
                else -> {}
            }
            else -> {}
        }
    }

    /**
     * The field is cleared before the call, so the callback runs only once, and a callback that
     * reopens this window can set a new `hideAction` without it being wiped.
     */
    fun applyHideAction() {
        val ft = this.hideAction
        this.hideAction = null
        ft?.invoke()
    }

    /**
     * The callback is stored only if `open()` accepts; on refusal, nothing is kept and false is
     * returned.
     */
    open fun open(ftAfterClose: (() -> Unit)?): Boolean {
        if (open()) {
            this.hideAction = ftAfterClose
            return true
        } else {
            return false
        }
    }

    /**
     * The callback runs exactly once on every path: immediately if the condition is false or the
     * open is refused, otherwise after the window later closes. This lets windows be chained.
     */
    fun openIf(condition: Boolean, ftToApplyNext: (() -> Unit)? = null) {
        if (condition) {
            if (!open(ftToApplyNext)) {
                ftToApplyNext?.invoke()
            }
        } else {
            ftToApplyNext?.invoke()
        }
    }

    /**
     * Same as the Boolean overload; the condition lambda is evaluated once.
     */
    fun openIf(condition: () -> Boolean, ftToApplyNext: (() -> Unit)? = null) {
        if (condition()) {
            if (!open(ftToApplyNext)) {
                ftToApplyNext?.invoke()
            }
        } else {
            ftToApplyNext?.invoke()
        }
    }

    /**
     * Returning true means the open was scheduled. The layout, stage insertion and fade happen
     * later in the coroutine, so the window is not yet on the stage when this returns.
     */
    open fun open(): Boolean {
        if (windowBeingAdded) return false;
        if (TutorialManager.isRunning) {
            // While a tutorial runs, it can veto the open unless `ignoreLock` is set.
            if (!ignoreLock && !TutorialManager.onWindowOpen(this)) {
                return false;
            }
        }
        Global.gsm?.onWindowOpened(this);
        windowBeingAdded = true;

        // Captured before the coroutine clears stage focus, so it can be released and then
        // recorded on the window or screen underneath.
        val oldFocusedActor = Global.ui_stage.getFocusedActor()
        Global.vc?.endMousePan()


        KtxAsync.launch(handler) {
            if (oldFocusedActor != null) {
                // Fires a touchUp at the old focused actor's origin, converted to stage
                // coordinates, so the actor gets a release for a press in progress.
                val inputEvent = InputEvent()
                val vec = Vector2()
                oldFocusedActor.localToStageCoordinates(vec)
                inputEvent.setType(InputEvent.Type.touchUp)
                inputEvent.setStageX(vec.x)
                inputEvent.setStageY(vec.y)
                oldFocusedActor.fire(inputEvent)
            }
            delay(30L)
            Global.ui_stage.clearFocusableActors()
            Global.ui_stage.setFocusedActor(null)
            setVisible(true)
            // Rebuilds the children from scratch so `addTable` starts from an empty layout.
            clearChildren()
            addTable();
            // The small close button is detached and re-added to the frame as a free actor, 35 px
            // square on a touch-only HUD and 16 px otherwise; `act` keeps it pinned to the corner.
            closeSmallButton.remove()

            if (Global.isTouchOnlyHUD()) closeSmallButton.setSize(35f, 35f) else closeSmallButton.setSize(
                16f,
                16f
            )
            table.addActor(closeSmallButton)

            // Filling the parent makes the window cover the stage, so the click listener also
            // receives clicks outside the frame, which `autoClose` relies on.
            this@BaseWindow.setFillParent(true)
            center()
            lastFocusedActor = null
            TooltipManager.releaseTooltip();
            if (Global.isVCInitilized()) Global.vc.uiFocus = true

            // Removing and re-adding puts the window above every other stage actor, even if it was
            // already shown; only the info button is then raised above it.
            remove()
            Global.ui_stage.addActor(this@BaseWindow)
            Global.vc.infoButton.toFront()
            table.validate()
            when (windowPos) {
                EWindowPosition.Left -> if (translateStage) Global.vc.translateStage(EWindowPosition.Right)
                EWindowPosition.Right -> if (translateStage) Global.vc.translateStage(EWindowPosition.Left)
                else -> {}
            }
            update();

            val currentScreen = Global.game.screen
            // This runs before the window is pushed onto the stack, so `last()` is still the
            // window underneath. With an empty stack, the old focus is stored on the menu screen
            // instead.
            if (Global.isVCInitilized() && Global.vc.windowStack.isNotEmpty()) Global.vc.windowStack
                .last().lastFocusedActor = oldFocusedActor else if (Global.isVCInitilized() && Global.vc.windowStack.isEmpty()) if (currentScreen is BaseMenuScreen) currentScreen.lastFocusedActor =
                oldFocusedActor

            // The `contains` check keeps a reopened window from appearing twice in the stack.
            if (Global.isVCInitilized() && !Global.vc.windowStack
                    .contains(this@BaseWindow)
            ) Global.vc.windowStack
                .add(this@BaseWindow)

            updateHotkeys();
            addFocusableActors()
            // Alpha starts at 0 so the fade-in action below goes from invisible to 1 over 0.15 s.
            // The tutorial and tip hooks run now and again after the fade.
            color.a = 0f;
            TooltipManager.releaseTooltip()
            if (TutorialManager.isRunning) {
                if (!ignoreLock) {
                    TutorialManager.onWindowAdded(this@BaseWindow)
                    TutorialManager.tutorialTextBox.toFront();
                }
            } else if (InGameTipManager.isRunning) {
                InGameTipManager.onWindowAdded(this@BaseWindow);
                InGameTipManager.setTableToFront();
            }
            if (fadeIn) {
                addAction(Actions.fadeIn(0.15f) then ExtActions.execute {
                    afterFadeIn()
                    TooltipManager.releaseTooltip()
                    if (TutorialManager.isRunning) {
                        if (!ignoreLock) {
                            TutorialManager.onWindowAdded(this@BaseWindow)
                            TutorialManager.tutorialTextBox.toFront();
                        }
                    } else if (InGameTipManager.isRunning) {
                        InGameTipManager.onWindowAdded(this@BaseWindow);
                        InGameTipManager.setTableToFront();
                    }
                })

                // The HUD control buttons are hidden while any window is open; `hideTable` shows
                // them again once the stack is empty.
                Global.hud?.controlButtons?.setVisible(false)
                Global.hud?.kmTableControlButtons?.setVisible(false)

                delay(10L)
            } else {
                color.a = 1f;
                afterFadeIn()
                TooltipManager.releaseTooltip()
                if (TutorialManager.isRunning) {
                    if (!ignoreLock) {
                        TutorialManager.onWindowAdded(this@BaseWindow)
                        TutorialManager.tutorialTextBox.toFront();
                    }
                } else if (InGameTipManager.isRunning) {
                    InGameTipManager.onWindowAdded(this@BaseWindow);
                    InGameTipManager.setTableToFront();
                }

                Global.hud?.controlButtons?.setVisible(false)
                Global.hud?.kmTableControlButtons?.setVisible(false)
            }
            showResourceIfNeeded();
            // Focus goes to `firstFocuseActor` only when a controller is in use, the window is not
            // a `UnitInfoWindow` and the analogue cursor is hidden.
            if (firstFocuseActor != null && ViewController.useController && this@BaseWindow !is UnitInfoWindow && !Global.vc.analogueMouseCursor
                    .isVisible
            ) {
                Global.ui_stage.setFocusedActor(firstFocuseActor)
            }
            // Releasing the flag here is what allows `hideTable` and other `open` calls to proceed
            // again.
            windowBeingAdded = false
        }
        return true;
    }

    /**
     * When this window overlaps the HUD resource area, the HUD's resource table is moved into the
     * frame's top-left corner with a 3 px inset. Otherwise it is removed from wherever it is.
     */
    fun showResourceIfNeeded() {
        val windowResourceTable = Global.hud?.windowResourceTable
        if (showResources && isWindowHideResources()) {
            table.addActor(windowResourceTable)
            if (windowResourceTable != null) {
                windowResourceTable.setPosition(3f, table.height - windowResourceTable.height - 3f);
            }
        } else {
            windowResourceTable?.remove()
        }
    }

    open fun updateResources() {

    }

    /**
     * A window multiplier of 0 always counts as overlapping. Otherwise the free height is
     * UI_HEIGHT − 360 − the HUD info height, which is skipped for Handheld. The window overlaps
     * when half of that plus 1 is within the HUD margin. For example, a 480 px height and a 40 px
     * info height give 80; 80 / 2 + 1 = 41 ≤ 45 on Desktop (true) but > 35 on Mobile (false).
     */
    fun isWindowHideResources(): Boolean {
        if (Settings.setting?.window_multiplier == 0) return true;
        val hudMargin = when (Settings.setting?.hudType) {
            SettingsElts.EHUDType.Handheld -> 20f
            SettingsElts.EHUDType.Mobile, null -> 35f
            SettingsElts.EHUDType.Tablet, SettingsElts.EHUDType.Desktop -> 45f
        }
        val elbowRoom = ViewController.UI_HEIGHT - 360 - if (Settings.setting?.hudType === SettingsElts.EHUDType.Handheld) 0f else (Global.hud?.infoHeightL ?: 0f)

        return elbowRoom / 2 + 1 <= hudMargin
    }

    open fun afterFadeIn() {}

    /**
     * Refreshes every registered hotkey glyph. The tips show select plus cancel when a close
     * button is visible, and select only otherwise. The tips table is then packed before it is
     * positioned, because its position uses its own size.
     */
    open fun updateHotkeys() {
        closeButton.updateHotKey()
        closeSmallButton.updateHotKey()
        hotKeyInfoTable.updateHotKey()
        for ((key, value) in hotKeyButtons) value.updateHotKey()
        for ((key, value) in longPressHotKeyButtons) value.updateHotKey()
        prevLabel.updateHotKey()
        nextLabel.updateHotKey()
        if (closeButton.isVisible || closeSmallButton.isVisible) setHotKeyTips() else setHotKeyTips(
            ButtonInfoTable.menuSelectLabel
        )
        if (showHotKeyInfo) table.addActor(hotKeyInfoTable)
        hotKeyInfoTable.pack()
        setHotKeyInfoTablePosition()
    }

    /**
     * With a header row, the tips hang below its right end, 5 px in and shifted by
     * `hotKeyInfoTableY`. Without one, they sit at the frame's top right, 24 px from the right and
     * 2 px from the top.
     */
    fun setHotKeyInfoTablePosition() {
        if (upperTable.hasParent()) hotKeyInfoTable.setPosition(
            upperTable.getX() + upperTable.width - hotKeyInfoTable.width - 5,
            upperTable.getY() - hotKeyInfoTable.height + hotKeyInfoTableY
        )
        else hotKeyInfoTable.setPosition(
            table.width - hotKeyInfoTable.width - 24f,
            table.height - hotKeyInfoTable.height - 2f
        )
    }

    open fun setHotKeyTips() {
        hotKeyInfoTable.setHotKeyTips(ButtonInfoTable.menuSelectLabel, ButtonInfoTable.menuCancelLabel)
    }

    open fun setHotKeyTips(vararg labels: HotKeyLabel) {
        hotKeyInfoTable.setHotKeyTips(*labels)
    }

    /**
     * Both positions depend on the frame's final size, so they are recomputed after every layout
     * pass.
     */
    override fun validate() {
        super.validate()
        setHotKeyInfoTablePosition()
        updateButtonTabTablePosition()
    }

    /**
     * The close button is re-pinned every frame 6 px inside the frame's top-right corner; a 320 px
     * frame with a 16 px button puts it at x = 298.
     */
    override fun act(delta: Float) {
        super.act(delta)
        closeSmallButton.setPosition(
            table.width - closeSmallButton.width - 6,
            table.height - closeSmallButton.height - 6
        )
    }

    override fun layout() {
        super.layout()
    }

    /**
     * Order matters: `closeSmallButton` and `closeButton` must both exist before `hotKeyToClose`
     * goes through its setter, and any `TintedTable` swap must happen before `table` is configured
     * and placed by `addTable`.
     */
    init {
        val region =
            (Global.assets.viewUnitsMap.get("hp_region") as TextureRegionViewUnit).region!!;
        this.whiteRegion = region

        closeButton = TextButton(I18NManager.getBundle("close"), Global.assets.uiSkin)
        val buttonStyle = ImageButton.ImageButtonStyle()
        buttonStyle.imageUp =
            TextureRegionDrawable(Global.assets.getIcon("button_exit"))
        buttonStyle.imageDown =
            TextureRegionDrawable(Global.assets.getIcon("button_exit_down"))

        buttonStyle.imageOver =
            TextureRegionDrawable(Global.assets.getIcon("button_exit_down"))
        closeSmallButton = ImageButton(buttonStyle)
        // With the image untouchable, touches land on the button itself and reach its handler.
        closeSmallButton.image.touchable = Touchable.disabled

        table = Table(Global.assets.uiSkin)
        closeSmallButton.onTouchDown(false, true){
            if (!this@BaseWindow.lockInput){
                this@BaseWindow.hideTable()
            }
            return@onTouchDown false
        }

        // With `clickToClose`, any click closes the window. Otherwise, a click inside the visible
        // frame is ignored, and a click outside closes it only when `autoClose` is set. The click
        // coordinates are in this actor's space, which is also the space the child frame's x and y
        // are measured in.
        listener = object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                if (this@BaseWindow.clickToClose) {
                    this@BaseWindow.hideTable()
                    return
                }
                if (this@BaseWindow.centeredTitle && this@BaseWindow.windowSize == EWindowSize.Normal) {
                    if (tempOuterTable.x < x && x < tempOuterTable.x + tempOuterTable.width && tempOuterTable.y < y && y < tempOuterTable.y + tempOuterTable.height);
                    else if (this@BaseWindow.autoClose) {
                        this@BaseWindow.hideTable()
                    }
                } else {
                    if (table.x < x && x < table.x + table.width && table.y < y && y < table.y + table.height);
                    else if (this@BaseWindow.autoClose) {
                        this@BaseWindow.hideTable()
                    }
                }
            }

            // Every key press is forwarded to `onKeyDown` and reported as handled.
            override fun keyDown(event: InputEvent, keycode: Int): Boolean {
                onKeyDown(keycode)
                return true
            }

            override fun enter(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
            }

            override fun exit(event: InputEvent, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
            }
        }
        hotKeyButtons = HashMap()
        longPressHotKeyButtons = HashMap()
        // The tinted table replaces the frame before `center`, `touchable` and the background are
        // applied, so those settings land on the replacement.
        if (transparenTable) {
            val tbl = TintedTable()
            tbl.drawOutline = true
            tbl.bckColor = Color(0.1f, 0.1f, 0.2f, 0.6f)
            table = tbl
        }
        this.windowPos = windowPos
        this.windowSize = windowSize
        this.centeredTitle = centeredTitle
        table.center()
        table.touchable = Touchable.enabled
        this.touchable = Touchable.enabled

        this.hotKeyToClose = hotKeyToClose

        closeButton.label.touchable = Touchable.disabled
        closeButton.onTouchDown {
            // Unlike the small button, this one also checks its own touchable state before
            // closing.
            if (!this@BaseWindow.lockInput && closeButton.touchable == Touchable.enabled){
                this@BaseWindow.hideTable()
            }
            return@onTouchDown false
        }

        this.addListener(listener)
        addTable()
        // Without a border image, the frame gets the outer background unless it is transparent.
        // With one, the texture is drawn in `draw` instead.
        if (borderImageName == null) {
            if (!transparenTable) {
                table.background = Global.assets.outerBackGround
            }
        } else {
            this.borderImage = Texture(borderImageName)
        }
        
        // Initialize character change table
        charChangeTable = CharChangeTable(this)
        
        // Enroll unit change hotkeys
        enrollHotKey(GameInput.MENU_PREV_CHAR, charChangeTable.prevButton)
        // The previous/next character buttons of `charChangeTable` are bound to the
        // character-switch inputs, with the next glyph outside the bottom-right corner.
        enrollHotKey(GameInput.MENU_NEXT_CHAR, charChangeTable.nextButton, HotKeyActor.EKeyPosition.BOTTOM_RIGHT_OUT)
    }

    /**
     * When true, the listener closes the window on any click, inside or outside the frame.
     */
    var clickToClose: Boolean = false
        @JvmName("assignClickToClose") set
    fun setClickToClose(value: Boolean) { clickToClose = value }

    /**
     * Refused while any window is mid-open, or when a running tutorial vetoes the close unless
     * `ignoreLock` is set.
     */
    open fun hideTable() {
        if (windowBeingAdded) return;
        if (TutorialManager.isRunning) {
            if (!ignoreLock && !TutorialManager.onWindowClosed(this)) return;
        }
        if (InputManager.inGame) {
            Global.vc.hideActionIcon();
            Global.gsm?.onWindowClosed(this);
        }
        this.lastFocusedActor = null
        Global.apiManager?.isOnScreenKeyboardShown = false;
        // The window leaves the stage and the stack before the window underneath is restored, so
        // `last()` refers to that window.
        this.remove()
        Global.hud?.windowResourceTable?.remove();
        this.isVisible = false
        if (Global.isVCInitilized()) Global.vc.windowStack.remove(this)
        TooltipManager.releaseTooltip();
        if (Global.isVCInitilized()) {
            // The window now on top gets its resources, focusables and hotkeys back, and its
            // stored focus is reapplied when a controller is in use.
            if (Global.vc.windowStack.isNotEmpty()) {
                val lastWindow = Global.vc.windowStack.last()
                lastWindow.showResourceIfNeeded()
                lastWindow.addFocusableActors()
                lastWindow.updateHotkeys()
                val lastfocused = lastWindow.lastFocusedActor
                if (lastfocused != null && ViewController.useController) Global.ui_stage.setFocusedActor(
                    lastfocused
                )
            } else {
                // With no window left, the stage offset and HUD buttons are restored. A menu
                // screen then gets its focusables, focus and hotkeys back; outside Tutorial and
                // Skirmish modes, the environment is saved when `currentState` passes
                // `equalsAmong` for the choose-ability or town state.
                if (translateStage) Global.vc.restoreStagePosition()
                Global.hud?.controlButtons?.setVisible(true)
                Global.hud?.kmTableControlButtons?.setVisible(true)
                val cs = Global.game.getScreen()
                if (cs is BaseMenuScreen) {
                    cs.setFocusableActors()
                    if (cs.lastFocusedActor != null && ViewController.useController) Global.ui_stage.setFocusedActor(
                        cs.lastFocusedActor
                    )
                    cs.updateHotKeys()
                } else if (Global.gameMode !== Environment.EGameMode.Tutorial && Global.gameMode !== Environment.EGameMode.Skirmish && Global.gsm?.currentState.equalsAmong(
                        ChooseAbilityState,
                        TownState
                    )
                ) {
                    SaveManager.saveEnv(Global.mc)
                }
            }
            TutorialManager.onViewChanged()
        }
        // `hideAction` runs after the window has left the stage and the stack, so it can open
        // another window; `clearWindow` runs last.
        onWindowClosed()
        applyHideAction()
        clearWindow()
    }

    /**
     * Cancel first dismisses an open tooltip. If the window cannot close by hotkey and has no
     * close button attached, cancel instead presses any group enrolled for it. Otherwise, the
     * focused actor decides: a text field with keyboard focus keeps it, an open select-box list
     * closes, a slider is deselected, and anything else closes the window; a select box with no
     * open list also closes it unless this is a `KeyButtonSelectedWindow`.
     */
    open fun onInputReceived(input: GameInput) {
        if (ignoreHotkey) return
        if (!lockInput && !InputManager.lockInput) {
            if (input == GameInput.MENU_CANCEL) {
                if (TooltipManager.tooltipOccur) TooltipManager.releaseTooltip() else if (!hotKeyToClose && !closeButton.hasParent()) {
                    hotKeyButtons.getOrNull(input)?.also {
                        it.pressButton(true)
                    }
                    longPressHotKeyButtons.getOrNull(input)?.also {
                        it.pressButton()
                    }
                } else {
                    val currentActor = Global.ui_stage.getFocusedActor()
                    if ((currentActor is ControllerTextField && currentActor.hasKeyboardFocus())) {
                    } else if ((currentActor is ControllerSelectBox<*>)) {
                        if (currentActor.getSelectBoxList().hasParent()) {
                            currentActor.hideList()
                            return
                        }
                        if (this !is KeyButtonSelectedWindow) hideTable()
                    } else if ((currentActor is MyControllerSlider)) {
                        currentActor.deSelect()
                    } else hideTable()
                }
            } else if (input.isUnitSelectInput()) {
                // Unit-select inputs switch the character through `charChangeTable` by index
                // instead of pressing a button.
                charChangeTable.setUnit(input.toIndex())
            } else {
                // Any other input presses the group enrolled for it in either map; an input with
                // nothing enrolled does nothing.
                hotKeyButtons.getOrNull(input)?.also {
                    it.pressButton(true)
                }
                longPressHotKeyButtons.getOrNull(input)?.also {
                    it.pressButton()
                }
            }
        }
    }

    fun addFocusableActor(a: Actor?) {
        Global.ui_stage.addFocusableActor(a)
    }

    fun removeFocusableActor(a: Actor?) {
        Global.ui_stage.removeFocusableActor(a)
    }

    fun setFocusedActor(a: Actor?) {
        Global.ui_stage.setFocusedActor(a)
    }
    val focusedActor: Actor? get() = Global.ui_stage.focusedActor

    /**
     * Uses the given actor if it is shown; otherwise, or when none is given, it uses the first
     * shown focusable actor on the stage, or null if there is none. The assignment goes through
     * the setter, so it also clears focus on all focusables.
     */
    fun setFirstFocusedActor(actor: Actor? = null) {
        actor?.let {
            if (it.isShown()) firstFocuseActor = it
            else firstFocuseActor = Global.ui_stage.focusableActors?.filter { it.isShown() }?.getOrNull(0)
        } ?: run {
            firstFocuseActor = Global.ui_stage.focusableActors?.filter { it.isShown() }?.getOrNull(0)
        }
    }

    /**
     * Clears the stage's focusable list. The base window adds only `closeButton`, and only when it
     * is attached, so overrides build the full list.
     */
    open fun addFocusableActors() {
        Global.ui_stage.clearFocusableActors()
        if (closeButton.hasParent()) addFocusableActor(closeButton)
    }

    open fun clearWindow() {}

    /**
     * Rebuilds the tint region and a fresh small close button whose visibility follows
     * `hotKeyToClose`. The new button is not attached here; the next `open` adds it to the frame.
     */
    open fun assignResources() {
        val region =
            (Global.assets.viewUnitsMap.get("hp_region") as TextureRegionViewUnit).region!!;
        this.whiteRegion = region
        val buttonStyle = ImageButton.ImageButtonStyle()
        buttonStyle.imageUp =
            TextureRegionDrawable(Global.assets.getIcon("button_exit"))
        buttonStyle.imageDown =
            TextureRegionDrawable(Global.assets.getIcon("button_exit_down"))
        buttonStyle.imageOver =
            TextureRegionDrawable(Global.assets.getIcon("button_exit_down"))
        val button = ImageButton(buttonStyle)
        button.onTouchDown {
            if (!this@BaseWindow.lockInput){
                this@BaseWindow.hideTable()
            }
            return@onTouchDown false
        }
        button.isVisible = hotKeyToClose
        closeSmallButton.remove()
        closeSmallButton = button
    }

    open fun update() {}

    open fun onKeyDown(keycode: Int) {}

    @Throws(FileNotFoundException::class)
    open fun onWindowClosed() {}

    /**
     * The row is packed first because its position uses its own size: it sits 40 px in from the
     * frame's right edge at the top, shifted by `buttonTabTableY`. The prev label sits just left
     * of the row and the next label 6 px past its right end.
     */
    fun updateButtonTabTablePosition() {
        buttonTabTable.pack();
        buttonTabTable.setPosition(
            table.width - buttonTabTable.width - 40f,
            table.height - buttonTabTable.height + buttonTabTableY
        )
        prevLabel.setPosition(-6f, 8f)
        nextLabel.setPosition(buttonTabTable.width + 6f, 8f)
    }

    /**
     * Draws the input's glyph on the group at `pos` (bottom-left outside by default) and makes the
     * group the target of that input, replacing any earlier one.
     */
    fun enrollHotKey(
        input: GameInput,
        g: Group,
        pos: HotKeyActor.EKeyPosition = HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT
    ) {
        g.setHotKey(input, pos)
        this.hotKeyButtons[input] = g
    }

    /**
     * Same as `enrollHotKey`, but the glyph is set up for a long press, and `onInputReceived`
     * presses these groups through `pressButton()` without the `true` argument.
     */
    fun enrollLongPressHotKey(
        input: GameInput,
        g: Group,
        pos: HotKeyActor.EKeyPosition = HotKeyActor.EKeyPosition.BOTTOM_LEFT_OUT
    ) {
        g.setHotKey(input, pos, true)
        this.longPressHotKeyButtons[input] = g
    }
}
