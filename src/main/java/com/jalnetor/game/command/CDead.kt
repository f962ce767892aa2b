/*
 * Records a unit's death as an undoable command. applyModelChange kills the unit in the current
 * room at most once, keeping the resulting corpse and setting applied. applyMotion then either
 * plays the death animation or snaps the views straight to their final state, and signals
 * completion either way. The applied flag links the phases: when the unit was already dead,
 * applyMotion only completes and undo changes nothing. undo reverses the kill in both the model
 * and the unit view, then clears applied.
 */
package com.jalnetor.game.command

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.TargetComputer.TargetData
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.extendedAction.ExtActions
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.LogManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.view.UnitView
import ktx.actors.plusAssign
import ktx.actors.then

class CDead(
    var model: UnitModel?,
    var caster: Model?,
    var runDeadAbility: Boolean = true,
    var setCorpse: Boolean,
    var info: StatChangeInfo? = null,
    var targetData: TargetData? = null,
    var noMotion: Boolean = false,
) : Command() {
    /**
     * Stays true even when noMotion is set; applyMotion then finishes at once instead of
     * animating.
     */
    override val hasMotion = true
    override var name: String = "Dead"

    var corpse: CorpseModel? = null
    var applied = false
    /**
     * Kryo's VersionFieldSerializer skips this field when reading data from a version earlier than
     * this one.
     */
    @VersionFieldSerializer.Since(260203)
    var log = true

    /**
     * Syncs the unit and corpse views, then matches again after currAnim becomes DEAD so the view
     * ends in the dead pose.
     */
    override fun endMotion() {
        model?.matchView()
        corpse?.matchView()
        model?.currAnim = EAnim.DEAD
        model?.matchView()

    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        model?.run {
            val caster = caster
            // A unit already in the DEAD state is not killed twice; applied stays false, so the
            // later applyMotion and undo leave it alone.
            if (state != EUnitState.DEAD) {
                Global.ac?.checkAchievementOnDeath(this, caster, info = info, targetData = targetData)
                if (log) LogManager.addLog(LogManager.ELogType.LOG_Dead, this, caster, targetData?.ability)
                // The returned corpse may be null; it is kept so applyMotion and endMotion can
                // sync its view.
                corpse = applyKill(mc.currentRoom, runDeadAbility, caster, setCorpse)
                applied = true
            }
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        if (!applied) {
            onCommandDone()
            return
        }
        model?.run {
            // Same steps as endMotion, but the command completes immediately without animating.
            if (noMotion) {
                matchView()
                corpse?.matchView()
                currAnim = EAnim.DEAD
                matchView()
                onCommandDone()
                return
            }

            (view as? UnitView)?.also { view ->
                if (view.parent == null || !view.isVisible) {
                    view.deadActionOnNotRoom()
                    matchView()
                    corpse?.matchView()
                    onCommandDone()
                } else {
                    // Here onCommandDone fires only after the death animation finishes, through
                    // the chained execute action.
                    view += view.deadAction()
                        .then(ExtActions.execute {
                            matchView()
                            corpse?.matchView()
                            onCommandDone()
                        })
                }
            }
        }
    }

    override fun undo(): Boolean {
        if (applied) {
            model?.run {
                // undo receives no controller, so the room comes from Global.mc.
                undoDead(Global.mc.currentRoom)
                (view as? UnitView)?.also {
                    it.undoDead()
                }
                applied = false
                view?.match()
            }
        }
        // Returns true whether or not anything was undone.
        return true
    }

    override fun reset() {
    }
}
