/*
 * Runs a room hazard that each turn marks random walkable floors and casts one ability on them at
 * turn end. Attaching sizes the strike count from the room's walkable area and builds one floor
 * sub-perk per strike. Turn start attaches those sub-perks to newly picked floors so the floor
 * views show a selector. Turn end queues the casts and the sub-perk removals as one batch.
 * Subclasses tune which floors qualify, the density and when the hazard ends.
 */
package com.jalnetor.game.perks.env

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.Ability
import com.jalnetor.game.basics.getRandom
import com.jalnetor.game.command.CRemovePerk
import com.jalnetor.game.command.CRunAbility
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.Model
import com.jalnetor.game.model.Room
import com.jalnetor.game.perks.Perk
import com.jalnetor.game.view.FloorView

open class EnvHazard(open var ability: Ability, open var selectorName: String?): Perk(){

    override var perkType = EPerkType.Env
    override var statusEffectType = EStatusEffectType.EnvHazard
    var hazardSubPerks = arrayListOf<EnvSubPerk>()
    var floorsToAttack: MutableList<FloorModel>? = null
    var n = 3 // replaced by applyN on attach

    init {
        name = "Hazard"
        targetType = ETargetType.ERoomTarget
        ability.skipCastMotion = true
    }

    override fun onAttached(room: Room){
        super.onAttached(room)
        // The sub-perks are rebuilt so that their count matches n; each sub-perk marks one floor.
        n = applyN
        hazardSubPerks.clear()
        repeat(n){
            hazardSubPerks.add(EnvSubPerk(this))
        }
    }

    override fun turnInitAction() {
        // instruct random floors to execute ability at turnEnd
        super.turnInitAction()
        floorsToAttack?.clear()
        // Floor i in this list is paired by index with sub-perk i, both here and at turn end.
        floorsToAttack = applicableFloors?.let { it.getRandom(n) }?.toMutableList()
        floorsToAttack?.forEachIndexed { index, it ->
            it.addPerk(hazardSubPerks.getOrNull(index))
        }
    }

    override fun turnEndAction() {
        super.turnEndAction()

        // A hazard that is no longer retained detaches without striking, and detaching also strips
        // every sub-perk from its floor.
        if(!isHazardRetained) {
            dettach()
        } else {
            floorsToAttack?.forEachIndexed { index, it ->
                if (isFloorApplicable(it))
                    // The floor is checked again at strike time, so a floor that stopped
                    // qualifying since turn start is spared but still loses its marker.
                    Global.cm.commandQueue.add(CRunAbility(ability, null, it, false))
                Global.cm.commandQueue.add(CRemovePerk(hazardSubPerks.getOrNull(index)))
            }
            Global.cm.runCommands()
        }
    }

    override fun onDettached(attached: Model?) {
        super.onDettached(attached)
        hazardSubPerks.forEach {
            it.dettach()
        }
    }

    open fun isFloorApplicable(floor: FloorModel?): Boolean = true

    open val applicableFloors: List<FloorModel>?
        get() = Global.mc.currentRoom?.floors?.values()?.toList()?.filter { it.isWalkable() }

    open val isHazardRetained: Boolean = true

    open val applyNForArea: Int = 2// floors covered per 80 walkable floors

    val applyN: Int get() {
        // With no attached room the area falls back to 80, which gives exactly applyNForArea
        // strikes.
        val area = roomAttached?.floors?.values()?.toList()?.filter { it.isWalkable() }?.size ?: 80
        // Integer division: 200 walkable floors at density 2 gives 400/80 = 5, while 30 floors
        // gives 60/80 = 0, which is raised to the minimum of 1.
        return maxOf(1, area * applyNForArea / 80)
    }

    class EnvSubPerk(parent: EnvHazard): Perk(){
        var selectorName = parent.selectorName
        override var targetType= ETargetType.EFloorTarget

        init {
            name = parent.name + "_SubPerk"
        }

        override fun createViews() {
            super.createViews()
            (modelAttached?.view as? FloorView)?.hazardSelector = Global.assets.getVUOrNull(selectorName)
        }

        override fun onAttached(model: Model) {
            super.onAttached(model)
            (model.view as? FloorView)?.hazardSelector = Global.assets.getVUOrNull(selectorName)
        }

        override fun onDettached(attached: Model?) {
            (attached?.view as? FloorView)?.hazardSelector = null
            super.onDettached(attached)
        }
    }
}
