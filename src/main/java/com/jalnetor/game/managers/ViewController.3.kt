package com.jalnetor.game.managers

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.TargetComputer.PathComputer
import com.jalnetor.game.TargetComputer.PathComputer.EIconType
import com.jalnetor.game.UI.ButtonInfoTable
import com.jalnetor.game.UI.ScreenDimmer
import com.jalnetor.game.UI.myControllerUtils.MyControllerMenuStage
import com.jalnetor.game.UI.myControllerUtils.MyStage
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.ZOOM_AMOUNT
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.MouseButtons
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.ActorView
import com.jalnetor.game.view.FloorView
import com.jalnetor.game.view.RoomView
import com.jalnetor.game.view.UnitView
import com.jalnetor.game.view.ViewUnitActor
import kotlinx.coroutines.delay
import ktx.actors.then

class ViewController {
    /**
     * Overridden to draw nothing, so the normal stage pass skips this group; its children are
     * drawn only when drawUI is called.
     */
    class CharUIGroup : Group() {
        override fun draw(batch: Batch, parentAlpha: Float) {}
        /**
         * Draws the children through Group.draw, bypassing the empty override above.
         */
        fun drawUI(batch: Batch, parentAlpha: Float) {
            super.draw(batch, parentAlpha)
        }
    }

    lateinit var screenDimmer: ScreenDimmer
    lateinit var stickCursor: ViewUnitActor
    lateinit var analogueMouseCursor: ViewUnitActor
    val actionIndicator: ViewUnitActor
    val panIndicator: ViewUnitActor

    var hideFloorCursor = false

    /**
     * Bobs 3 units up and back down over 0.6 s, so the net drift per cycle is zero.
     */
    fun addMoveActionToActionIndicator() = actionIndicator.addAction(Actions.forever(

        Actions.moveBy(0f, 3f, 0.3f).then(
            Actions.moveBy(0f, -3f, 0.3f)))
    )

    fun hideActionIcon() {
        actionIndicator.isVisible = false
    }

    fun removeActionIcon() {
        actionIndicator.remove()
    }

    /**
     * Only unit models get an icon; any other model, or null, leaves the indicator unchanged.
     */
    fun setActionIcon(model: Model?) {
        when (model) {
            is UnitModel -> {
                // The unit's own icon type wins; the activation icon type is the fallback.
                setActionIcon(model, model.iconType ?: model.activationIconType)
            }

            else -> {
            }
        }
    }

    fun setActionIcon(model: Model, iconType: PathComputer.EIconType?) {
        actionIndicator.isVisible = true
        var icon = ""
        var y = 26f
        when (iconType) {
            EIconType.SPEECH -> {
                icon = "speach_bubble_icon"
            }

            EIconType.EVENT -> {
                icon = "event_icon"
            }

            EIconType.OPERATE -> {
                icon = "operate"
            }

            EIconType.CARD -> {
                icon = "icon_card"
            }

            EIconType.SELECT -> {
                icon = "select_icon"
                y = -3f
            }

            EIconType.INVENTORY -> {
                icon = "inven_icon"
                y = -3f
            }

            EIconType.PIE -> {
                icon = "pie_icon"
                y = -3f
            }

            EIconType.PICKUP -> {
                icon = "pickup_icon"
                y = 32f
            }

            EIconType.ATTACK -> {
                icon = "attack_icon2"
                y = -3f
            }

            EIconType.MOVE -> {
                icon = "move_icon"
                y = 0f
            }

            EIconType.TES -> {
                icon = "tes_icon"
            }

            EIconType.SET -> {
                icon = "set_icon"
            }

            EIconType.EXCHANGE -> {
                icon = "exchange_icon"
            }

            EIconType.ENTANGLE_ESCAPE -> {
                icon = "cut_entangle"
                y = 0f
            }

            EIconType.ENTANGLE_ESCAPE_POPUP -> {
                icon = "empty"
            }

            EIconType.ENTANGLE_DIE -> {
                icon = "skull_icon"
            }

            EIconType.ENTANGLE_IMMUNE -> {
                icon = "immune_icon"
            }

            EIconType.ENTANGLE_INFO -> {
                icon = "info_icon"
                y = -3f
            }

            EIconType.SHOP_SKILL -> {
                icon = "icon_skill_shop"
            }

            EIconType.SHOP_SPELL -> {
                icon = "icon_spell_shop"
            }

            EIconType.SHOP_BLACKSMITH -> {
                icon = "icon_shop"
            }

            EIconType.UPGRADE_SKILL -> {
                icon = "icon_skill_upgrade"
            }

            EIconType.UPGRADE_BLACKSMITH -> {
                icon = "icon_weapon_upgrade"
            }

            EIconType.CONSTRUCT -> {
                icon = "construct_icon"
                y = 10f
            }

            EIconType.NEXT_MAP -> {
                icon = "arrow_next_level"
            }

            EIconType.MOVE_OUT_OF_AREA -> {
                icon = "arrow_outlined_move"
            }

            EIconType.EXIT -> {
                icon = "arrow_exit"
            }

            else -> {
                icon = "empty"
            }
        }

        val vu = Global.assets.viewUnitsMap[icon]
        // An unknown icon name keeps the previous view unit; "empty" is always applied, even when
        // the map has no entry and vu is null.
        if (vu != null || icon == "empty") {
            actionIndicator.vu = vu
        }

        val av = (model.view as? ActorView)
        val f = av as? FloorView
        if (av != null) {
            actionIndicator.x = av.x
            // Floors are placed from their top surface; other actors from their top edge. For
            // example, an actor at y=100 with screenHeight 40 and the default offset 26 puts the
            // icon at 166.
            actionIndicator.y = if (f != null) f.topPosition + f.logicalY + y
                                else            (av.y + av.screenHeight + y)
            // Clears the previous bob before starting a new one; otherwise the forever actions
            // would stack and add their movement on top of the freshly set y.
            actionIndicator.clearActions()
            addMoveActionToActionIndicator()

            actionIndicator.toFront()
        }
    }

    var currentRoomView: RoomView? = null

    var elapsedTime = 0f
    var elapsedTime2 = 0f

    var drawForVisiblity = false

    internal lateinit var camera: OrthographicCamera // current camera
    internal lateinit var stage: MyStage
    lateinit var stageFrame: Table

    fun getStageToScreenCoord(coord: Vector2) = stage.stageToScreenCoordinates(coord)

    fun getUIStageToScreenCoord(coord: Vector2) = ui_stage.stageToScreenCoordinates(coord)

    /**
     * Converts through screen coordinates; libGDX writes the result into the passed vector.
     */
    fun getStageToUIStageCoord(coord: Vector2) =
        ui_stage.screenToStageCoordinates(stage.stageToScreenCoordinates(coord))

    fun getUIStageToStageCoord(coord: Vector2) =
        stage.screenToStageCoordinates(ui_stage.stageToScreenCoordinates(coord))

    /**
     * Stage position of the actor's local origin, its bottom-left corner.
     */
    fun getStageLocation(actor: Actor): Vector2 = actor.localToStageCoordinates(Vector2(0f, 0f))

    lateinit var origin: Vector3
    var zoomYMod = 0f
    var panX = 0f
    var panY = 0f
    var panning = false
    var zooming = false
    var rotating = false
    var modelBefore: Model? = null

    lateinit var cancelActor: Group
    internal lateinit var ui_stage: MyControllerMenuStage
    val windowStack = ArrayList<BaseWindow>()

    /**
     * The top window is the last element; null when the stack is empty.
     */
    val lastWindow: BaseWindow?
        get() = if (windowStack.size > 0) windowStack[windowStack.size - 1] else null

    // Moves an already open window to the top of the stack
    fun pullWindow(window: BaseWindow) {
        // A window not in the stack is left out; nothing is added.
        if (windowStack.contains(window)) {
            windowStack.remove(window)
            windowStack.add(window)
        }
    }

    fun closeAllWindows() {
        // Walks from the top down; getOrNull returns null rather than throwing if the list has
        // shrunk by then.
        for (i in windowStack.size - 1 downTo 0) {
            windowStack.getOrNull(i)?.hideTable()
        }
    }

    // Closes the windows one after another, topmost first
    suspend fun suspendCloseAllWindows() {
        for (i in windowStack.size - 1 downTo 0) {
            val window = windowStack.getOrNull(i)
            if (window != null) {
                // Each window waits 120 ms before closing, so three windows take about 360 ms.
                delay(120L)
                window.hideTable()
            }
        }
    }

    internal var cameraPositionReserve: Vector3? = null
    internal var zoomReserve = 0f

    internal lateinit var charUIGroup: CharUIGroup
    internal lateinit var hitUIGroup: Group

    lateinit var key: GameInput
    var keyProcessed = false
    var clickProcessed = false

    var selectedChar: UnitView? = null

    companion object {
        private var mouseX = 0f
        private var mouseY = 0f
        private var width = 0
    }


    var uiFocus = false
        set(value) {
            // Parsed as (!field) == value, so this is true only when the new value differs from
            // the old one; hotkeys are refreshed only on a real change.
            val change = !field == value
            field = value
            if (change) {
                ButtonInfoTable.updateHotKeys()
                Global.hud?.updateHotKeys()
            }
        }

    fun toggleMousePan() {
        // Mouse panning is blocked while cm runs with centerEnemy enabled.
        if (Global.cm.cmRunning && Settings.setting?.centerEnemy == true) return
        if (mousePanning)
            endMousePan()
        else
            startMousePan()
    }

    var mousePanning = false
    fun startMousePan() {
        if (!mousePanning) {
            ui_stage.addActor(panIndicator)
            panIndicator.setPosition(ui_stage.width / 2, ui_stage.height / 2)
            panIndicator.isVisible = true
            InputManager.hideMouseCursor()
            panIndicator.toFront()
            mousePanning = true
            Global.hud?.isVisible=false
            TooltipManager.releaseTooltip()
            // Baseline for the first panMouse delta.
            mouseXStore = Gdx.input.x
            mouseYStore = Gdx.input.y
        }
    }

    fun endMousePan() {
        if (mousePanning) {
            panIndicator.remove()
            panIndicator.isVisible = false
            InputManager.showMouseCursor()
            mousePanning = false
            Global.hud?.isVisible=true
            // Snaps the camera back after free panning.
            matchScreenPixelPerfect()
        }
    }

    var mouseXStore = 0
    var mouseYStore = 0

    /**
     * Maps a mouse button press to the game input stored in [key]
     */
    fun processMouseInput(
        screenX: Int,
        screenY: Int,
        pointer: Int,
        button: Int
    ): Boolean {
        // Only the first press is handled while keyProcessed is true; it is set even when false is
        // returned.
        if (!keyProcessed) {
            keyProcessed = true
            if (button == Input.Buttons.LEFT) {
                // In game without UI focus, a mapped left button wins and SELECT is the fallback;
                // otherwise it becomes a menu select and the press position is kept.
                return if (InputManager.inGame &&  !uiFocus) {
                    val key: GameInput? = InputManager.keyMapping.getKey(MouseButtons.LMB.v)
                    if (key != null) {
                        this.key=key
                        true
                    }
                    else {
                        this.key = GameInput.SELECT
                        true
                    }
                } else {
                    key = GameInput.MENU_SELECT
                    mouseX = screenX.toFloat()
                    mouseY = screenY.toFloat()
                    true
                }
            } else if (button == Input.Buttons.RIGHT) {
                return if (InputManager.inGame &&  !uiFocus) {
                    val key: GameInput? = InputManager.keyMapping.getKey(MouseButtons.RMB.v)
                    if (key != null) {
                        this.key=key
                        true
                    }
                    else {
                        this.key = GameInput.CANCEL
                        true
                    }
                } else {
                    key = GameInput.MENU_CANCEL
                    false
                }
            } else if (button == Input.Buttons.MIDDLE) {
                // Middle, back and forward buttons have no fallback: when unmapped, key is left
                // unchanged and false is returned.
                val key: GameInput? = InputManager.keyMapping.getKey(MouseButtons.MMB.v)
                if (key!=null) {
                    this.key=key
                    return true
                }
                return false
            } else if (button == Input.Buttons.BACK) {
                val key: GameInput? = InputManager.keyMapping.getKey(MouseButtons.BMB.v)
                if (key!=null) {
                    this.key=key
                    return true
                }
                return false
            } else if (button == Input.Buttons.FORWARD) {
                val key: GameInput? = InputManager.keyMapping.getKey(MouseButtons.FMB.v)
                if (key!=null) {
                    this.key = key
                    return true
                }
                return false
            }
        }
        return false
    }

    fun panMouse(sensitivity: Float=1f) {
        val x = Gdx.input.x
        val y = Gdx.input.y
        // Delta from the last sample, scaled by the zoom factor and falling back to 1. For
        // example, moving 10 px right and 4 px down at zoom 1.5 gives pan(15, -6).
        val dX = x - mouseXStore
        val dY = y - mouseYStore
        val zoom = ZOOM_AMOUNT.getAmount(Settings.setting?.zoom ?: 1)?.v ?: 1f
        // Screen y grows downward, so dY is negated.
        pan(dX*zoom, -dY*zoom)
        // Resets the baseline so the next call pans only by new movement.
        mouseXStore = x
        mouseYStore = y
    }

}
