/*
 * Runs a scripted battle tutorial that teaches the mana bar, moving the party leader and casting
 * the burn skill on an enemy. run() is a suspend script that shows text and markers, then waits on
 * waitUntil or waitUntilContinue until a flag changes. The game callbacks (onApplyAbility,
 * onActingDone) set those flags as the player acts. The string state, first "move" and then
 * "attack", decides which callback branches react. A large skill button with mana, cooling-time
 * and charge labels is shown centered only between the move step and the attack step.
 */
package com.jalnetor.game.tutorials

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.AIState
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.GameState
import com.jalnetor.game.UI.HeadUpDisplay
import com.jalnetor.game.UI.PieSkillMenu
import com.jalnetor.game.UI.SkillButton
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.handler
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.ModelDir
import com.jalnetor.game.model.UnitModel

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ktx.async.KtxAsync

class TutorialBattleMagic : TutorialEntry() {

    override var name = "tut_magic"
    /**
     * run() assigns these values in order, and the callbacks test them with isState.
     */
    override var states = arrayOf("move", "attack")
    
    // Button with large size to see the mana, cooling time and charge state
    val skillTable = Table().apply {
        background = Global.assets.fancyFrameBackGround
    }
    /**
     * The same button is reused on every call; its ability is set to a "fire_ball_tutorial"
     * Ability on the first addBigSkillButton call and kept after that.
     */
    val skillButton = SkillButton()
    
    val manaLabel = Label(I18NManager.getBundle("mana"), Global.assets.uiSkin, "info_outlined", Color.SKY)
    val coolingLabel = Label(I18NManager.getBundle("cooling_time"), Global.assets.uiSkin, "info_outlined", Color.RED)
    val chargeLabel = Label(I18NManager.getBundle("skill_charged_message"), Global.assets.uiSkin, "info_outlined", Color.GREEN)
    
    var enemy: UnitModel? = null
    var leader: UnitModel? = null
    var moveFloor: FloorModel? = null
    var moved = false
    var attacked = false
    var burnAbility: Ability? = null
    /**
     * Set by onSetAbility when the leader picks burn during the attack step; onInit resets it.
     */
    var burnSelected = false
        get() = field
    var abilityDone = false
    
    /**
     * Clears every per-run field and removes the big button, so a restart does not see flags or
     * widgets left over from an earlier run.
     */
    override fun onInit(startFromThis: Boolean) {
        moved = false
        moveFloor = null
        leader = null
        enemy = null
        attacked = false
        burnAbility = null
        burnSelected = false
        abilityDone = false
        removeBigSkillButton()
    }

    override fun onEnd() {
        removeBigSkillButton()
    }

    /**
     * Adapted button with info about mana, cooling time and charge state
     */
    fun addBigSkillButton() {
        // Clearing first keeps repeated calls from adding the button to the table more than once.
        skillTable.clearChildren()
        if (skillButton.ability == null)
            skillButton.ability = Ability("fire_ball_tutorial")
        skillTable.add(skillButton).size(40f)
        // The labels are children of the 40-pixel button, so their positions are relative to its
        // origin: mana at (-15,-15) sits below left, cooling at (35,-15) below right, and charge
        // at (35,45) above right.
        skillButton.addActor(manaLabel)
        skillButton.addActor(coolingLabel)
        skillButton.addActor(chargeLabel)
        
        manaLabel.setPosition(-15f,-15f);
        coolingLabel.setPosition(35f,-15f);
        chargeLabel.setPosition(35f,45f);
        
        Global.vc.ui_stage.addActor(skillTable)
        // The size is set before the position because centering uses width and height; 240x130
        // puts the lower-left corner at centerX-120, centerY-65.
        skillTable.setSize(240f, 130f)
        skillTable.setPosition(
            ViewController.centerUIX() - skillTable.width / 2,
            ViewController.centerUIY() - skillTable.height / 2
        )
    }

    fun removeBigSkillButton() {
        // The labels are also detached from the button, which otherwise would keep them after the
        // table leaves the stage; addBigSkillButton attaches them again.
        skillTable.remove()
        manaLabel.remove()
        coolingLabel.remove()
        chargeLabel.remove()
    }
    
    override suspend fun run() {
        setTitle(I18NManager.getBundle("tut_magic_title"))
        setText(I18NManager.getBundle("tut_magic0"))
        delay(1000)
        
        // highlight the mana bar
        Global.mc.playerParty?.addMana(3)
        setMarker(Global.hud?.playerManaBar, TutorialManager.EMarkerPosition.Right)
        setMarker(Global.hud?.playerManaBar, type = TutorialMarker.EMarkerType.Circle)
        addText(I18NManager.getBundle("tut_magic1"))
        waitUntilContinue()
        
        // move the leader unit of the party
        leader = Global.mc.playerParty?.leader
        setMarker(leader)
        setText(I18NManager.getBundle("tut_magic2"))
        // Blocks the script until the player selects the leader.
        waitUntil {
            Global.mc.selectedModel == leader
        }
        state = "move"
        clearMarkers()
        setText(I18NManager.getBundle("tut_magic3"))
        // The target is the floor at (4,0). onApplyAbility compares against its coord and sets
        // moved, which releases the next wait.
        moveFloor = Global.mc.currentRoom?.get(4, 0)
        setMarker(moveFloor)
        waitUntil {
            moved
        }
        delay(1000)
        
        // select the fire ball
        clearMarkers()
        // Finds the HUD skill button whose ability info is named "burn". If none is shown, the
        // result is null, burnAbility stays null and the marker below gets null.
        val burnButton = Global.hud?.innerSkillTable?.children?.filterIsInstance<SkillButton>()?.find {
            it.ability?.info?.name == "burn"
        }
        burnAbility = burnButton?.ability
        addBigSkillButton()
        setText(I18NManager.getBundle("tut_magic4"))
        waitUntilContinue()
        removeBigSkillButton()
        
        state = "attack"
        // attack with the burn skill
        if (ViewController.useController) {
            setText(I18NManager.getBundle("tut_magic5_c", Global.assets.getKeyName(GameInput.OPEN_PIE_MENU) ?: ""))
            clearMarkers()
            setMarker(Global.hud?.pieMenuButton, type = TutorialMarker.EMarkerType.Circle)
            setMarker(leader, 15f, type = TutorialMarker.EMarkerType.Circle, input = GameInput.OPEN_PIE_MENU)
        } else if (Global.isTouchOnlyHUD() && Settings.setting?.showSkills != true) {
            setText(I18NManager.getBundle("tut_magic5_t", Global.assets.getKeyName(GameInput.OPEN_PIE_MENU) ?: ""))
            clearMarkers()
            setMarker(Global.hud?.pieMenuButton, type = TutorialMarker.EMarkerType.Circle)
        } else {
            setMarker(burnButton, TutorialManager.EMarkerPosition.Up)
            setText(I18NManager.getBundle("tut_magic5"))
        }
        // The enemy is expected on floor (5,1) and is turned to the direction from leader to
        // enemy, or SOUTH without a leader. If there is no unit there, the attack wait is skipped.
        enemy = Global.mc.currentRoom?.get(5, 1)?.content as? UnitModel
        if (enemy != null) {
            enemy?.modelDir = leader?.dirTo(enemy!!) ?: ModelDir.SOUTH
            enemy?.matchView()
            waitUntil {
                abilityDone
            }
            setText(I18NManager.getBundle("tut_magic6"))
            setMarker(Global.mc.currentRoom?.get(4, 1))
            setMarker(Global.mc.currentRoom?.get(5, 0))
        }
        waitUntilContinue()
        clearMarkers()
        isCompleted = true
    }

    /**
     * During the attack step, opening the pie menu replaces all markers with a circle on its burn
     * entry.
     */
    override fun onPieMenuOpened(pieMenu: PieSkillMenu) {
        super.onPieMenuOpened(pieMenu)
        if (isState("attack")) {
            clearMarkers()
            setMarker(pieMenu.findSkillButton { it?.name == "burn" }, type = TutorialMarker.EMarkerType.Circle)
        }
    }

    /**
     * Kept so that each onShowSkills call removes its previous marker before adding a new one,
     * rather than stacking them.
     */
    var skillMarker: TutorialMarker? = null
    override fun onShowSkills(unit: UnitModel?, hud: HeadUpDisplay) {
        super.onShowSkills(unit, hud)
        if (isState("attack") && unit == leader && !ViewController.useController) {
            skillMarker?.remove()
            skillMarker = setMarker(hud.findSkillButton { it?.name == "burn" },
                TutorialManager.EMarkerPosition.Up)
        }
    }

    /**
     * Always returns true. In the attack step, choosing burn moves the marker to the enemy after a
     * 10 ms delay on handler. In the move step, any ability the leader picks restores the
     * moveFloor marker.
     */
    override fun onSetAbility(caster: Model?, ability: Ability?): Boolean {
        if (isState("attack") && caster == leader) {
            if (ability?.name == "burn") {
                burnSelected = true
                clearMarkers()
                KtxAsync.launch(handler) {
                    delay(10)
                    setMarker(enemy)
                }
            }
        } else if (isState("move") && caster == leader) {
            clearMarkers()
            setMarker(moveFloor)
        }
        return true
    }
    
    /**
     * Returns true only for the single expected action: the leader's moveAbility onto moveFloor's
     * coord in the move step, or burn onto the enemy's coord in the attack step. Every other
     * action returns false. Floors are matched by coord, not by object.
     */
    override fun onApplyAbility(caster: Model?, targetFloor: FloorModel?, ability: Ability?): Boolean {
        if (isState("move") && caster == leader && targetFloor?.coord == moveFloor?.coord && ability == leader?.moveAbility) {
            moved = true
            clearMarkers()
            return true
        }
        if (isState("attack") && caster == leader && targetFloor?.coord == enemy?.coord && ability?.info?.name == "burn") {
            attacked = true
            clearMarkers()
            return true
        }
        
        return false
    }

    /**
     * Returns false when the player's party is current and the next state is AIState, and true
     * otherwise. On returning to ChooseCharState or ChooseAbilityState it places the markers
     * again, so the hint follows whichever unit is selected.
     */
    override fun onStateChanged(state: GameState?): Boolean {
        if (Global.mc.currentParty == Global.mc.playerParty && state == AIState)
            return false
        if (isState("move") || isState("attack")) {
            if (state == ChooseCharState) {
                clearMarkers()
                if (Global.isTouchOnlyHUD() && Settings.setting?.showSkills == true) {
                    // skills are shown in the HUD, no marker on the leader
                } else {
                    setMarker(leader)
                }
            } else if (state == ChooseAbilityState) {
                if (Global.mc.selectedModel != leader) {
                    clearMarkers()
                    setMarker(leader)
                } else {
                    if (isState("move")) {
                        setMarker(moveFloor)
                    } else if (isState("attack") && ViewController.useController) {
                        clearMarkers()
                        setMarker(
                            Global.mc.selectedModel,
                            15f,
                            type = TutorialMarker.EMarkerType.Circle,
                            input = GameInput.OPEN_PIE_MENU
                        )
                    }
                }
            }
        }
        return true
    }

    /**
     * attacked is set when burn is applied, but abilityDone is set only here, so run() shows the
     * follow-up text after the action has finished.
     */
    override fun onActingDone() {
        if (isState("attack") && attacked) {
            abilityDone = true
            clearMarkers()
        }
    }

    /**
     * Undo returns false at every step of this tutorial.
     */
    override fun onUndo(): Boolean {
        return false
    }
}
