/*
 * Queues fire damage on every member of the current party and on that party's enemies, all at
 * once. Each unit gets one damaging stat-change command. All the commands go into a single
 * parallel command, which is handed to Global.cm in one call. Allies take a quarter of their HP
 * stat and enemies take half. The highlighted region is whatever CardGenerator.getMembers returns
 * for the current room.
 */
package com.jalnetor.game.generators

import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.command.CParallel
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.model.Coord
import com.jalnetor.game.model.FloorModel
import com.jalnetor.game.stats.EStat

class BurnAllCard: CardGenerator.ActionCard() {
    override var name: String = "burn_all"
    override var shortName: String = "Burn"
    override var needInput: Boolean = false

    override fun apply(coord: Coord?): Boolean {
        // Integer division truncates: an ally with HP 30 gets amount 7, and an enemy with HP 30
        // gets 15. If there is no current party, both lists are null and an empty parallel command
        // is run.
        val cshAlly = Global.mc.currentParty?.members?.map {
            val statChangeInfo = StatChangeInfo()
            statChangeInfo.amount = it.get(EStat.HP) / 4
            statChangeInfo.statChangeType = EStatChangeType.Damaging
            statChangeInfo.accuracy = 400
            statChangeInfo.dmgType = EDmgType.Fire
            CStatChange(it, null, statChangeInfo)
        }
        val cshEnemy = Global.mc.currentParty?.getEnemies()?.map {
            val statChangeInfo = StatChangeInfo()
            statChangeInfo.amount = it.get(EStat.HP) / 2
            statChangeInfo.statChangeType = EStatChangeType.Damaging
            statChangeInfo.accuracy = 400
            statChangeInfo.dmgType = EDmgType.Fire
            CStatChange(it, null, statChangeInfo)
        }
        // Collecting ally and enemy commands into one CParallel means a single runCommands call
        // receives every hit.
        val parallel = CParallel()
        cshAlly?.forEach { parallel.addCommand(it) }
        cshEnemy?.forEach { parallel.addCommand(it) }
        Global.cm.runCommands(parallel)
        // Reports success even when no party existed and nothing was queued.
        return true
    }

    override fun getApplyRegion(coord: Coord?): List<FloorModel>? {
        return CardGenerator.getMembers(Global.mc.currentRoom)
    }
}
