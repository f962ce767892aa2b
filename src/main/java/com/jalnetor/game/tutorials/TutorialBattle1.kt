/*
 * Scripts the first battle tutorial as one suspendable sequence: run() shows text, marks a party
 * member, a floor and an enemy, and waits on flags that the event hooks set. onApplyAbility sets
 * moved or attacked only for the caster, ability and target that the current step expects, and
 * onTileChanged reacts to the cursor during the hover and attack steps. The state string that
 * run() assigns decides which hook branch can fire, so it must be set before each wait. onInit
 * resets every flag so a restart does not see values from an earlier run.
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.AIState
import com.jalnetor.game.StateMachine.GameState
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitModel
import kotlinx.coroutines.delay

class TutorialBattle1 : TutorialEntry() {

    override var name = "tut_battle"
    override var headEntry = true
    override var states = arrayOf("hover", "move", "attack")

    var hoverOnChar = false
    var aChar: UnitModel? = null
    var moveFloor: FloorModel? = null
    var moved = false
    var enemy: UnitModel? = null
    var attacked = false
    var touched = false

    override fun onInit(startFromThis: Boolean) {
        hoverOnChar = false
        moved = false
        moveFloor = null
        aChar = null
        enemy = null
        attacked = false
        touched = false
        // When the tutorial starts from this entry, battle data is loaded in onBeginFromThis
        // instead of here.
        if (startFromThis) return
        loadBattleStartData()
    }

    override fun onBeginFromThis() {
        loadBattleStartData()
    }

    override suspend fun run() {
        setTitle(I18NManager.getBundle("tut_battle_title"))

        setText(I18NManager.getBundle("tut_battle0"))
        waitUntilContinue()
        setText(I18NManager.getBundle("tut_battle1"))
        if (ViewController.useController) {
            addText(I18NManager.getBundle("tut_battle2_c"))
        } else {
            addText(I18NManager.getBundle("tut_battle2", Global.assets.getKeyName(GameInput.FUNCTION) ?: ""))
        }
        waitUntilContinue()

        // select a char
        aChar = Global.mc.playerParty?.members?.getOrNull(2)
        // The tutorial's unit is the player party member at index 2, the third member.
        setMarker(aChar)
        state = "hover"
        setText(I18NManager.getBundle("tut_battle3"))
        // The step advances by polling the selected model until it is exactly aChar.
        waitUntil { Global.mc.selectedModel == aChar }

        setText(I18NManager.getBundle("tut_battle4"))
        waitUntilContinue()

        state = "move"
        // Floor (1,1) is the move target, which onApplyAbility compares by coordinate.
        moveFloor = Global.mc.currentRoom?.get(1, 1)
        clearMarkers()
        setMarker(moveFloor, type = TutorialMarker.EMarkerType.Circle)
        setText(I18NManager.getBundle("tut_battle5"))
        waitUntil { this.moved }

        setText(I18NManager.getBundle("tut_battle6"))
        waitUntilContinue()

        setText(I18NManager.getBundle("tut_battle7"))
        waitUntilContinue()

        state = "attack"
        if (ViewController.useController || !Global.isTouchOnlyHUD()) {
            setText(I18NManager.getBundle("tut_battle8"))
        } else {
            setText(I18NManager.getBundle("tut_battle8_t"))
        }

        // The enemy is whatever unit stands on floor (1,2); if that floor holds no unit, the whole
        // attack step is skipped.
        enemy = Global.mc.currentRoom?.get(1, 2)?.content as? UnitModel
        if (enemy != null) {
            // The enemy's direction comes from aChar.dirTo(enemy), or SOUTH when aChar is null,
            // and matchView then redraws it.
            enemy!!.modelDir = aChar?.dirTo(enemy!!) ?: ModelDir.SOUTH
            enemy?.matchView()
            setMarker(enemy)
            waitUntil { this.attacked }
            setText(I18NManager.getBundle("tut_battle9"))
        }

        // double check if its dead
        delay(500)
        // After a 500 ms pause, an enemy that survived the basic attack is killed and redrawn, so
        // the tutorial does not finish with it alive.
        if (enemy != null && !enemy!!.isDead) {
            enemy!!.kill()
            enemy!!.matchView()
        }

        isCompleted = true
    }

    override fun onStateChanged(state: GameState?): Boolean {
        // Returns false only when the player's party is current and the new state is AIState;
        // every other case returns true.
        return Global.mc.currentParty != Global.mc.playerParty || state != AIState
    }

    override fun onTileChanged(before: Model?, after: Model?) {
        // On a match the hover branch returns early, so the attack check below is not reached in
        // that call.
        if (isState("hover")) {
            if (aChar?.coord == after?.coord) {
                hoverOnChar = true
                return
            }
        }
        // The touched flag lets the touch hint appear at most once per run, since only onInit
        // clears it.
        if (isState("attack") && !touched) {
            if (after?.coord == enemy?.coord) {
                touched = true
                setText(I18NManager.getBundle("tut_battle8_1_t"))
            }
        }
    }

    override fun onApplyAbility(caster: Model?, targetFloor: FloorModel?, ability: Ability?): Boolean {
        // Only aChar using its own move ability on moveFloor counts; any other caster, ability or
        // floor falls through.
        if (isState("move")) {
            if (caster == aChar) {
                if (targetFloor?.coord == moveFloor?.coord) {
                    if (ability == aChar?.moveAbility) {
                        moved = true
                        clearMarkers()
                        return true
                    }
                }
            }
        }
        // Same check for the attack step: aChar's basic attack skill aimed at the enemy's tile,
        // otherwise the method returns false.
        if (isState("attack")) {
            if (caster == aChar) {
                if (targetFloor?.coord == enemy?.coord) {
                    if (ability == aChar?.basicAttackSkill) {
                        attacked = true
                        clearMarkers()
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun onUndo(): Boolean {
        return false
    }
}
