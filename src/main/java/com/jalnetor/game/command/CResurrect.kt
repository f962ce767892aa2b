/*
 * Brings a dead unit back, either from a corpse on the given floor or from a unit already set on
 * the command. With revive set, the raised unit becomes a grey, AI-controlled unholy servant in
 * the caster's party and in the ability's summoned list; otherwise it returns at 30% health. The
 * applied flag carries success from applyModelChange to applyMotion, which only then syncs the
 * view.
 */
package com.jalnetor.game.command

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.utils.SnapshotArray
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer
import com.jalnetor.game.Global
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.managers.CommandManager
import com.jalnetor.game.managers.ModelController
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.EPerception
import com.jalnetor.game.model.ESummonType
import com.jalnetor.game.model.EUnitCategory
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.model.items.CorpseModel
import com.jalnetor.game.perks.passivePerk.Familiar

class CResurrect(floor: FloorModel?, caster: Model?) : Command() {
    override fun reset() {
    }
    override var name = "Resurrect"
    override val hasMotion = true
    /**
     * Assigned only when a non-null floor is passed; the corpse path reads it, so it must be set
     * whenever unit is null.
     */
    lateinit var floor: FloorModel
    @VersionFieldSerializer.Since(260826)
    var multiple = false
    var caster: Model? = caster
    var corpse: CorpseModel? = null
    var unit: UnitModel? = null
    var applied = false
    var revive = false
    init {
        if (floor != null)this.floor = floor
    }

    override fun applyModelChange(mc: ModelController, cm: CommandManager) {
        super.applyModelChange(mc, cm)

        // A null unit means the corpse on the floor supplies it; if the floor item is not a
        // CorpseModel, nothing changes and applied stays false.
        if (unit == null){
                val ab = cm.currentTargetData?.ability
                ab?.removeIgnoreAmongSummoned(true)

                val item = floor.itemModel
                if (item is CorpseModel){
                    unit = item.unit
                    item.unit.revive(Global.mc.currentRoom)
                    applied = true


                    if(revive){
                        // if familiar selected revive. remove from the familiar list.
                        unit?.let {
                            // Clears any Familiar perk on the summoner that still points at this
                            // unit.
                            it.summoner?.perks?.forEach { p->
                                if(p is Familiar)if(p.familiar == it)p.familiar= null
                            }
                        // Unless unlimited revives or multiple is set, the ability's first
                        // summoned unit is killed without a corpse and removed from the caster's
                        // party, provided it is not this unit. This unit is appended only further
                        // down, so summoned [A, B] loses A when C is raised.
                        if (!Global.unlimitedRevive && !multiple){ //if too much revive. kill one undead
                            cm.currentTargetData?.ability?.summoned?.getOrNull(0)?.also {u->
                                if(it != u){ //to keep the familiar revived
                                    u.removePerks("UndeadRevive")
                                    u.kill(setCorpse = false)
                                    (caster as? UnitModel)?.party?.removeMember(u)
                                }
                            }
                        }
                        it.addCategory(EUnitCategory.Unholy)
                        it.perception = EPerception.NoPerception
                        it.controlled = EControlled.AI
                        // Leaves its old party before joining the caster's.
                        it.party?.removeMember(it)
                        it.summonedType = ESummonType.NotSummon
                        it.noCount = false

                        (caster as? UnitModel)?.party?.addMember(it)

                        it.healRatio(1f)
                        if (ab != null) {
                            if (ab.summoned == null) ab.summoned = SnapshotArray<UnitModel>(UnitModel::class.java)
                            ab.summoned?.add(unit)
                        }
                        it.summoner = caster as? UnitModel
                        it.color = Color(0.3f, 0.3f, 0.3f, 1f)
                        it.setAP(0)
                            }
                    } else {
                        // Plain revival: 30% health, then each party decides through
                        // addMemberIfMemberBefore whether to take the unit back.
                        unit?.let { u ->
                            u.healRatio(0.3f)
                            Global.mc.parties?.forEach {
                                it.addMemberIfMemberBefore(u)
                            }
                        }
                    }


                }
        } else {
            // A preset unit is revived only if it is currently dead; a living unit leaves applied
            // false.
            if (unit?.isDead == true) {
                unit?.revive(Global.mc.currentRoom)
                applied = true
                unit?.healRatio(0.3f)
                Global.mc.parties?.forEach {
                    it.addMemberIfMemberBefore(unit!!)
                }
            }
        }
    }

    override fun applyMotion(cm: CommandManager) {
        super.applyMotion(cm)

        if (applied) {
            unit?.matchView()
        }

        onCommandDone()
    }

}
