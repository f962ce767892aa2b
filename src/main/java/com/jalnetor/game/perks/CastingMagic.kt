/*
 * A reaction perk for a spell that charges over a phase. Attaching it takes the ability's mana and
 * soul costs from the party, marks the target, and locks the unit into a cast pose with no AP
 * left. At the next phase init it rebuilds the target data from the target's current floor as a
 * delayed, cost-free cast, queues its own removal and runs the spell. Attacks may cancel the cast
 * and any move cancels it. Detaching restores the idle pose and clears the marks.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetComputer
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.basics.Randomizer
import com.jalnetor.game.command.CRemovePerk
import com.jalnetor.game.managers.I18NManager
import com.jalnetor.game.managers.SoundManager
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.UnitView

class CastingMagic(var abilityToCast: Ability, var target: Model) : Perk() {
    override var name = "Casting"
    override var perkType = EPerkType.React
    override var removeAfterBattle = true

    /**
     * Number of attack hits absorbed without a cancel roll; onAttached sets it to 1 when the unit
     * has a perk named PatientCaster.
     */
    var endureAttack = 0

    var targetData: TargetData? = null

    init {
        Global.cm.undoCounter = 0
        duration = duration
    }

    override fun createViews() {
        super.createViews()
        targetData?.markLateTarget()
    }

    override fun phaseInitAction() {
        super.turnInitAction()
        targetData?.clearLateMarks()
        // For units whose ignoreState() is true the method returns here, so no removal is queued
        // and no spell runs.
        val caster = (modelAttached as? UnitModel)?.let { if (it.ignoreState()) null else it } ?: return

        // When the target has no floor, the target data built in onAttached is run unchanged.
        val targetFloor = target.floor()
        if (targetFloor != null) {
            targetData = TargetData(abilityToCast)
            val primaryFloor = TargetComputer.getTargetCollied(caster, abilityToCast, targetFloor, false, targetData)?.floor()

            if (primaryFloor != null) {
                targetData?.apply {
                    this.caster = caster
                    this.primaryTarget = primaryFloor
                    // Splash targets are computed around the resolved primary floor, which can
                    // differ from the target's own floor.
                    this.targetList = TargetComputer.computeSplash(this.caster as UnitModel, this.primaryTarget!!, null, this.ability)

                    delayed = true
                    raged = false

                    // Costs are zeroed because mana and soul were already taken from the party in
                    // onAttached.
                    manaCost = 0
                    rageCost = 0
                    apCost = 0
                }
            }
        }

        Global.cm.commandQueue.add(CRemovePerk(this))
        Global.cm.runTargetData(*arrayOf(targetData!!))
    }

    override fun onAttached(model: Model) {
        super.onAttached(model)

        SoundManager.playSound("charge_magic.wav")
        (model.view as? UnitView)?.showMessage(I18NManager.getBundle("casting_magic", abilityToCast.getNameToShow()))

        targetData = TargetData(abilityToCast).apply {
            this.caster = model
            this.primaryTarget = target
        }

        model.perks?.find { it.name == "PatientCaster" }?.let {
            endureAttack = 1
        }

        // Mana is taken only when the cost is above zero and the ability is not manaFree; for
        // example, party mana 10 with cost 4 leaves 6.
        val manaCost = abilityToCast.manaCost
        (model as? UnitModel)?.party?.let { party ->
            if(manaCost > 0 && !abilityToCast.manaFree){
                party.mana = party.mana - manaCost
            }
            val soulCost = abilityToCast.info.soulCost
            if(soulCost > 0){
                party.soul = party.soul - soulCost
            }
        }

        targetData?.markLateTarget()

        (model as? UnitModel).also {
            if (it == null || it.ignoreState()) return@also
            it.idleAnim = EAnim.CAST
            it.currAnim = EAnim.CAST
            it.state = EUnitState.DONE
            it.setAP(0)
            if(targetData?.primaryTarget != null) {
                // The unit turns toward the primary target unless it stands on the same coord, in
                // which case it keeps its facing.
                it.modelDir = if(it.coord == targetData?.primaryTarget?.coord) {it.modelDir}
                else {it.dirTo(targetData?.primaryTarget!!)}
            }
            it.view?.match()
        }
    }

    override fun onDettached(attached: Model?) {
        targetData?.clearLateMarks()
        val model = modelAttached as? UnitModel
        if (model != null) {
            if(!model.ignoreState()) {
                model.idleAnim = EAnim.IDLE
                model.currAnim = EAnim.IDLE
                model.view?.match()
            }
            val enemies = model.getEnemies()
        }
        super.onDettached(attached)
    }

    override fun onHit(caster: Model?, target: Model?, floor: FloorModel, info: StatChangeInfo, forInform: Boolean, targetData: TargetData?) {
        super.onHit(caster, target, floor, info, forInform, targetData)

        if(!forInform && info.isAttack()) {
            if (endureAttack > 0) {
                endureAttack--
                modelAttached?.showMessage(I18NManager.getBundle("endured"))
            } else {
                // Once endureAttack is used up, each counted attack cancels the spell with a 0.33
                // chance; with PatientCaster the first attack always survives.
                if (Randomizer.static.isInRatio(0.33f)) {
                    modelAttached?.showMessage(I18NManager.getBundle("spell_canceled"))
                    dettach()
                }
            }
        }
    }

    override fun onPositionChanged(beforeFloor: FloorModel?, afterFloor: FloorModel?, room: Room?) {
        super.onPositionChanged(beforeFloor, afterFloor, room)
        // Any change of floor, including to or from null, cancels the spell.
        if(beforeFloor != afterFloor){
            modelAttached?.showMessage(I18NManager.getBundle("spell_canceled"))
            dettach()
        }
    }
}
