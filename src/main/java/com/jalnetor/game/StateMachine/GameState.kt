package com.jalnetor.game.StateMachine

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.view.UnitView

/**
 * Base state. Each hook defaults to doing nothing or returning false, so a subclass overrides only
 * what it handles.
 */
abstract class GameState {
    /** Set during init(). */
    lateinit var gsm: GameStateMachine

    open var saving: Boolean = false
    open var stateName: String = ""

    open fun init(gsm: GameStateMachine) {
        this.gsm = gsm
    }

    /**
     * Clears the held key, the action icon and the button hints so none of them carries into the
     * next state.
     */
    open fun exit() {
        Global.vc.key = GameInput.NONE
        Global.vc.hideActionIcon()
        Global.hud?.buttonInfos?.clear()
    }
    /**
     * Called when the tile under the cursor changes.
     * @param before  tile that was highlighted before
     * @param after  tile that is highlighted now
     */
    open fun onCursorOnTileChanged(before: Model?, after: Model?) {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "Highlighted tile: $before -> $after")
        }

        // The timer restarts whenever the highlighted tile changes.
        Global.vc.elapsedTime2 = 0.0f

        Global.vc.hideActionIcon()
        // Every state records the new tile in ChooseAbilityState.floorBefore.
        ChooseAbilityState.floorBefore = after
    }
    /** Calls onCursorOnTileChanged() with the tile under the cursor as both parameters. */
    open fun resetOnCursorUI() {
        // With no floor under the cursor, both arguments are null.
        val onCursor = Global.vc.floorOnCursor
        val model = onCursor?.model
        onCursorOnTileChanged(model, model)
    }
    /** Called at the end of each cycle. */
    open fun onCycleDone() {
        if (Gdx.app.logLevel >= Application.LOG_DEBUG) {
            Gdx.app.debug("DEBUG", "State Machine: on Cycle Done ($stateName)")
        }
    }
    /** Called when a button is released. */
    open fun onButtonUp(input: GameInput): Boolean {
        return false
    }
    open fun onCameraMoved() {}
    /** Called when an input is received. */
    open fun onInputReceived(input: GameInput): Boolean {
        return false
    }
    /** Called when a window is opened. */
    open fun onWindowOpened(window: BaseWindow) {}
    /** Called when a window is closed. */
    open fun onWindowClosed(window: BaseWindow) {}
    open fun update() {}
    open fun reInit() {}
    open fun setHotKeyLabels() {}

    companion object {
        @Transient
        var transparentList = ArrayList<UnitView>()
        /**
         * Restores every view made transparent and empties the list.
         */
        fun clearTransparency() {
            for (unit in transparentList) {
                unit.transparent = false
            }
            transparentList.clear()
        }
        fun makeTransparentNearCursor(floor: FloorModel) {
            // Earlier transparency is cleared first, so only unit views on floors that
            // getFloorsNear returns for range 2 around the cursor floor stay transparent.
            clearTransparency()
            val x = floor.xx
            val y = floor.yy
            val arr = Global.mc.currentRoom?.getFloorsNear(x, y, 2, true)
            if (arr != null) {
                for (f in arr) {

                    // Only unit views are made transparent
                    val v = f.content?.view
                    if (v is UnitView) {
                        transparentList.add(v)
                        v.transparent = true
                    }
                }
            }
        }
        /** Re-initialises PrepareBattleState and RoomInitState. */
        fun reInit() {
            PrepareBattleState.reInit()
            RoomInitState.reInit()
        }
    }
}
