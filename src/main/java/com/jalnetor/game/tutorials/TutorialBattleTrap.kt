/*
 * Runs a scripted tutorial in which the player selects the second party member, moves it onto a
 * chosen floor tile and then uses its basic attack on the unit at another tile. The suspending
 * run() sets each step's text and markers and waits on flags, which the engine callbacks
 * onTileChanged, onApplyAbility and onActingDone set. Its state field ("move", then "attack")
 * tells those callbacks which player actions count for the current step.
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.AIState
import com.jalnetor.game.StateMachine.GameState
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import kotlinx.coroutines.delay

class TutorialBattleTrap: TutorialEntry() {

    override var name: String = "tut_trap"
    override var states: Array<String> = arrayOf("move", "attack")

    /**
     * Set when the move is accepted and turned into moved only in onActingDone, so run() waits
     * until the move has finished, not just started.
     */
    var moving = false

    var moved = false
    var moveFloor: FloorModel? = null
    var aChar: UnitModel? = null

    var enemy: UnitModel? = null
    var attacked = false
    var abilityDone = false

    var tileHover = false

    /**
     * Clears every flag and cached model so a restarted tutorial does not skip any waitUntil step.
     */
    override fun onInit(startFromThis: Boolean) {
        moving = false

        moved = false
        moveFloor = null
        aChar = null

        enemy = null
        attacked = false
        abilityDone = false

        tileHover = false
    }

    override suspend fun run() {
        setTitle(I18NManager.getBundle("tut_trap_title"))
        setText(I18NManager.getBundle("tut_trap0"))
        waitUntilContinue()

        // Index 1 is the second party member; if the party is missing, aChar stays null.
        aChar = Global.mc.playerParty?.members?.getOrNull(1

        )
        setMarker(aChar)
        setText(I18NManager.getBundle("tut_trap1"))
        waitUntil { Global.mc.selectedModel == aChar }

        state = "move"
        clearMarkers()
        if(!ViewController.useController && Global.isTouchOnlyHUD()) {
            setText(I18NManager.getBundle("tut_trap2_0_t"))
        } else {
            setText(I18NManager.getBundle("tut_trap2_0"))
        }
        // Clears any item on tile (1, 2) before marking it as the move target.
        moveFloor = Global.mc.currentRoom?.get(1, 2)
        moveFloor?.itemSlot?.removeItem()
        setMarker(moveFloor)
        waitUntil { tileHover }
        playSuccessSound()

        if(!ViewController.useController && Global.isTouchOnlyHUD()) {
            setText(I18NManager.getBundle("tut_trap2_t"))
        } else {
            setText(I18NManager.getBundle("tut_trap2"))
        }
        waitUntil { moved }
        playSuccessSound()

        setText(I18NManager.getBundle("tut_trap3"))
        state = "attack"
        // If tile (1, 4) does not hold a unit, the tutorial is marked complete right away and the
        // attack step is skipped.
        enemy = Global.mc.currentRoom?.get(1, 4)?.content as? UnitModel
        if(enemy == null) {
            isCompleted = true
            return
        }
        delay(500
        )
        setMarker(enemy)
        waitUntil { abilityDone }
        playSuccessSound()

        setText(I18NManager.getBundle("tut_trap4"))
        isCompleted = true
    }

    /**
     * Returns false only when the player's party is active and the new state is AIState.
     */
    override fun onStateChanged(state: GameState?): Boolean {
        return (Global.mc.currentParty != Global.mc.playerParty || state != AIState)
    }

    override fun onTileChanged(before: Model?, after: Model?) {
        if(isState("move")) {
            if (after?.coord == moveFloor?.coord) {
                tileHover = true
            }
        }
    }
    /**
     * Returns true only for aChar's move onto moveFloor during "move", or aChar's basic attack on
     * the enemy's tile during "attack".
     */
    override fun onApplyAbility(caster: Model?, targetFloor: FloorModel?, ability: Ability?): Boolean {
        if(isState("move") && caster == aChar && targetFloor?.coord == moveFloor?.coord && ability == aChar?.moveAbility) {
            moving = true
            clearMarkers()
            return true
        }
        if(isState("attack") && caster == aChar && targetFloor?.coord == enemy?.coord && ability == aChar?.basicAttackSkill) {
            attacked = true
            clearMarkers()
            return true
        }
        return false
    }
    override fun onUndo(): Boolean {
        return false
    }

    /**
     * The attack flag is only checked when no move is in progress.
     */
    override fun onActingDone() {
        if(moving) {
            moving = false
            moved = true
        } else if(isState("attack") && attacked) {
            abilityDone = true
        }
    }
}
