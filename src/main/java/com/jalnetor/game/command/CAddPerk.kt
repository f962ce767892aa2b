/*
 * Queues a perk onto a target chosen by the perk's target type, then finishes after an optional
 * delay. The target can be a character unit, a floor, an item, a party or the current room.
 * applyModelChange picks the target and attaches the perk, and its success is stored in applied.
 * applyMotion then ends the command, either at once or from a coroutine. undo reverts the
 * attachment only when applied is true.
 */
package com.jalnetor.game.command

import com.jalnetor.game.basics.handler
import com.jalnetor.game.generators.PerkGenerator
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.managers.ViewController
import com.jalnetor.game.model.EUnitType
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.perks.Perk

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ktx.async.KtxAsync

class CAddPerk(
        model: Model?,
        caster: Model?,
        perk: Perk?,
        accuracy: Int = -1,
): Command() {

    override val hasMotion: Boolean = true
    override var name: String = "Add Perk"

    var model: Model?
    var caster: Model?
    var perk: Perk?
    var acc: Int

    var applyToUnit = false
    /**
     * Set only by unit, floor, item and party targets; undo checks it before calling undoAddPerk.
     */
    var applied = false
    /**
     * Seconds of wait before onCommandDone; values at or below 0.001 finish immediately.
     */
    var delayTime = 0f
    var addOnlyIfAlive = false

    /**
     * Transient keeps the running coroutine out of serialized state.
     */
    @Transient
    var job: Job? = null

    constructor(model: Model?,
                caster: Model?,
                perkName: String,
                perkLevel: Int = 1,
                accuracy: Int = -1)
            : this(model, caster, PerkGenerator.createPerk(perkName, perkLevel), accuracy)

    init {
        this.model = model
        this.caster = caster
        this.perk = perk
        acc = accuracy
    }

    override fun reset() {
        super.reset()
       model = null
        caster = null
        perk = null
        applied = false
        applyToUnit = false
        delayTime = 0f
        acc = 0
        // Cancelling stops a delayed onCommandDone from firing on a reset, reused command.
        job?.cancel()
        job = null
        addOnlyIfAlive = false
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

        perk?.let { perk ->
            perk.caster = caster

            when(perk.targetType){
                Perk.ETargetType.EUnitTarget -> {
                    // The target is replaced by its unit before the type check, so undo later
                    // addresses the unit.
                    model = model?.unit()
                    (model as? UnitModel)?.apply{
                        // Only CHAR units qualify; dead ones are skipped just when addOnlyIfAlive
                        // is set.
                        if(this.unitType == EUnitType.CHAR && (!addOnlyIfAlive || !this.isDead)) {
                            applied = this.addPerk(perk, acc)
                        }
                    }
                }
                Perk.ETargetType.EFloorTarget -> {
                    applied = model?.floor()?.addPerk(perk, acc) ?: false
                }
                Perk.ETargetType.EItemTarget -> (model as? ItemModel)?.run { applied = addPerk(perk, acc) }
                Perk.ETargetType.EPartyTarget -> { applied = (model as? Party)?.addPerk(perk, acc) ?: false }
                // Room perks ignore acc and leave applied false, so undo does not remove them.
                Perk.ETargetType.ERoomTarget -> { mc.currentRoom?.addPerk(perk) }
                else -> {}
            }
        }
    }

    override fun endMotion() {
        super.endMotion()
        job?.cancel() ?: return
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        if(delayTime > 0.001){
            job = KtxAsync.launch(handler) {
                // For example, delayTime 0.5 with ffModInv 1 waits 500 ms.
                delay((delayTime*1000*ViewController.ffModInv).toLong())
                onCommandDone()
            }
        }else{
            onCommandDone()
        }
    }

    override fun undo(): Boolean {
        super.undo()
        if(applied) {
            model?.undoAddPerk(perk)
        }
        // Always reports false, whether or not a perk was removed.
        return false
    }

}
