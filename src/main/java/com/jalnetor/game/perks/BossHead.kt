/*
 * A trait perk that keeps its unit inactive at each phase start until both linked hand units are
 * dead, then triggers a one-time transformation. The phase-end and phase-init hooks run the same
 * hand check, and the transformed flag stops transform from being queued twice.
 */
package com.jalnetor.game.perks

import com.jalnetor.game.Global
import com.jalnetor.game.command.BossTransform
import com.jalnetor.game.command.CEndLighting
import com.jalnetor.game.command.CInitiateLighting
import com.jalnetor.game.command.CSequence
import com.jalnetor.game.command.CWait
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.UnitModel

class BossHead : Perk() {
    override var name = "BossHead"
    override var perkType = EPerkType.Trait
    override var removeAfterBattle = true
    /**
     * Null hands never count as dead, so nothing triggers until both hands are assigned.
     */
    var body: UnitModel? = null
    var lhand: UnitModel? = null
    var rhand: UnitModel? = null

    var transformed = false

    override fun phaseEndAction() {
        super.phaseEndAction()

        if (!transformed) {
            if (lhand?.isDead == true && rhand?.isDead == true) {
                transform()
            }
        }
    }

    override fun phaseInitAction() {
        super.phaseInitAction()

        if (!transformed) {
            if (lhand?.isDead == true && rhand?.isDead == true) {
                transform()
                // Returning here leaves the unit's state untouched during the phase in which the
                // transformation is queued.
                return
            }
        }

        val model = modelAttached as? UnitModel ?: return

        model.state = EUnitState.NOTACTIVE
    }

    fun transform() {
        transformed = true
        val cm = Global.cm
        cm.runAfter(CSequence(
            CInitiateLighting().apply { this.slow = true },
            BossTransform().apply { this.bossHeadPerk = this@BossHead },
            CWait(1f),
            CEndLighting().apply { this.slow = true },
            CWait(1f),
        ))
    }
}
