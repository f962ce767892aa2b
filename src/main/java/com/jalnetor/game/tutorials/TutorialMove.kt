/*
 * Runs the movement tutorial as a suspending script: run() sets text and markers, then pauses at
 * waitUntilContinue or until state changes, while the engine callbacks move state from "initial"
 * to "trap" to "death_door". onActingDone switches to "trap" once a player-party unit occupies
 * floor (3,3), and to "death_door" on the next finished action. onApplyAbility confines ability
 * targets to (3,3), and run() casts the lightning ability on the selected unit's tile between the
 * two waits.
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.InputManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel

class TutorialMove : TutorialEntry() {

    override var name = "tut_move"
    override var headEntry = true

    /**
     * Cast by run() on the selected unit's tile after the trap step, unless that unit is already
     * at death's door.
     */
    var lightning = Ability("lightning_tut")

    /**
     * Tile at room coordinate (3,3); run() sets it and onActingDone checks its content to detect
     * arrival.
     */
    var floor: FloorModel? = null
    /**
     * Keeps the touch hint in onTileChanged to one showing per init; onInit clears it.
     */
    var touched = false

    /**
     * Values that state takes, in the order run() and onActingDone move through them.
     */
    override var states: Array<String> = arrayOf("initial", "trap", "death_door")

    override fun onInit(startFromThis: Boolean) {
        touched = false
        super.onInit(startFromThis)
    }

    override fun onBeginFromThis() {
        loadStartData()
    }

    override suspend fun run() {

        state = "initial"
        setTitle(I18NManager.getBundle("tut_move_title"))
        setText(I18NManager.getBundle("tut_move0"))

        val selectedModel = Global.mc.selectedModel
        setMarker(selectedModel)

        waitUntilContinue()

        if (ViewController.useController) {
            if (InputManager.controllerMapping.hasButtonCursorMove())
                setText(I18NManager.getBundle("tut_move1_c'", Global.assets.getKeyName(GameInput.SELECT) ?: ""))
            else {
                // Uses the first move input with a key name, trying digital, analogue, then mouse,
                // or an empty string if none has one.
                val moveKeyname = Global.assets.getKeyNameOrNull(GameInput.MOVE_DIGITAL)
                        ?: Global.assets.getKeyNameOrNull(GameInput.MOVE_ANALOGUE)
                        ?: Global.assets.getKeyNameOrNull(GameInput.MOVE_MOUSE)
                        ?: ""
                setText(I18NManager.getBundle("tut_move1_c", moveKeyname, Global.assets.getKeyName(GameInput.SELECT) ?: ""))
            }
        } else {
            if (Global.isTouchOnlyHUD()) {
                setText(I18NManager.getBundle("tut_move1_t"))
                setMarker(Global.hud?.cancelButton, type = TutorialMarker.EMarkerType.Circle)
            } else {
                setText(I18NManager.getBundle("tut_move1"))
            }
        }

        waitUntilContinue()

        clearMarkers()
        setText(I18NManager.getBundle("tut_move2"))

        // If the selected unit already stands on the target tile, it is moved to (4,0) so the
        // player must walk onto (3,3), and its view and the game state are refreshed.
        floor = Global.mc.currentRoom?.get(3, 3)
        if (floor?.content == selectedModel && selectedModel != null) {
            Global.mc.currentRoom?.setUnit(selectedModel, Global.mc.currentRoom?.get(4, 0))
            selectedModel.matchView()
            Global.gsm?.update()
        }

        setMarker(floor)

        // onActingDone sets "trap" once a player-party unit ends an action on (3,3).
        waitUntil { state == "trap" }

        waitUntilContinue()

        run {
            setMarker(Global.mc.currentRoom?.get(4, 3))
            setText(I18NManager.getBundle("tut_move4"))

            waitUntilContinue()
        }

        clearMarkers()
        setText("")

        // Local name that hides the field; this is the tile the selected unit stands on now, not
        // (3,3).
        val floor = selectedModel?.floor()
        if (selectedModel != null && !selectedModel.deathsDoor && floor != null) {
            Global.cm.runAbility(lightning, null, floor, false, true, true)
        }

        // Set by onActingDone when any action finishes while in "trap", such as the lightning cast
        // above.
        waitUntil { state == "death_door" }

        setText(I18NManager.getBundle("tut_move5"))
        waitUntilContinue()

        setText(I18NManager.getBundle("tut_move6"))

        isCompleted = true
    }

    override fun onTileChanged(before: Model?, after: Model?) {
        super.onTileChanged(before, after)

        // Fires at most once, only during "initial", only on a touch-only HUD without a
        // controller, and only when the changed tile is (3,3).
        if (!touched &&
                isState("initial") &&
                !ViewController.useController && Global.isTouchOnlyHUD() &&
                after?.coord == Coord(3, 3)) {
            SoundManager.playSound("turn_init.wav")
            setText(I18NManager.getBundle("tut_move1'_t"))
            touched = true
        }
    }

    /**
     * True only when the target floor sits at (3,3), whatever the caster or ability; a null floor
     * gives false.
     */
    override fun onApplyAbility(caster: Model?, targetFloor: FloorModel?, ability: Ability?)
        = targetFloor?.coord == Coord(3,3)

    override fun onActingDone() {
        // A null floor or an empty tile compares null to the player party, so the step does not
        // advance.
        if (state == "initial" && (floor?.content as? UnitModel)?.party == Global.mc.playerParty) {
            clearMarkers()
            setText(I18NManager.getBundle("tut_move3"))
            state = "trap"
        } else if (state == "trap") {
            state = "death_door"
        }
    }

}
