package com.jalnetor.game.ai

import com.badlogic.gdx.utils.Array
import com.jalnetor.game.Global
import com.jalnetor.game.Settings
import com.jalnetor.game.StateMachine.AIState
import com.jalnetor.game.basics.bundle
import com.jalnetor.game.basics.getOrNull
import com.jalnetor.game.command.CCenterCamera
import com.jalnetor.game.model.EControlled
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.model.ModelNode
import com.jalnetor.game.model.Party
import com.jalnetor.game.model.UnitModel
import com.jalnetor.game.view.ActorView

class AIController(private val ownerParty: Party) {

    var unitToAct: UnitModel? = null
    private val units = Array<UnitModel>()
    var partyStrategy: EPartyStrategy = EPartyStrategy.Balanced

    enum class EPartyStrategy {
        Offensive,
        Balanced,
        Defensive,
        None;

        fun getName(): String {
            return bundle("EPartyStrategy.$this")
        }
    }

    /**
     * Walks from dest toward the root until a node is a target, empty and not thought dangerous;
     * returns null if none qualifies. The dangerous floor last seen on the way up is recorded on
     * the unit.
     */
    suspend fun backTrackOnHazard(dest: ModelNode?, unitToAct: UnitModel): ModelNode? {
        if (dest == null) return dest
        debugMessage(unitToAct, "Backtrack on hazard")
        debugMessage(dest.model, "Initial Dest")
        var n: ModelNode? = dest
        var killer: FloorModel? = null
        if (n != null)
            do {
                // Every node on the parent chain is assumed to hold a FloorModel; any other model
                // type throws here.
                val f = n.model as FloorModel
                val u = f.content
                val damage = f.thinkDanger(unitToAct)
                if (n.isTarget && u == null && !damage) break
                debugMessageFast(n.model, "Move to parent")
                if (damage) {
                    killer = f
                }
                n = n.parent
            } while (n != null)
        if (killer != null) {
            unitToAct.setHazardFloor(killer)
        }
        return n
    }

    suspend fun actPartyAI(debug: Boolean = false) {
        val room = Global.mc.currentRoom
        createRoomGraph(room)

        val leader = ownerParty.leader
        val party = ownerParty
        val units = party.members
        // The begin()/end() pair guards iteration against changes to members and must stay
        // balanced.
        val snapshot = units.begin()
        // Old orders are cleared first so orderAlly never builds on the previous turn's
        // destinations.
        for (u in snapshot) { // Clear destinations
            if (u != null) {
                u.orderDestFloor = null
                u.orderTarget = null
                if (!u.ignoreState() && u.isAIOrderable()) {
                    u.strategy = u.defaultStrategy
                }
            }
        }
        units.end()
        if (leader != null && !leader.ignoreState() && leader.controlled == EControlled.AI && partyStrategy != EPartyStrategy.None) {
            val room = Global.mc.currentRoom
            orderAlly(room, leader, party, debug)
        } else {
            val u = ownerParty.members.getOrNull(0)
            debugMessage(u, "No Leader or No strategy!")
        }
        val members = ownerParty.members
        // Attackers are cleared only after orderAlly, so ordering can still read them.
        for (u in members.begin()) {
            if (u != null) {
                u.attacker = null
            }
        }
        members.end()
    }

    fun enrollAIUnits(): Boolean {
        units.clear()
        unitToAct = null
        for (u in ownerParty.members) {// Collect the AI-controlled units in the room
            val ai = u.controlled == EControlled.AI && !u.ignoreState() && u.onRoom
            if (ai) {
                units.add(u)
            }
        }
        val len = units.size
        if (len > 1) {
            // Ascending sort, so the lowest initiative sits at index 0 and acts first.
            units.sort(compareBy<UnitModel> { it.initiative })
        }
        return units.size > 0
    }

    suspend fun selectNextAIUnit(): UnitModel? {
        while (units.size > 0) {
            val unit = units[0]
            if (unit != null) {
                units.removeIndex(0)
                // Units that now ignore state are dropped from the queue, not returned.
                if (!unit.ignoreState()) {
                    unit.moved = false
                    // A null setting counts as off.
                    if (Settings.setting?.centerEnemy ?: false) {
                        val v = unit.view
                        if (v is ActorView) { // Position camera on unit
                            val camera = CCenterCamera(unit, 0.2f)
                            camera.afterDelay = 0.3f
                            camera.setMarker = true
                            Global.cm.runCommand(camera)
                            AIState.waitUntilCycleDone()
                        }
                    }
                    return unit
                }
            }
        }
        return null
    }
}
