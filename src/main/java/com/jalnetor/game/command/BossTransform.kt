/*
 * When a boss head perk is attached to a unit, this command switches the body's idle visual to
 * "boss_body_2" and moves the head unit to room cell (10, 5). Any unit already on that cell goes
 * to the first empty floor returned near it, or is removed if there is none. The perk is then
 * detached. `applyModelChange` makes these model edits and records head, body and displaced unit.
 * `applyMotion` then syncs their views and signals completion. `reset` clears the recorded
 * references.
 */
package com.jalnetor.game.command

import com.jalnetor.game.Global
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EAnim
import com.jalnetor.game.model.EUnitState
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.perks.BossHead
import com.jalnetor.game.view.UnitView

class BossTransform : Command() {

    var bossHeadPerk: BossHead? = null
    var head: UnitModel? = null
    var body: UnitModel? = null
    var headPositionUnit: UnitModel? = null
    override var name: String = "BossTransform"
    override var hasMotion: Boolean = true


    override fun reset() {
        super.reset()
        bossHeadPerk = null
        head = null
        body = null
        headPositionUnit = null
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)
        // If there is no perk or it is not attached to a `UnitModel`, no model changes happen.
        val model = bossHeadPerk?.modelAttached as? UnitModel
        if (model != null) {
            head = model
            body = bossHeadPerk?.body as? UnitModel?
            model.state = EUnitState.DONE

            body?.vuName = "boss_body_2"
            body?.animNames?.put(EAnim.IDLE, "boss_body_2")

            (body?.view as? UnitView)?.let {
                it.anims?.put(EAnim.IDLE, Global.assets.viewUnitsMap["boss_body_2"])
            }

            headPositionUnit = mc.currentRoom?.get(10,5)?.content as? UnitModel
            if (headPositionUnit != null){
                // The occupant is taken off the cell before the head is placed there, then
                // re-placed or removed below.
                mc.currentRoom?.get(10,5)?.content = null

            }
            mc.currentRoom?.setUnit(model, 10, 5)

            headPositionUnit?.let {
                val positions = mc.currentRoom?.getEmptyFloorsFrom(10, 5, 1, false, false)
                if (positions != null && positions.isNotEmpty()) {
                    mc.currentRoom?.setUnit(it, positions[0])
                }
                else{
                    it.removeUnit()
                }
            }

            bossHeadPerk?.dettach()

        }

    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)
        body?.matchView()
        head?.matchView()
        headPositionUnit?.matchView()
        // Completion is signalled right after the views are matched, without waiting on any
        // animation.
        onCommandDone()
    }


}
