/*
 * Holds the active game state and forwards input, cursor, camera, window, undo and cycle events to
 * it. Assigning currentState runs a fixed sequence: the tutorial may veto the change, the old
 * state exits, the field is replaced, ChooseAbilityState.floorBefore is cleared and the new
 * state's init receives this machine. Because init runs inside the setter, a state can assign
 * currentState from its own init, which nests a second transition. Cursor-tile changes and
 * finished cycles are also passed to TutorialManager while it runs.
 */
package com.jalnetor.game.StateMachine

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.jalnetor.game.Global
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.model.Model

class GameStateMachine {
    var debug = false
        private set

    var currentState: GameState? = null
        set(value) {
            if(TutorialManager.isRunning) {
                // While the tutorial runs, a false result cancels the change completely: the old
                // state is not exited and stays current.
                if(!TutorialManager.onStateChanged(value))
                    return
            }
            // The outgoing state exits before the field is replaced; with no previous state, exit
            // is skipped.
            field?.exit()
            field = value

            if(debug) {
                if (Gdx.app.logLevel >= Application.LOG_DEBUG)
                    Gdx.app.debug("DEBUG", "State changed to :" + field?.stateName)
            }
            ChooseAbilityState.floorBefore = null

            // init runs last, so a state that assigns currentState inside init overrides this
            // assignment.
            field?.init(this)
        }

    fun init() {

    }

    fun onInputReceived(input: GameInput): Boolean {
        if(debug && Gdx.app.logLevel >= Application.LOG_DEBUG)
            Gdx.app.debug("DEBUG", (currentState?.stateName?:"Null") + " input received")


        if(Global.cm.cmRunning) {
            // While commands are running, END always fast-forwards and SELECT does so unless the
            // HUD is touch-only; the input still reaches the state afterwards.
            if(!Global.isTouchOnlyHUD() && input == GameInput.SELECT || input == GameInput.END) {
                Global.cm.fastFoward()
            }
        }
        // With no current state, the input counts as unhandled.
        return currentState?.onInputReceived(input)?:false
    }

fun onButtonUp(input: GameInput): Boolean {
    // While the camera pans or rotates, the release is reported as handled and never reaches the
    // state.
    return if(!Global.vc.panning && !Global.vc.mousePanning && !Global.vc.rotating) {
        currentState?.onButtonUp(input)?:false
    } else true
}

    fun onCursorOnTileChanged(before: Model?, after: Model?) {
        if(TutorialManager.isRunning) {
            TutorialManager.onTileChanged(before, after)
        }
        currentState?.onCursorOnTileChanged(before, after)
    }
    fun resetOnCursorUI() {
        currentState?.resetOnCursorUI()
    }

    fun onCameraMoved() {
        currentState?.onCameraMoved()
    }


    fun onCycleDone() {
        // On a touch-only HUD, the cursor floor and ZOC marks are cleared before the state sees
        // the finished cycle.
        if(Global.isTouchOnlyHUD()) {
            Global.vc.setFloorOnCursor(null, false)
            ChooseAbilityState.unMarkZoc()
        }
        currentState?.onCycleDone()
        // The tutorial is told only after the state has handled the cycle.
        if(TutorialManager.isRunning) {
            TutorialManager.onActingDone()
        }
    }

    fun onUndoComplete() {
        currentState?.update()
    }

    fun onUndoTurnComplete() {
        Global.mc.resetCurrentParty()
        // Going through the setter applies the tutorial check and the exit/init sequence to the
        // restarted turn.
        currentState = TurnInitState

    }

    fun update() {
        currentState?.update()
    }

    fun onWindowOpened(window: BaseWindow) {
        currentState?.onWindowOpened(window)
    }
    fun onWindowClosed(window: BaseWindow) {
        currentState?.onWindowClosed(window)
    }
}
