/*
 * Ends the current party's phase. init calls autoChargeMana, which queues charge_mana abilities
 * and a CPhaseEnd command, then runs the queue; onCycleDone finishes the phase once the commands
 * are done. Finishing marks the party done, clears the selection and moves to TurnEndState after
 * the last party, otherwise to PhaseInitState.
 */
package com.jalnetor.game.StateMachine

import com.jalnetor.game.Global
import com.jalnetor.game.command.CPhaseEnd
import com.jalnetor.game.model.Party

object PhaseEndState: GameState() {
    override var stateName = "Phase End"

    override fun init(gsm: GameStateMachine) {
        super.init(gsm)
        autoChargeMana(Global.mc.currentParty)
        // autoChargeMana queues CPhaseEnd for any non-null party, so the direct finish below
        // happens only with a null party and an empty queue.
        if(!Global.cm.commandQueue.isEmpty()) {
            Global.cm.runCommands()
        } else {
            Global.mc.currentParty?.setDone()
            Global.mc.selectedModel = null

            if (Global.mc.isLastParty()) {
                gsm.currentState = TurnEndState
            } else {
                gsm.currentState = PhaseInitState
            }
        }
    }


    override fun onCycleDone() {
        super.onCycleDone()
        Global.mc.currentParty?.setDone()
        Global.mc.selectedModel = null

        if (Global.mc.isLastParty()) {
            gsm.currentState = TurnEndState
        } else {
            gsm.currentState = PhaseInitState
        }
    }

    fun autoChargeMana(party: Party?) {
        party?.let {
            // The deficit caps the charges across all members: maxMana 10 and mana 7 allow at most
            // 3.
            var mana = party.maxMana - party.mana
            party.members?.forEach {
                if(!it.ignoreState() && mana>0) {
                    val ability = it.inventory?.findSkill("charge_mana")

                    it.floor()?.let { floor ->
                        if(ability !=null && ability.isAvailable(it)) {
                            // With a cooldown, a member charges once; otherwise it charges
                            // min(deficit, AP) times, e.g. deficit 3 and AP 5 give 3 runs.
                            val runs = if(ability.coolingTime > 0) 1 else mana.coerceAtMost(it.getAP())
                            for(i in 0 until runs) {
                                mana--
                                Global.cm.runAbility(ability, it, floor)
                            }
                        }
                    }
                }
            }
            // CPhaseEnd is added after every charge, so it is the last queued command.
            Global.cm.commandQueue.add(CPhaseEnd(party))
        }
    }
}
