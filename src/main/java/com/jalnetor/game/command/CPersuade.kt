/*
 * Moves the target unit into the caster's party under player or AI control and records it in the
 * current ability's summoned list. The motion step shows nothing and finishes at once.
 */
package com.jalnetor.game.command

import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.UnitModel
import com.badlogic.gdx.utils.SnapshotArray

class CPersuade : Command {
    var caster: UnitModel
    var target: UnitModel
    var applied = false
    var aiControlled = false
    var oneForSkill = false
    var noCount = false
    lateinit var fileName : String

    override val hasMotion = true

    constructor(caster : UnitModel, target : UnitModel) {
        this.caster = caster
        this.target = target
    }

    override fun applyModelChange(mc: ModelController, cm : CommandManager) {
        super.applyModelChange(mc, cm)

        val targetData = cm.currentTargetData
        val ability = targetData?.ability
        ability?.removeIgnoreAmongSummoned()
        // With oneForSkill set, the first recorded unit is removed from the caster's party and
        // from the room before the new target is appended. Repeated casts therefore replace the
        // earlier unit.
        if(oneForSkill && ability != null && ability.summoned != null && ability.summoned!!.size > 0) {
            val s = ability.summoned!!.first()
            caster.party?.removeMember(s)
            s.removeFromRoom()
        }
        target.noCount = noCount
        target.showMessage("Persuaded!!!")
        target.party?.removeMember(target)
        caster.party?.addMember(target)
        target.setAP(0)
        target.controlled = if(aiControlled) EControlled.AI else EControlled.PLAYER
        // The summoned list is created on first use. With no ability in the target data, the
        // target still changes party but is recorded nowhere.
        if(ability != null && ability.summoned == null)
            ability.summoned = SnapshotArray<UnitModel>(UnitModel::class.java)
        ability?.summoned?.add(target)
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        onCommandDone()
    }

    override var name = "Persuade"
    override fun reset() {}
}
