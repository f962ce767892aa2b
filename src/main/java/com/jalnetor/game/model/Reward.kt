/*
 * Holds one reward, either an item in a slot or an amount of a stat, and applies it to a party. An
 * item takes priority. Otherwise the stat selects a flat resource gain, a heal of each member by a
 * percent of max HP, or experience split among members not ignored.
 */
package com.jalnetor.game.model

import com.badlogic.gdx.utils.SnapshotArray
import com.jalnetor.game.Global
import com.jalnetor.game.abilities.EDmgType
import com.jalnetor.game.abilities.EStatChangeType
import com.jalnetor.game.abilities.StatChangeInfo
import com.jalnetor.game.command.CStatChange
import com.jalnetor.game.model.items.ItemModel
import com.jalnetor.game.stats.EStat
import com.jalnetor.game.view.UnitView
import kotlin.math.max

class Reward {
    var itemSlot: Slot? = null
    var stat: EStat? = null
    var amountPercent = 0
    var amount = 0

    constructor(item: ItemModel?) {
        itemSlot = Slot().apply { itemModel = item }
    }

    /**
     * Only one of amount and amountPercent is set. HP reads the percent, and every other handled
     * stat reads the flat amount.
     */
    constructor(stat: EStat, amount: Int, isPercent: Boolean = false) {
        this.stat = stat
        if (isPercent) {
            this.amountPercent = amount
        } else {
            this.amount = amount
        }
    }

    fun giveResultTo(party: Party?) {
        if (party == null) return
        if (itemSlot?.itemModel != null) {
            party.receiveItem(itemSlot)
        } else {
            when (stat) {
                EStat.Gold -> party.addGold(amount)
                EStat.Soul -> party.addSoul(amount)
                EStat.Rage -> party.addRage(amount)
                EStat.Mana -> party.addMana(amount)
                EStat.HP -> {
                    for (memb in party.members) {
                        Global.cm.runCommand(CStatChange(memb, null, StatChangeInfo().apply {
                            statChangeType = EStatChangeType.Healing
                            // MAXHP 200 with amountPercent 25 gives 200 * 25 * 0.01 = 50 healed.
                            amount = (memb[EStat.MAXHP] * amountPercent * 0.01f).toInt()
                            dmgType = EDmgType.Abs
                            accuracy = 300
                        }))
                    }
                }
                EStat.EXP -> {
                    val memberNumber = max(1, party.members.count { !it.ignoreState() })
                    // Ceiling division: 10 EXP over 3 counted members gives (10 + 2) / 3 = 4 each.
                    // The max above keeps the divisor at least 1 when every member is ignored.
                    val memberXP = (amount + memberNumber - 1) / memberNumber
                    // iterate over a snapshot
                    val members: SnapshotArray<UnitModel> = party.members
                    // begin() returns a backing array that stays stable if members change during
                    // the loop, and it may hold trailing nulls. end() must follow the loop.
                    val items = members.begin()
                    for (memb in items) {
                        if (memb == null) continue
                        if (!memb.ignoreState()) {
                            memb.getStat(EStat.EXP)?.addBaseStat(memberXP)
                            (memb.view as UnitView).showMessage("EXP: $memberXP")
                        }
                    }
                    members.end()
                }
                else -> {}
            }
        }
    }
}
