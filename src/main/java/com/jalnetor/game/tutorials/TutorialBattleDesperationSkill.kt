/*
 * Runs a scripted battle tutorial whose phases are named in `states`. run() is a suspending script
 * that places markers and text, arranges the units and waits on flags. The override hooks are
 * called by the game's input and state machine, and they read the current phase to accept or
 * refuse the player's actions and to re-place markers. onInit must run before run(): it places the
 * soul floor and clears the per-run fields. The script and the hooks share leader, novice,
 * magician, targetCoord and the casted and battleOver flags, and those two flags, set by
 * onApplyAbility and onStateChanged, release the script's waits.
 */
package com.jalnetor.game.tutorials

import com.jalnetor.game.Global
import com.jalnetor.game.StateMachine.AIState
import com.jalnetor.game.StateMachine.BattleEndState
import com.jalnetor.game.StateMachine.ChooseAbilityState
import com.jalnetor.game.StateMachine.ChooseCharState
import com.jalnetor.game.StateMachine.GameState
import com.jalnetor.game.UI.HeadUpDisplay
import com.jalnetor.game.UI.PieSkillMenu
import com.jalnetor.game.UI.SkillButton
import com.jalnetor.game.UI.windows.BaseWindow
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.GameInput
import com.jalnetor.game.basics.handler
import com.jalnetor.game.generators.UnitGenerator
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.TutorialManager
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ktx.async.KtxAsync

class TutorialBattleDesperationSkill : TutorialEntry()
{
    override var name = "tut_fight"

    /**
     * Phase names in the order run() sets them; the hooks test them with isState, so renaming an
     * entry means renaming every matching isState string too.
     */
    override var states: Array<String> = arrayOf("next_turn", "charged_skill", "cast", "battle", "battle_over")

    /**
     * Floor returned by setSoul in onInit; run() marks it while explaining the soul.
     */
    var soulFloor: FloorModel? = null

    /**
     * Last marker placed by onShowSkills, kept so the next call removes it instead of stacking a
     * second marker on the skill button.
     */
    var skillMarker: TutorialMarker? = null

    var magician: UnitModel? = null

    var energyRayAbility: Ability? = null
    /**
     * Floor the energy ray must hit: onSetAbility marks it, and onApplyAbility refuses any other
     * target during the cast phase.
     */
    var targetCoord = Coord(1,5)
    var leader: UnitModel? = null
    var novice: UnitModel? = null

    /**
     * Set by onApplyAbility once the energy ray is accepted; run() waits on it to leave the cast
     * phase.
     */
    var casted: Boolean = false

    /**
     * Clears every per-run field so a restarted tutorial does not inherit units or flags from an
     * earlier run; the soul is placed here, before run() marks its floor.
     */
    override fun onInit(startFromThis: Boolean)
    {
        Global.mc.currentRoom?.fromDoorIndex = 3
        soulFloor = Global.mc.currentRoom?.setSoul()
        nextTurn = false
        state = "next_turn"
        leader = null
        novice = null
        energyRayAbility = null
        magician = null
        casted = false
        battleOver = false
    }

    /**
     * Set by onStateChanged when the state machine reaches BattleEndState; run() waits on it.
     */
    var battleOver = false

    /**
     * Each waitUntil and waitUntilContinue suspends the script until the player or a hook
     * satisfies it, so the hooks below decide when each phase ends.
     */
    override suspend fun run()
    {
        setTitle(I18NManager.getBundle("tut_fight_title"))

        setMarker(soulFloor, 30f)
        setMarker(soulFloor, 0f, TutorialMarker.EMarkerType.Circle)
        setText(I18NManager.getBundle("tut_fight0"))
        delay(1000)
        setMarker(Global.hud?.soulPresenter, TutorialManager.EMarkerPosition.Down, 0f, 0f)
        setMarker(Global.hud?.soulPresenter, type = TutorialMarker.EMarkerType.Circle)
        waitUntilContinue()

        clearMarkers()

        val room = Global.mc.currentRoom
        room?.let {
            // reset the party
            val allies = Global.mc.playerParty?.members
            // Each member raises x by two, is placed at (x, 0), then x drops by one, so members
            // land on (2,0), (3,0), (4,0) and so on, one column apart.
            var x = 0
            allies?.forEach { unit ->
                x += 2
                val coord = it.get(x, 0)
                coord?.let { floor ->
                    it.setUnit(unit, floor)
                    unit.matchView()
                }
                x -= 1
            }
            // place enemies
            val enemy = "Groffling"
            val b = room.get(1, 1)
            // Only an empty floor gets a Groffling; a floor that already holds something keeps it,
            // so at most four enemies appear in column 1, rows 1 to 4.
            if (b?.content == null) {
                UnitGenerator.setEnemy(enemy, b!!)
            }
            val b1 = room.get(1, 2)
            if (b1?.content == null) {
                UnitGenerator.setEnemy(enemy, b1!!)
            }
            val b2 = room.get(1, 3)
            if (b2?.content == null) {
                UnitGenerator.setEnemy(enemy, b2!!)
            }
            val b3 = room.get(1, 4)
            if (b3?.content == null) {
                UnitGenerator.setEnemy(enemy, b3!!)
            }
        }
        leader = playerParty?.leader as? UnitModel
        novice = playerParty?.members?.firstOrNull { u -> u.className == "NoviceArcher" }
        val heal: Ability? = leader?.inventory?.findSkill("first_aid")
        leader?.let { lea ->
            novice?.let { no ->
                if (heal != null) {
                    // The charged-skill lesson runs only when the leader owns first_aid and the
                    // NoviceArcher stands within distance 1; otherwise the script goes straight to
                    // the cast phase.
                    if (no.dist1(lea) <= 1) {
                        setTitle(I18NManager.getBundle("tut_charged_title"))
                        state = "charged_skill"
                        setMarker(lea, 0f)
                        setTextBundle("tut_charged0_0")
                        waitUntil { Global.mc.selectedModel == lea }
                        playSuccessSound()
                        clearMarkers()
                        setTextBundle("tut_charged0")
                        delay(100L)
                        // The marker follows the input mode: with a controller, a circle on the
                        // selected unit with the pie-menu input hint; on a touch-only HUD, the
                        // pie-menu button plus the first_aid button; otherwise the first_aid
                        // button labelled "1".
                        if (ViewController.useController)
                            setMarker(
                                Global.mc.selectedModel, 15f,
                                TutorialMarker.EMarkerType.Circle, null, GameInput.OPEN_PIE_MENU
                            )
                        else if (Global.isTouchOnlyHUD())
                        {
                            setMarker(Global.hud?.pieMenuButton, type = TutorialMarker.EMarkerType.Circle)
                            val skill = Global.hud?.innerSkillTable?.children?.firstOrNull { actor ->
                                (actor as? SkillButton)?.ability?.info?.name == "first_aid" }
                            setMarker(skill)
                        }
                        else {
                            val skill = Global.hud?.innerSkillTable?.children?.firstOrNull { actor ->
                                (actor as? SkillButton)?.ability?.info?.name == "first_aid" }
                            setMarker(skill, text = "1")
                        }
                        addTextBundle("tut_charged1", I18NManager.getAbName("first_aid"))
                        heal.chargeSkill(lea)
                        // The charge is read after chargeSkill, and the wait ends only when
                        // currentCharge drops below that captured value.
                        val charge = heal.currentCharge
                        waitUntil { charge > heal.currentCharge }
                        setTextBundle("tut_charged2", I18NManager.getAbName("first_aid"))
                        playSuccessSound()
                        clearMarkers()
                        waitUntilContinue()
                    }
                }
            }
        }

        state = "cast"

        clearMarkers()
        setTitle(I18NManager.getBundle("tut_delayed_title\'"))
        setText(I18NManager.getBundle("tut_delayed0\'"))

        setMarker(Global.hud?.ragePresenter, TutorialManager.EMarkerPosition.Down, 0f, 0f)
        setMarker(Global.hud?.ragePresenter, type = TutorialMarker.EMarkerType.Circle)
        waitUntilContinue()
        clearMarkers()

        // add rage
        val floor = room?.get(1, 0)
        // Adds one mana to the party before the apprentice is spawned on floor (1,0).
        playerParty?.addMana(1)
        UnitGenerator.setAlly("Human/Apprentice/1/Female", floor)

        // The unit is read back from the floor setAlly just filled and selected, then the state
        // machine is switched to ChooseAbilityState with it selected.
        magician = room?.get(1, 0)?.content as UnitModel
        Global.mc.selectedModel = magician
        if (ViewController.useController) {
            setMarker(
                Global.mc.selectedModel, 15f,
                TutorialMarker.EMarkerType.Circle, null, GameInput.OPEN_PIE_MENU
            )
        } else if (Global.isTouchOnlyHUD()) {
            setMarker(Global.hud?.pieMenuButton, type = TutorialMarker.EMarkerType.Circle)
        }
        Global.gsm?.currentState = ChooseAbilityState

        delay(500)
        val skill = Global.hud?.innerSkillTable?.children?.firstOrNull {
            actor ->
                (actor as? SkillButton)?.ability?.info?.name == "energy_ray" }
        energyRayAbility = (skill as? SkillButton)?.ability
        Global.vc.resetRotation()
        setText(I18NManager.getBundle("tut_delayed1\'"))
        addText(I18NManager.getBundle("tut_delayed2\'"))
        setMarker(Global.hud?.pieMenuButton, type = TutorialMarker.EMarkerType.Circle)

        // Released by onApplyAbility when the magician's energy ray is accepted on targetCoord.
        waitUntil { casted }

        state = "battle"
        setText(I18NManager.getBundle("tut_fight1"))

        // Released by onStateChanged once BattleEndState is reached.
        waitUntil { battleOver }
        state = "battle_over"
        delay(200L)

        setText(I18NManager.getBundle("tut_fight2"))

        isCompleted = true
    }

    var nextTurn = false

    /**
     * Gives false only for a change to AIState while the player's party is current during the
     * charged_skill or cast phase; every other change returns true, after re-placing markers where
     * the phase needs it.
     */
    override fun onStateChanged(state: GameState?): Boolean {
        if ((isState("charged_skill") || isState("cast")) && Global.mc.currentParty == Global.mc.playerParty
            && state == AIState) {
            return false
        } else {
            // On ChooseCharState the marker goes back onto the unit the current lesson needs.
            if (state == ChooseCharState) {
                if (isState("charged_skill")) {
                    clearMarkers()
                    setMarker(leader, 0f)
                }
                else if (isState("cast")) {
                    clearMarkers()
                    setMarker(magician, 0f)
                }
            }
                else if (state == ChooseAbilityState) {
                // If the wrong unit is selected, the right one is marked; with the right unit and
                // a controller, the marker carries the pie-menu hint; otherwise markers stay
                // cleared and onShowSkills marks the skill button.
                if (isState("charged_skill")) {
                    clearMarkers()
                    if (Global.mc.selectedModel != leader) {
                        setMarker(leader, 0f)
                    }
                    else if (ViewController.useController) {
                        setMarker(
                            leader, 15f,
                            TutorialMarker.EMarkerType.Circle, null, GameInput.OPEN_PIE_MENU
                        )
                    }
                }
                else if (isState("cast")) {
                    clearMarkers()
                    if (Global.mc.selectedModel != magician) {
                        setMarker(magician, 0f)
                    }
                    else if (ViewController.useController) {
                        setMarker(
                            magician, 15f,
                            TutorialMarker.EMarkerType.Circle, null, GameInput.OPEN_PIE_MENU
                        )
                    }
                }
            }
            else if (state == BattleEndState) {
                // This flag is what lets run() leave the battle phase.
                battleOver = true
            }
            return true
        }
    }

    /**
     * Circles the first_aid or energy_ray button in the opened pie menu according to the phase; in
     * other phases the markers are only cleared.
     */
    override fun onPieMenuOpened(pieMenu: PieSkillMenu) {
        super.onPieMenuOpened(pieMenu)
        clearMarkers()
        if (isState("charged_skill")) {
            setMarker(pieMenu.findSkillButton { it != null && it.name == "first_aid" }, type = TutorialMarker.EMarkerType.Circle)
        }
        else if (isState("cast")) {
            setMarker(pieMenu.findSkillButton { it != null && it.name == "energy_ray" }, type = TutorialMarker.EMarkerType.Circle)
        }
    }

    override fun onShowSkills(unit: UnitModel?, hud: HeadUpDisplay)
    {
        super.onShowSkills(unit, hud)
        fun find(name: String) = hud.findSkillButton { it != null && it.name == name }

        // With a controller the skill marker comes from onPieMenuOpened instead, so this only acts
        // for other input and only when the lesson's unit is selected.
        if (!ViewController.useController) {
            if (isState("charged_skill")) {
                if (Global.mc.selectedModel == leader) {
                    skillMarker?.remove()
                    skillMarker = setMarker(find("first_aid"))
                }
            }
            else if (isState("cast")) {
                if (Global.mc.selectedModel == magician) {
                    skillMarker?.remove()
                    skillMarker = setMarker(find("energy_ray"))
                }
            }
        }
    }

    /**
     * In charged_skill only the leader's first_aid aimed at the novice's floor is allowed; in
     * next_turn nothing; in cast only the magician's energy_ray on targetCoord, which also sets
     * casted; in battle and battle_over everything.
     */
    override fun onApplyAbility(caster: Model?, targetFloor: FloorModel?, ability: Ability?): Boolean {
        if (isState("charged_skill")) {
            return if (caster == leader && ability?.name == "first_aid") {
                val coord = targetFloor?.coord
                coord == novice?.coord
            } else {
                false
            }
        }
        else if (isState("next_turn")) {
            return false
        }
        else if (isState("cast")) {
            return if (isState("cast") && caster == magician && targetFloor?.coord == targetCoord) {
                val name = ability?.info?.name
                if (name == "energy_ray") {
                    casted = true
                    clearMarkers()
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }
        return true
    }

    /**
     * Decides whether an ability may be picked: in charged_skill only the leader's first_aid, in
     * cast only the magician's energy_ray, which then marks the targetCoord floor and falls
     * through to true; battle_over refuses every pick, and next_turn and battle accept all.
     */
    override fun onSetAbility(caster: Model?, ability: Ability?): Boolean {
        if (isState("charged_skill")) {
            if (caster == leader && ability?.name == "first_aid") {
                clearMarkers()
                // The novice marker is placed from a coroutine after a 10 ms delay, so it is set
                // after clearMarkers and the rest of this call.
                KtxAsync.launch(handler) {
                    delay(10L)
                    setMarker(novice, 0f)
                }
                return true
            } else {
                return false
            }
        }
        else if (isState("cast")) {
            if (caster == magician && ability?.name == "energy_ray") {
                val currentRoom = Global.mc.currentRoom
                clearMarkers()
                setMarker(currentRoom?.get(targetCoord), 0f)
            } else {
                return false
            }
        }
        else if (isState("battle_over")) {
            return false
        }
        return true
    }

    /**
     * Closing a window is refused only in the battle_over phase.
     */
    override fun onWindowClosed(window: BaseWindow): Boolean {
        return !isState("battle_over")
    }

    /**
     * Undo is refused in every phase of this tutorial.
     */
    override fun onUndo(): Boolean {
        return false
    }

}
